// Stand-in for the build tool's API, not the real host: resolution strategy.
package org.gradle.api.artifacts;
import java.util.*;
import org.gradle.api.*;
public class ResolutionStrategy {
  private final List<Action<? super DependencyResolveDetails>> rules = new ArrayList<>();
  public void eachDependency(Action<? super DependencyResolveDetails> rule) { rules.add(rule); }
  public List<Action<? super DependencyResolveDetails>> getRules() { return Collections.unmodifiableList(rules); }
}
