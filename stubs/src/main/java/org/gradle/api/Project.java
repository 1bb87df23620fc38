// Stand-in for the build tool's API, not the real host: project model.
package org.gradle.api;
import java.io.*;
import org.gradle.api.artifacts.*;
import org.gradle.api.artifacts.dsl.*;
import org.gradle.api.initialization.*;
import org.gradle.api.invocation.*;
import org.gradle.api.provider.*;
/**
 * Project is a concrete class here, fixed at construction from a descriptor and Gradle, whereas in
 * Gradle it is an interface.
 */
public class Project {
  private final ProjectDescriptor descriptor;
  private final Gradle gradle;
  private final ProviderFactory providers = new ProviderFactory();
  private final DependencyHandler dependencies = new DependencyHandler();
  public Project(ProjectDescriptor descriptor, Gradle gradle) { this.descriptor = descriptor; this.gradle = gradle; }
  public String getPath() { return descriptor.getPath(); }
  public String getName() { return descriptor.getName(); }
  public File getProjectDir() { return descriptor.getProjectDir(); }
  public Gradle getGradle() { return gradle; }
  public ProviderFactory getProviders() { return providers; }
  public DependencyHandler getDependencies() { return dependencies; }
  public ConfigurationContainer getConfigurations() { return dependencies.getConfigurations(); }
}
