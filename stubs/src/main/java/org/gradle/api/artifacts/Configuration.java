// Stand-in for the build tool's API, not the real host: dependency configuration.
package org.gradle.api.artifacts;
import java.io.*;
import java.util.*;
import java.util.function.*;
import org.jspecify.annotations.*;
public class Configuration {
  private final String name;
  private final Map<String, Function<File, @Nullable File>> transforms;
  private final List<Object> dependencies = new ArrayList<>();
  private final ResolutionStrategy resolutionStrategy = new ResolutionStrategy();
  Configuration(String name, Map<String, Function<File, @Nullable File>> transforms) { this.name = name; this.transforms = transforms; }
  public String getName() { return name; }
  public List<Object> getDependencies() { return dependencies; }
  /**
   * Keeps only dependencies that are File objects; Gradle instead resolves all declared
   * dependencies, modules included, into files.
   */
  public List<File> getFiles() { return dependencies.stream().filter(File.class::isInstance).map(File.class::cast).toList(); }
  public List<File> artifactView(String artifactType) {
    Function<File, @Nullable File> t = transforms.get(artifactType);
    return t == null ? List.of() : getFiles().stream().map(t).filter(Objects::nonNull).toList();
  }
  public ResolutionStrategy getResolutionStrategy() { return resolutionStrategy; }
}
