// Stand-in for the build tool's API, not the real host: plug-in container.
package org.gradle.api.plugins;
import java.util.*;
import org.gradle.api.*;
/**
 * A plain list, without Gradle's lookup of plugins by id or type.
 */
public class PluginContainer implements Iterable<Plugin<?>> {
  private final List<Plugin<?>> plugins = new ArrayList<>();
  private final List<Action<? super Plugin<?>>> actions = new ArrayList<>();
  public void whenObjectAdded(Action<? super Plugin<?>> action) { actions.add(action); }
  public void add(Plugin<?> plugin) {
    plugins.add(plugin);
    for (Action<? super Plugin<?>> a : List.copyOf(actions)) a.execute(plugin);
  }
  @Override public Iterator<Plugin<?>> iterator() { return List.copyOf(plugins).iterator(); }
}
