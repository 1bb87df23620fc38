/*
 * Builds a root facade with the same shape as DeclarativePlugins from a configuration node,
 * converting its optional "dependencies" field once and exposing the result through a provider.
 */
package org.gradle.xdl.ecosystem.plugindev.dsl;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdl.ConfigurationNode;
import org.gradle.api.xdl.RootFacade;
import org.gradle.xdl.ecosystem.common.dsl.Dependencies;
import org.gradle.xdl.ecosystem.common.dsl.HasDependencies;

public interface DeclarativePluginsKotlin extends RootFacade, HasDependencies {
    /**
     * Only construction path, since the implementation's constructor is private.
     */
    static DeclarativePluginsKotlin from(ConfigurationNode node, ProviderFactory providers) {
        return new Impl$(node, providers);
    }

    final class Impl$ implements DeclarativePluginsKotlin {
        private final Provider<Dependencies> dependencies;

        private Impl$(ConfigurationNode node, ProviderFactory providers) {
            final var dependencies = node.findField("dependencies").map(n -> Dependencies.from(n,providers)).orElse(null);

            // Captures the already converted value; if it is null the provider is empty.
            this.dependencies = providers.provider(() -> dependencies);
        }

        @Override public Provider<Dependencies> dependencies() {
            return dependencies;
        }
    }
}
