// Stand-in for the build tool's API, not the real host: service registry.
package org.gradle.internal.service;
import java.util.*;
import org.jspecify.annotations.*;
public class ServiceRegistry {
  private final Map<Class<?>, Object> services = new HashMap<>();
  public <T> T get(Class<T> type) {
    T s = find(type);
    if (s == null) throw new IllegalStateException("No service of type " + type.getName() + " available.");
    return s;
  }
  public <T> @Nullable T find(Class<T> type) { return type.cast(services.get(type)); }
  public <T> void add(Class<T> type, T service) { services.put(type, service); }
}
