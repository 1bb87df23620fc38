// Stand-in for the build tool's API, not the real host: lazy value.
package org.gradle.api.provider;
import org.jspecify.annotations.*;
public interface Provider<T> {
  @Nullable T getOrNull();
  default T get() {
    T v = getOrNull();
    if (v == null) throw new IllegalStateException("no value");
    return v;
  }
  default T getOrElse(T defaultValue) {
    T v = getOrNull();
    return v == null ? defaultValue : v;
  }
}
