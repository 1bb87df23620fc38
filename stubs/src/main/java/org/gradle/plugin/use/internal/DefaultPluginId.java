// Stand-in for the build tool's API, not the real host: plug-in id.
package org.gradle.plugin.use.internal;
import org.gradle.plugin.use.*;
public class DefaultPluginId implements PluginId {
  private final String id;
  private DefaultPluginId(String id) { this.id = id; }
  public static DefaultPluginId unvalidated(String id) { return new DefaultPluginId(id); }
  @Override public String getId() { return id; }
  @Override public String toString() { return id; }
}
