// Stand-in for the build tool's API, not the real host: problem builder.
package org.gradle.api.problems;
import org.jspecify.annotations.*;
public class ProblemSpec {
  String label = "";
  @Nullable String path;
  @Nullable String solution;
  int line;
  int column;
  ProblemSpec() {}
  public ProblemSpec contextualLabel(String label) { this.label = label; return this; }
  public ProblemSpec lineInFileLocation(String path, int line, int column) { this.path = path; this.line = line; this.column = column; return this; }
  public ProblemSpec solution(String solution) { this.solution = solution; return this; }
}
