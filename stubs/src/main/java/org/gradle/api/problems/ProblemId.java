// Stand-in for the build tool's API, not the real host: problem id.
package org.gradle.api.problems;
public class ProblemId {
  private final ProblemGroup group;
  private final String displayName;
  ProblemId(ProblemGroup group, String displayName) { this.group = group; this.displayName = displayName; }
  public ProblemGroup getGroup() { return group; }
  public String getDisplayName() { return displayName; }
}
