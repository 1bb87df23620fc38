// Stand-in for the build tool's API, not the real host: repository list.
package org.gradle.api.artifacts.dsl;
import java.util.*;
import org.gradle.api.*;
import org.gradle.api.artifacts.repositories.*;
public class RepositoryHandler implements Iterable<MavenArtifactRepository> {
  private final List<MavenArtifactRepository> repositories = new ArrayList<>();
  public MavenArtifactRepository gradlePluginPortal() { return add(new MavenArtifactRepository("gradlePluginPortal", "https://plugins.gradle.org/m2")); }
  public MavenArtifactRepository mavenCentral() { return add(new MavenArtifactRepository("mavenCentral", "https://repo.maven.apache.org/maven2/")); }
  public MavenArtifactRepository maven(Action<? super MavenArtifactRepository> action) {
    // Every repository added here is named maven, whereas Gradle numbers later unnamed ones to
    // keep names unique.
    MavenArtifactRepository r = add(new MavenArtifactRepository("maven", null));
    action.execute(r);
    return r;
  }
  private MavenArtifactRepository add(MavenArtifactRepository r) { repositories.add(r); return r; }
  @Override public Iterator<MavenArtifactRepository> iterator() { return List.copyOf(repositories).iterator(); }
}
