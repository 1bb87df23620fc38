// Stand-in for the build tool's API, not the real host: installation.
package org.gradle.internal.installation;
import java.io.*;
public class GradleInstallation {
  private final File home;
  public GradleInstallation(File home) { this.home = home; }
  public File getGradleHome() { return home; }
}
