/*
 * Reads the four dependency buckets (api, implementation, runtimeOnly, compileOnly) from a
 * ConfigurationNode and exposes each as a Gradle Provider of a DependencyDeclaration list. The
 * static from factory is the only way to build Impl$, whose constructor parses every bucket at
 * once. Each item is converted through DependencyDeclaration.from, so string and project
 * dependencies can be mixed in one list. A bucket missing from the node becomes a provider with no
 * value rather than an empty list.
 */
package org.gradle.xdl.ecosystem.common.dsl;

import java.util.List;

import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdl.ConfigurationNode;
import org.gradle.api.xdl.Facade;

public interface Dependencies extends Facade {
    Provider<List<DependencyDeclaration>> api();

    Provider<List<DependencyDeclaration>> implementation();

    Provider<List<DependencyDeclaration>> runtimeOnly();

    Provider<List<DependencyDeclaration>> compileOnly();

    final class Impl$ implements Dependencies {
        private final Provider<List<DependencyDeclaration>> api;
        private final Provider<List<DependencyDeclaration>> implementation;
        private final Provider<List<DependencyDeclaration>> runtimeOnly;
        private final Provider<List<DependencyDeclaration>> compileOnly;

        private Impl$(ConfigurationNode node, ProviderFactory providers) {
            // Parsing happens here, when from is called, not when the provider is queried, so an
            // item with an unknown branch throws IllegalStateException at construction.
            List<DependencyDeclaration> apiValue = node.findField("api")
                    .map(field -> field.asList(item -> DependencyDeclaration.from(item, providers)))
                    .orElse(null);
            // The lambda returns the list built above; when the field was absent it returns null,
            // and Gradle treats that as a provider with no value, so callers need getOrNull or
            // isPresent instead of get.
            this.api = providers.provider(() -> apiValue);
            List<DependencyDeclaration> implementationValue = node.findField("implementation")
                    .map(field -> field.asList(item -> DependencyDeclaration.from(item, providers)))
                    .orElse(null);
            this.implementation = providers.provider(() -> implementationValue);
            List<DependencyDeclaration> runtimeOnlyValue = node.findField("runtimeOnly")
                    .map(field -> field.asList(item -> DependencyDeclaration.from(item, providers)))
                    .orElse(null);
            this.runtimeOnly = providers.provider(() -> runtimeOnlyValue);
            List<DependencyDeclaration> compileOnlyValue = node.findField("compileOnly")
                    .map(field -> field.asList(item -> DependencyDeclaration.from(item, providers)))
                    .orElse(null);
            this.compileOnly = providers.provider(() -> compileOnlyValue);
        }

        @Override
        public Provider<List<DependencyDeclaration>> api() {
            return api;
        }

        @Override
        public Provider<List<DependencyDeclaration>> implementation() {
            return implementation;
        }

        @Override
        public Provider<List<DependencyDeclaration>> runtimeOnly() {
            return runtimeOnly;
        }

        @Override
        public Provider<List<DependencyDeclaration>> compileOnly() {
            return compileOnly;
        }
    }

    /**
     * Each call parses the node again and returns a new Impl$.
     */
    public static Dependencies from(ConfigurationNode node, ProviderFactory providers) {
        return new Impl$(node, providers);
    }
}
