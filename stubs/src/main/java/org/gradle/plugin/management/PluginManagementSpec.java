// Stand-in for the build tool's API, not the real host: plug-in management settings.
package org.gradle.plugin.management;
import java.util.*;
import org.gradle.api.*;
import org.gradle.api.artifacts.dsl.*;
/**
 * Unlike the real settings block, includeBuild here only records the path.
 */
public class PluginManagementSpec {
  private final RepositoryHandler repositories = new RepositoryHandler();
  private final List<String> includedBuilds = new ArrayList<>();
  public void repositories(Action<? super RepositoryHandler> action) { action.execute(repositories); }
  public RepositoryHandler getRepositories() { return repositories; }
  public void includeBuild(String path) { includedBuilds.add(path); }
  public List<String> getIncludedBuilds() { return Collections.unmodifiableList(includedBuilds); }
}
