/*
 * Represents a dependency on another project, given by its project string. The static from factory
 * builds Impl$, which reads the required project field from the node during construction and wraps
 * it in a provider. The type also counts as a DependencyDeclaration, which lets
 * DependencyDeclaration.from return it.
 */
package org.gradle.xdl.ecosystem.common.dsl;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdl.ConfigurationNode;
import org.gradle.api.xdl.Facade;

public non-sealed interface ProjectDependencyDeclaration extends Facade, DependencyDeclaration {
    Provider<String> project();

    final class Impl$ implements ProjectDependencyDeclaration {
        private final Provider<String> project;

        private Impl$(ConfigurationNode node, ProviderFactory providers) {
            // This uses field rather than the findField lookup that Dependencies uses, and it
            // reads the value once, in the constructor.
            String projectValue = node.field("project").asString();
            this.project = providers.provider(() -> projectValue);
        }

        @Override
        public Provider<String> project() {
            return project;
        }
    }

    public static ProjectDependencyDeclaration from(ConfigurationNode node, ProviderFactory providers) {
        return new Impl$(node, providers);
    }
}
