package org.gradle.xdl.ecosystem.plugindev;

import org.gradle.api.Project;
import org.gradle.api.xdl.Reaction;
import org.gradle.xdl.ecosystem.plugindev.dsl.DeclarativePluginsKotlin;

/** Adds the dependencies of a project's {@code declarativePluginsKotlin { }} block to its configurations. */
public final class DeclarativePluginsKotlinReaction implements Reaction<DeclarativePluginsKotlin, Project> {
    @Override
    public void react(DeclarativePluginsKotlin facade, Project project) {
        DeclaredDependencies.configure(facade, project);
    }
}
