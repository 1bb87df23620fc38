// Stand-in for the build tool's API, not the real host: current installation.
package org.gradle.internal.installation;
import org.jspecify.annotations.*;
public class CurrentGradleInstallation {
  private final @Nullable GradleInstallation installation;
  public CurrentGradleInstallation(@Nullable GradleInstallation installation) { this.installation = installation; }
  public @Nullable GradleInstallation getInstallation() { return installation; }
}
