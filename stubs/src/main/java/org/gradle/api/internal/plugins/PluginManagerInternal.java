// Stand-in for the build tool's API, not the real host: plug-in manager.
package org.gradle.api.internal.plugins;
import java.lang.reflect.*;
import java.util.*;
import org.gradle.api.*;
import org.gradle.api.plugins.*;
public class PluginManagerInternal {
  private final Object target;
  private final PluginContainer pluginContainer = new PluginContainer();
  private final Set<String> ids = new HashSet<>();
  public PluginManagerInternal(Object target) { this.target = target; }
  /**
   * Knows only ids given to apply(String, Class); unlike Gradle, a plugin applied by class alone
   * is not found.
   */
  public boolean hasPlugin(String id) { return ids.contains(id); }
  @SuppressWarnings("unchecked")
  public void apply(Class<?> type) {
    for (Plugin<?> p : pluginContainer) if (p.getClass() == type) return;
    Plugin<Object> plugin;
    try {
      Constructor<?> c = type.getDeclaredConstructor();
      c.setAccessible(true);
      plugin = (Plugin<Object>) c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new GradleException("Could not create plugin of type '" + type.getName() + "'.", e);
    }
    pluginContainer.add(plugin);
    plugin.apply(target);
  }
  public void apply(String id, Class<?> type) { ids.add(id); apply(type); }
  public PluginContainer getPluginContainer() { return pluginContainer; }
}
