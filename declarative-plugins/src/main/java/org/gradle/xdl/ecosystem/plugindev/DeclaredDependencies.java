package org.gradle.xdl.ecosystem.plugindev;

import java.util.Collections;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.dsl.DependencyHandler;
import org.gradle.api.provider.Provider;
import org.gradle.xdl.ecosystem.common.dsl.Dependencies;
import org.gradle.xdl.ecosystem.common.dsl.DependencyDeclaration;
import org.gradle.xdl.ecosystem.common.dsl.HasDependencies;
import org.gradle.xdl.ecosystem.common.dsl.ProjectDependencyDeclaration;

/**
 * Applies the dependencies declared in the shared `dependencies { }` block to the
 * target project's actual configurations.
 *
 * <p>Each declaration is added to the Gradle configuration with the same name:
 * {@code api} → {@code api}, {@code implementation} → {@code implementation},
 * {@code runtimeOnly} → {@code runtimeOnly}, {@code compileOnly} → {@code compileOnly}.
 *
 * <p>A {@link DependencyDeclaration.StringValue} is added as its string notation, and a
 * {@link ProjectDependencyDeclaration} is resolved to a {@code project(path = ...)} dependency.
 */
final class DeclaredDependencies {

    private DeclaredDependencies() {}

    /** Adds the dependencies declared in {@code data} to {@code project}; does nothing if none are declared. */
    static void configure(HasDependencies data, Project project) {
        // An unset dependencies block is treated as no declarations, so projects without the block
        // are left unchanged.
        Dependencies dependencies = data.dependencies().getOrNull();
        if (dependencies == null) {
            return;
        }
        addAll(project, "api", dependencies.api());
        addAll(project, "implementation", dependencies.implementation());
        addAll(project, "runtimeOnly", dependencies.runtimeOnly());
        addAll(project, "compileOnly", dependencies.compileOnly());
    }

    private static void addAll(Project project, String configuration, Provider<List<DependencyDeclaration>> declared) {
        DependencyHandler handler = project.getDependencies();
        // A list that was never set counts as empty, so each of the four configurations is
        // optional on its own.
        for (DependencyDeclaration declaration : declared.getOrElse(Collections.emptyList())) {
            handler.add(configuration, notationOf(declaration, handler));
        }
    }

    private static Object notationOf(DependencyDeclaration declaration, DependencyHandler handler) {
        if (declaration instanceof DependencyDeclaration.StringValue) {
            return ((DependencyDeclaration.StringValue) declaration).value();
        }
        if (declaration instanceof ProjectDependencyDeclaration) {
            // Unlike the lists, the path has no fallback: get() fails if a project declaration has
            // no path set.
            String path = ((ProjectDependencyDeclaration) declaration).project().get();
            return handler.project(Collections.singletonMap("path", path));
        }
        // Declarations that are neither a string nor a project reference stop configuration
        // instead of being skipped.
        throw new IllegalStateException("Unknown dependency declaration: " + declaration);
    }
}
