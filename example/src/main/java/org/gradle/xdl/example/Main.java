package org.gradle.xdl.example;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.initialization.ProjectDescriptor;
import org.gradle.api.internal.SettingsInternal;
import org.gradle.api.problems.Problem;
import org.gradle.api.problems.Problems;
import org.gradle.xdl.provider.XdlSettingsPlugin;

/**
 * Does the host's part for a build directory on the host stand-in: applies the XDL settings plugin, creates the
 * projects and fires projectsLoaded and beforeProject, then prints what the build was configured with.
 * Arguments: the build directory, then any -Dkey=value.
 */
public final class Main {
  private Main() {}

  public static void main(String[] args) {
    Map<String, String> properties = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].substring(2).split("=", 2);
      properties.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    System.exit(run(new SettingsInternal(new File(args[0]).getAbsoluteFile(), properties), System.out));
  }

  /** Configures the build, prints it to {@code out} and returns the exit code. */
  public static int run(SettingsInternal settings, PrintStream out) {
    try {
      List<Project> projects = configure(settings);
      out.println("root project: " + settings.getRootProject().getName());
      for (Project project : projects) out.println("project " + project.getPath());
      settings.getPluginManagement().getRepositories().forEach(r -> out.println("plugin repository " + r));
      settings.getPluginManagement().getIncludedBuilds().forEach(b -> out.println("included plugin build " + b));
      settings.getDependencyResolutionManagement().getRepositories().forEach(r -> out.println("repository " + r));
      for (Project project : projects) {
        for (Configuration configuration : project.getConfigurations()) {
          out.println(project.getPath() + " " + configuration.getName() + " " + configuration.getDependencies());
        }
      }
      printProblems(settings, out);
      return 0;
    } catch (GradleException e) {
      out.println("FAILURE: " + e.getMessage());
      printProblems(settings, out);
      return 1;
    }
  }

  /** Applies the settings plugin, then creates the projects and fires the host's project events. */
  public static List<Project> configure(SettingsInternal settings) {
    settings.getPluginManager().apply(XdlSettingsPlugin.class);
    List<Project> projects = new ArrayList<>();
    create(settings.getRootProject(), settings, projects);
    settings.getGradle().fireProjectsLoaded();
    for (Project project : projects) settings.getGradle().fireBeforeProject(project);
    return projects;
  }

  private static void create(ProjectDescriptor descriptor, SettingsInternal settings, List<Project> projects) {
    projects.add(new Project(descriptor, settings.getGradle()));
    for (ProjectDescriptor child : descriptor.getChildren()) create(child, settings, projects);
  }

  private static void printProblems(SettingsInternal settings, PrintStream out) {
    for (Problem problem : settings.getServices().get(Problems.class).getReporter().getReported()) {
      out.println("problem: " + problem);
    }
  }
}
