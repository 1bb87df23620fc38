// Stand-in for the build tool's API, not the real host: settings model.
package org.gradle.api.initialization;
import java.io.*;
import org.gradle.api.*;
import org.gradle.api.initialization.resolve.*;
import org.gradle.api.internal.plugins.*;
import org.gradle.api.invocation.*;
import org.gradle.api.provider.*;
import org.gradle.plugin.management.*;
import org.jspecify.annotations.*;
/**
 * A concrete class rather than Gradle's interface, so the settings object and its root descriptor
 * are built by whoever calls the constructor.
 */
public class Settings {
  private final File settingsDir;
  private final Gradle gradle;
  private final ProjectDescriptor rootProject;
  private final ProviderFactory providers = new ProviderFactory();
  private final PluginManagementSpec pluginManagement = new PluginManagementSpec();
  private final DependencyResolutionManagement dependencyResolutionManagement = new DependencyResolutionManagement();
  private final PluginManagerInternal pluginManager = new PluginManagerInternal(this);
  /**
   * The root descriptor takes its name and directory from the settings directory, and nothing here
   * lets that name be set beforehand.
   */
  public Settings(File settingsDir, Gradle gradle) {
    this.settingsDir = settingsDir;
    this.gradle = gradle;
    rootProject = new ProjectDescriptor(null, settingsDir.getName(), settingsDir);
  }
  public File getSettingsDir() { return settingsDir; }
  public Gradle getGradle() { return gradle; }
  public ProviderFactory getProviders() { return providers; }
  public ProjectDescriptor getRootProject() { return rootProject; }
  public void include(String... paths) {
    for (String path : paths) {
      ProjectDescriptor d = rootProject;
      for (String name : path.split(":")) {
        if (name.isEmpty()) continue;
        ProjectDescriptor p = d;
        d = p.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst()
            .orElseGet(() -> new ProjectDescriptor(p, name, new File(p.getProjectDir(), name)));
      }
    }
  }
  public @Nullable ProjectDescriptor findProject(String path) { return find(rootProject, path); }
  private static @Nullable ProjectDescriptor find(ProjectDescriptor d, String path) {
    if (d.getPath().equals(path)) return d;
    for (ProjectDescriptor c : d.getChildren()) {
      ProjectDescriptor f = find(c, path);
      if (f != null) return f;
    }
    return null;
  }
  public void pluginManagement(Action<? super PluginManagementSpec> action) { action.execute(pluginManagement); }
  public PluginManagementSpec getPluginManagement() { return pluginManagement; }
  public void dependencyResolutionManagement(Action<? super DependencyResolutionManagement> action) { action.execute(dependencyResolutionManagement); }
  public DependencyResolutionManagement getDependencyResolutionManagement() { return dependencyResolutionManagement; }
  public PluginManagerInternal getPluginManager() { return pluginManager; }
}
