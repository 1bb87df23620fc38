// Stand-in for the build tool's API, not the real host: repository declaration.
package org.gradle.api.artifacts.repositories;
import java.io.*;
import org.gradle.api.*;
import org.jspecify.annotations.*;
public class MavenArtifactRepository {
  private final String name;
  private final RepositoryContentDescriptor content = new RepositoryContentDescriptor();
  private @Nullable Object url;
  public MavenArtifactRepository(String name, @Nullable Object url) { this.name = name; this.url = url; }
  public String getName() { return name; }
  public void setUrl(Object url) { this.url = url; }
  /**
   * Returns the raw value as set, String or File alike; Gradle's getUrl returns a resolved
   * java.net.URI.
   */
  public @Nullable Object getUrl() { return url; }
  public void content(Action<? super RepositoryContentDescriptor> action) { action.execute(content); }
  public @Nullable File localDirectory(File baseDir) {
    File f;
    if (url instanceof File file) f = file;
    else if (url instanceof String s && s.startsWith("file:")) f = new File(s.substring(5));
    else if (url instanceof String t && !t.contains("://")) f = new File(t);
    else return null;
    return f.isAbsolute() ? f : new File(baseDir, f.getPath());
  }
  @Override public String toString() { return name + "(" + url + ")"; }
}
