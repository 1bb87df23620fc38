// Stand-in for the build tool's API, not the real host: composition holder.
package org.gradle.api.xdl.internal;
import org.jspecify.annotations.*;
public class UniverseCompositionHolder {
  private @Nullable Object value;
  private boolean frozen;
  public synchronized void freeze(Object composition) {
    if (frozen) throw new IllegalStateException("Composition is already frozen");
    frozen = true;
    value = composition;
  }
  public synchronized @Nullable Object getValue() { return value; }
}
