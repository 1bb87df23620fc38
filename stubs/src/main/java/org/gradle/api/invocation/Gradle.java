// Stand-in for the build tool's API, not the real host: build invocation.
package org.gradle.api.invocation;
import java.util.*;
import org.gradle.*;
import org.gradle.api.*;
public class Gradle {
  private final StartParameter startParameter;
  private final List<Action<? super Gradle>> projectsLoaded = new ArrayList<>();
  private final List<Action<? super Project>> beforeProject = new ArrayList<>();
  public Gradle(StartParameter startParameter) { this.startParameter = startParameter; }
  public StartParameter getStartParameter() { return startParameter; }
  public void projectsLoaded(Action<? super Gradle> action) { projectsLoaded.add(action); }
  public void beforeProject(Action<? super Project> action) { beforeProject.add(action); }
  /**
   * Hooks run only when these fire methods are called, whereas in Gradle the build itself fires
   * them.
   */
  public void fireProjectsLoaded() { for (Action<? super Gradle> a : List.copyOf(projectsLoaded)) a.execute(this); }
  public void fireBeforeProject(Project project) { for (Action<? super Project> a : List.copyOf(beforeProject)) a.execute(project); }
}
