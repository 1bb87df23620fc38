package xdl.generated.plugins;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.api.xdl.BindReaction;
import org.gradle.api.xdl.BindReactions;
import org.gradle.api.xdl.PluginDefaults;
import org.gradle.xdl.ecosystem.plugindev.DeclarativePluginsKotlinReaction;
import org.gradle.xdl.ecosystem.plugindev.DeclarativePluginsReaction;

/**
 * Settings plugin {@code declarative-plugins} that binds the declarative plugins reactions.
 */
@PluginDefaults(pluginId = "declarative-plugins", defaults = "", presets = "")
@BindReactions({
    // Reactions are bound by listing them in this annotation, not inside apply, so a new reaction
    // needs its own entry here.
    @BindReaction(DeclarativePluginsReaction.class),
    @BindReaction(DeclarativePluginsKotlinReaction.class),
})
public class DeclarativePluginsPlugin implements Plugin<Settings> {
    @Override
    public void apply(Settings settings) {
        // Reactions are bound via @BindReactions above; nothing to do here.
    }
}
