// Stand-in for the build tool's API, not the real host: provider factory.
package org.gradle.api.provider;
import java.util.concurrent.*;
import org.gradle.api.*;
import org.jspecify.annotations.*;
public class ProviderFactory {
  public <T> Provider<T> provider(Callable<? extends @Nullable T> value) {
    return () -> {
      try {
        return value.call();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new GradleException("Could not compute provider value", e);
      }
    };
  }
}
