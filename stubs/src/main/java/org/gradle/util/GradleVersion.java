// Stand-in for the build tool's API, not the real host: version.
package org.gradle.util;
public final class GradleVersion {
  private static final GradleVersion CURRENT = new GradleVersion();
  private GradleVersion() {}
  public static GradleVersion current() { return CURRENT; }
  public String getVersion() { return "9.2"; }
}
