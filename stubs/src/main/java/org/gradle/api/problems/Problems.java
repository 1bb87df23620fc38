// Stand-in for the build tool's API, not the real host: problems service.
package org.gradle.api.problems;
public class Problems {
  private final ProblemReporter reporter = new ProblemReporter();
  private final ProblemGroup groups = new ProblemGroup("root");
  public ProblemReporter getReporter() { return reporter; }
  public ProblemGroup getGroups() { return groups; }
}
