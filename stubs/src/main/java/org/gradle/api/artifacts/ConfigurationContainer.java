// Stand-in for the build tool's API, not the real host: configuration container.
package org.gradle.api.artifacts;
import java.io.*;
import java.util.*;
import java.util.function.*;
import org.gradle.api.*;
import org.jspecify.annotations.*;
/**
 * A concrete class rather than Gradle's interface, and configurations come into being only through
 * maybeCreate.
 */
public class ConfigurationContainer implements Iterable<Configuration> {
  private final Map<String, Configuration> configurations = new LinkedHashMap<>();
  private final Map<String, Function<File, @Nullable File>> transforms;
  public ConfigurationContainer(Map<String, Function<File, @Nullable File>> transforms) { this.transforms = transforms; }
  public Configuration getByName(String name) {
    Configuration c = configurations.get(name);
    if (c == null) throw new GradleException("Configuration with name '" + name + "' not found.");
    return c;
  }
  public Configuration maybeCreate(String name) { return configurations.computeIfAbsent(name, n -> new Configuration(n, transforms)); }
  @Override public Iterator<Configuration> iterator() { return List.copyOf(configurations.values()).iterator(); }
}
