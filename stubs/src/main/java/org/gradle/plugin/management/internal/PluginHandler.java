// Stand-in for the build tool's API, not the real host: plug-in handler.
package org.gradle.plugin.management.internal;
public class PluginHandler {
  public PluginRequests getAllPluginRequests(PluginRequests requests, Object target) { return requests; }
}
