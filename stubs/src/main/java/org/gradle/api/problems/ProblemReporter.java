// Stand-in for the build tool's API, not the real host: problem reporter.
package org.gradle.api.problems;
import java.util.*;
import org.gradle.api.*;
public class ProblemReporter {
  private final List<Problem> reported = new ArrayList<>();
  /**
   * Only appends to a list read by getReported, whereas Gradle sends reported problems to build
   * output.
   */
  public void report(ProblemId id, Action<? super ProblemSpec> spec) { reported.add(create(id, spec)); }
  public Problem create(ProblemId id, Action<? super ProblemSpec> spec) {
    ProblemSpec s = new ProblemSpec();
    spec.execute(s);
    return new Problem(id, s);
  }
  public RuntimeException throwing(Throwable exception, Collection<? extends Problem> problems) {
    reported.addAll(problems);
    return exception instanceof RuntimeException r ? r : new GradleException(exception.getMessage(), exception);
  }
  public List<Problem> getReported() { return Collections.unmodifiableList(reported); }
}
