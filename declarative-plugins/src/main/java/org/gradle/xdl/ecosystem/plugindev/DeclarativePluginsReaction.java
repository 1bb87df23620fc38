package org.gradle.xdl.ecosystem.plugindev;

import org.gradle.api.Project;
import org.gradle.api.xdl.Reaction;
import org.gradle.xdl.ecosystem.plugindev.dsl.DeclarativePlugins;

/** Adds the dependencies of a project's {@code declarativePlugins { }} block to its configurations. */
public final class DeclarativePluginsReaction implements Reaction<DeclarativePlugins, Project> {
    @Override
    public void react(DeclarativePlugins facade, Project project) {
        DeclaredDependencies.configure(facade, project);
    }
}
