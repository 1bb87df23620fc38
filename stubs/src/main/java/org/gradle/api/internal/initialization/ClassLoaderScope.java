// Stand-in for the build tool's API, not the real host: class loader scope.
package org.gradle.api.internal.initialization;
import java.io.*;
import java.net.*;
import java.util.*;
import org.gradle.api.*;
/**
 * A growable URL loader, whereas Gradle's ClassLoaderScope interface has no addClassPath method.
 */
public class ClassLoaderScope {
  private final Set<File> added = new HashSet<>();
  private final Loader loader = new Loader(ClassLoaderScope.class.getClassLoader());
  public ClassLoader getLocalClassLoader() { return loader; }
  public void addClassPath(List<File> files) {
    for (File f : files) {
      if (!added.add(f.getAbsoluteFile())) continue;
      try {
        loader.add(f.toURI().toURL());
      } catch (MalformedURLException e) {
        throw new GradleException("Bad class path entry " + f, e);
      }
    }
  }
  private static final class Loader extends URLClassLoader {
    Loader(ClassLoader parent) { super(new URL[0], parent); }
    void add(URL url) { addURL(url); }
  }
}
