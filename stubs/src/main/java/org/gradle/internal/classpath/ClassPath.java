// Stand-in for the build tool's API, not the real host: class path.
package org.gradle.internal.classpath;
import java.io.*;
import java.util.*;
public class ClassPath {
  private final List<File> files;
  public ClassPath(List<File> files) { this.files = List.copyOf(files); }
  public List<File> getAsFiles() { return files; }
}
