// Stand-in for the build tool's API, not the real host: plug-in requests.
package org.gradle.plugin.management.internal;
import java.util.*;
public class PluginRequests implements Iterable<PluginRequestInternal> {
  private final List<PluginRequestInternal> requests;
  private PluginRequests(List<PluginRequestInternal> requests) { this.requests = requests; }
  public static PluginRequests of(List<? extends PluginRequestInternal> requests) { return new PluginRequests(List.copyOf(requests)); }
  @Override public Iterator<PluginRequestInternal> iterator() { return requests.iterator(); }
}
