// Stand-in for the build tool's API, not the real host: module version selector.
package org.gradle.api.artifacts;
import org.jspecify.annotations.*;
public interface ModuleVersionSelector {
  String getGroup();
  String getName();
  @Nullable String getVersion();
}
