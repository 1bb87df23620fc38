// Stand-in for the build tool's API, not the real host: build script handler.
package org.gradle.api.initialization.dsl;
import org.gradle.api.artifacts.*;
import org.gradle.api.artifacts.dsl.*;
/**
 * A concrete class with its own dependency and repository handlers, whereas Gradle's ScriptHandler
 * is an interface.
 */
public class ScriptHandler {
  public static final String CLASSPATH_CONFIGURATION = "classpath";
  private final DependencyHandler dependencies = new DependencyHandler();
  private final RepositoryHandler repositories = new RepositoryHandler();
  public ScriptHandler() { dependencies.getConfigurations().maybeCreate(CLASSPATH_CONFIGURATION); }
  public DependencyHandler getDependencies() { return dependencies; }
  public ConfigurationContainer getConfigurations() { return dependencies.getConfigurations(); }
  public RepositoryHandler getRepositories() { return repositories; }
}
