// Stand-in for the build tool's API, not the real host: dependency resolve details.
package org.gradle.api.artifacts;
public interface DependencyResolveDetails {
  ModuleVersionSelector getRequested();
  void useVersion(String version);
  void because(String reason);
}
