// Stand-in for the build tool's API, not the real host: dependency resolution settings.
package org.gradle.api.initialization.resolve;
import org.gradle.api.*;
import org.gradle.api.artifacts.dsl.*;
public class DependencyResolutionManagement {
  private final RepositoryHandler repositories = new RepositoryHandler();
  public void repositories(Action<? super RepositoryHandler> action) { action.execute(repositories); }
  public RepositoryHandler getRepositories() { return repositories; }
}
