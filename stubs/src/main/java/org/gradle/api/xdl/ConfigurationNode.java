// Stand-in for the build tool's API, not the real host: configuration tree node.
package org.gradle.api.xdl;
import java.util.*;
import java.util.function.*;
public interface ConfigurationNode {
  ConfigurationNode field(String name);
  Optional<ConfigurationNode> findField(String name);
  String asString();
  boolean asBool();
  <T> List<T> asList(Function<ConfigurationNode, T> item);
  String resolvedBranch();
}
