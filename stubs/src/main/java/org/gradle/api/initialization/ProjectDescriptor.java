// Stand-in for the build tool's API, not the real host: project descriptor.
package org.gradle.api.initialization;
import java.io.*;
import java.util.*;
import org.jspecify.annotations.*;
/**
 * A concrete class here, whereas Gradle exposes ProjectDescriptor as an interface.
 */
public class ProjectDescriptor {
  private final @Nullable ProjectDescriptor parent;
  private final Set<ProjectDescriptor> children = new LinkedHashSet<>();
  private final File projectDir;
  private String name;
  ProjectDescriptor(@Nullable ProjectDescriptor parent, String name, File projectDir) {
    this.parent = parent;
    this.name = name;
    this.projectDir = projectDir;
    if (parent != null) parent.children.add(this);
  }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getPath() { return parent == null ? ":" : (parent.parent == null ? "" : parent.getPath()) + ":" + name; }
  public @Nullable ProjectDescriptor getParent() { return parent; }
  public Set<ProjectDescriptor> getChildren() { return Collections.unmodifiableSet(children); }
  public File getProjectDir() { return projectDir; }
  /**
   * Always build.gradle in the project directory, since this stub has no way to set the build file
   * name as Gradle's descriptor can.
   */
  public File getBuildFile() { return new File(projectDir, "build.gradle"); }
}
