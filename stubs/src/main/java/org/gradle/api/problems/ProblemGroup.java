// Stand-in for the build tool's API, not the real host: problem group.
package org.gradle.api.problems;
import java.util.*;
public class ProblemGroup {
  private final String name;
  private final Map<String, ProblemGroup> children = new HashMap<>();
  ProblemGroup(String name) { this.name = name; }
  public ProblemGroup getGradle() { return child("gradle"); }
  public ProblemGroup getDslEvaluation() { return child("dsl-evaluation"); }
  public ProblemGroup getBuildLogic() { return child("build-logic"); }
  public ProblemGroup getBuildDefinition() { return child("build-definition"); }
  public ProblemId problemId(String displayName) { return new ProblemId(this, displayName); }
  private ProblemGroup child(String n) { return children.computeIfAbsent(n, ProblemGroup::new); }
}
