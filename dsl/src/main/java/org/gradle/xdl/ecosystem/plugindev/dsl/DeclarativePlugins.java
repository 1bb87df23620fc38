/*
 * Wraps a configuration node in a root facade exposing one member, dependencies, read from the
 * node's optional "dependencies" field and handed out through a provider.
 */
package org.gradle.xdl.ecosystem.plugindev.dsl;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdl.ConfigurationNode;
import org.gradle.api.xdl.RootFacade;
import org.gradle.xdl.ecosystem.common.dsl.Dependencies;
import org.gradle.xdl.ecosystem.common.dsl.HasDependencies;

public interface DeclarativePlugins extends RootFacade, HasDependencies {
    static DeclarativePlugins from(ConfigurationNode node, ProviderFactory providers) {
        return new Impl$(node, providers);
    }

    final class Impl$ implements DeclarativePlugins {
        private final Provider<Dependencies> dependencies;

        private Impl$(ConfigurationNode node, ProviderFactory providers) {
            // Converted eagerly, once per facade; an absent field leaves null.
            final var dependencies = node.findField("dependencies").map(n -> Dependencies.from(n,providers)).orElse(null);

            // A null result makes the provider report no value instead of failing.
            this.dependencies = providers.provider(() -> dependencies);
        }

        @Override public Provider<Dependencies> dependencies() {
            return dependencies;
        }
    }
}
