// Stand-in for the build tool's API, not the real host: dependency handler.
package org.gradle.api.artifacts.dsl;
import java.io.*;
import java.util.*;
import java.util.function.*;
import org.gradle.api.artifacts.*;
import org.jspecify.annotations.*;
public class DependencyHandler {
  private final Map<String, Function<File, @Nullable File>> transforms = new HashMap<>();
  private final ConfigurationContainer configurations = new ConfigurationContainer(transforms);
  public Object add(String configurationName, Object notation) {
    configurations.maybeCreate(configurationName).getDependencies().add(notation);
    // Returns the notation as given, whereas Gradle converts it to a Dependency and returns that.
    return notation;
  }
  public ProjectDependency project(Map<String, ?> notation) { return new ProjectDependency(String.valueOf(notation.get("path"))); }
  public void registerTransform(String artifactType, Function<File, @Nullable File> transform) { transforms.put(artifactType, transform); }
  public ConfigurationContainer getConfigurations() { return configurations; }
}
