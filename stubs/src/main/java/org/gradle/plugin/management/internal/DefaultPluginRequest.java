// Stand-in for the build tool's API, not the real host: plug-in request.
package org.gradle.plugin.management.internal;
import org.gradle.plugin.use.*;
import org.jspecify.annotations.*;
/**
 * Keeps only the id, version and apply flag; the other constructor arguments are ignored here.
 */
public class DefaultPluginRequest implements PluginRequestInternal {
  private final PluginId id;
  private final boolean apply;
  private final @Nullable String version;
  public DefaultPluginRequest(PluginId id, boolean apply, PluginRequestInternal.Origin origin, String scriptDisplayName,
      @Nullable Integer lineNumber, @Nullable String version, @Nullable Object module, @Nullable Object originalRequest,
      @Nullable Object alternativeCoordinates) {
    this.id = id;
    this.apply = apply;
    this.version = version;
  }
  @Override public PluginId getId() { return id; }
  @Override public @Nullable String getVersion() { return version; }
  @Override public boolean isApply() { return apply; }
}
