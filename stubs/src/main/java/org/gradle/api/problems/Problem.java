// Stand-in for the build tool's API, not the real host: reported problem.
package org.gradle.api.problems;
import org.jspecify.annotations.*;
public class Problem {
  private final ProblemId id;
  private final String label;
  private final @Nullable String path;
  private final @Nullable String solution;
  private final int line;
  private final int column;
  Problem(ProblemId id, ProblemSpec s) {
    this.id = id;
    label = s.label;
    path = s.path;
    solution = s.solution;
    line = s.line;
    column = s.column;
  }
  public ProblemId getId() { return id; }
  public String getContextualLabel() { return label; }
  public @Nullable String getPath() { return path; }
  public int getLine() { return line; }
  public int getColumn() { return column; }
  public @Nullable String getSolution() { return solution; }
  @Override public String toString() {
    return (path == null ? "" : path + ":" + line + ":" + column + ": ") + label + " [" + id.getDisplayName() + "]";
  }
}
