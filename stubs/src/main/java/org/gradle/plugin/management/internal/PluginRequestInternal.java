// Stand-in for the build tool's API, not the real host: plug-in request.
package org.gradle.plugin.management.internal;
import org.gradle.plugin.use.*;
import org.jspecify.annotations.*;
public interface PluginRequestInternal {
  PluginId getId();
  @Nullable String getVersion();
  boolean isApply();
  enum Origin { OTHER }
}
