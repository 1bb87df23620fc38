// Stand-in for the build tool's API, not the real host: project dependency.
package org.gradle.api.artifacts;
public class ProjectDependency {
  private final String path;
  public ProjectDependency(String path) { this.path = path; }
  public String getPath() { return path; }
  @Override public String toString() { return "project('" + path + "')"; }
}
