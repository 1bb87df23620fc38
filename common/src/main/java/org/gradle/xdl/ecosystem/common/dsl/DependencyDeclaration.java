/*
 * Limits dependency forms to two: a plain string, or a project reference. from picks the form from
 * the node's resolved branch name.
 */
package org.gradle.xdl.ecosystem.common.dsl;

import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.xdl.ConfigurationNode;

public sealed interface DependencyDeclaration permits DependencyDeclaration.StringValue, ProjectDependencyDeclaration {
    record StringValue(String value) implements DependencyDeclaration {
        public static StringValue from(ConfigurationNode node) {
            return new StringValue(node.asString());
        }
    }

    public static DependencyDeclaration from(ConfigurationNode node, ProviderFactory providers) {
        return switch (node.resolvedBranch()) {
            case "String" -> StringValue.from(node);
            case "ProjectDependencyDeclaration" -> ProjectDependencyDeclaration.from(node, providers);
            // Only the exact branch names "String" and "ProjectDependencyDeclaration" are
            // accepted, so a new permitted subtype also needs a case here.
            default -> throw new IllegalStateException("unexpected DependencyDeclaration branch: " + node.resolvedBranch());
        };
    }
}
