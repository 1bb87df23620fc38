/*
 * Tests that drive Main.configure and Main.run against a temporary build directory. The build
 * helper writes a settings document, app and lib build documents, and three plugin jars whose
 * descriptors name the nested plugin classes A to E, then returns a SettingsInternal over that
 * directory. The nested classes carry only @PluginDefaults defaults and presets, and their apply
 * methods do nothing. Assertions read one project's configuration through deps and the reported
 * problems through problems, matching the problems text with contains.
 */
package org.gradle.xdl.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.internal.SettingsInternal;
import org.gradle.api.problems.Problems;
import org.gradle.api.xdl.PluginDefaults;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
  /**
   * JUnit gives each test a fresh directory, but a second build call in the same test overwrites
   * the documents and jars the first call wrote.
   */
  @TempDir File dir;

  /**
   * A depends on B, so GradleLayers.pluginAuthority lets A outrank B. That is why app's api
   * resolves to [a:1] rather than [b:1] when only A is requested. It is also why B's libPreset is
   * usable there.
   */
  @PluginDefaults(pluginId = "a", dependsOn = "b", presets = "",
      defaults = "defaults { declarativePlugins { dependencies { api = [\"a:1\"] } } }")
  public static final class A implements Plugin<Settings> { public void apply(Settings s) {} }

  /**
   * B's libPreset is a ProjectDependencyDeclaration for :lib, so app's implementation =
   * [libPreset] resolves to project(':lib').
   */
  @PluginDefaults(pluginId = "b", presets = "presets [libPreset: ProjectDependencyDeclaration { project = \":lib\" }]",
      defaults = "defaults { declarativePlugins { dependencies { api = [\"b:1\"] runtimeOnly = [\"b:2\"] } } }")
  public static final class B implements Plugin<Settings> { public void apply(Settings s) {} }

  /**
   * C, D and E each set a different compileOnly default. D depends on C and outranks it, but
   * nothing ranks D against E, so applying all three leaves a conflict.
   */
  @PluginDefaults(pluginId = "c", presets = "", defaults = "defaults { declarativePlugins { dependencies { compileOnly = [\"c:1\"] } } }")
  public static final class C implements Plugin<Settings> { public void apply(Settings s) {} }

  @PluginDefaults(pluginId = "d", dependsOn = "c", presets = "", defaults = "defaults { declarativePlugins { dependencies { compileOnly = [\"d:1\"] } } }")
  public static final class D implements Plugin<Settings> { public void apply(Settings s) {} }

  @PluginDefaults(pluginId = "e", presets = "", defaults = "defaults { declarativePlugins { dependencies { compileOnly = [\"e:1\"] } } }")
  public static final class E implements Plugin<Settings> { public void apply(Settings s) {} }

  /**
   * Parent directories are created first so nested paths such as app/build.gradle.xdl can be
   * written.
   */
  private void write(String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /**
   * Each class adds one descriptor entry named after its annotation's pluginId, with
   * implementation-class set to Class.getName. For a nested class that is the binary name, which
   * Class.forName in XdlSettingsPlugin.loadCarriers can load.
   */
  private void jar(String name, Class<?>... plugins) throws IOException {
    new File(dir, "repo").mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "repo/" + name)))) {
      for (Class<?> plugin : plugins) {
        String id = plugin.getAnnotation(PluginDefaults.class).pluginId();
        out.putNextEntry(new ZipEntry("META-INF/gradle-plugins/" + id + ".properties"));
        out.write(("implementation-class=" + plugin.getName()).getBytes());
      }
    }
  }

  private SettingsInternal build(String settings, String app, String lib, Map<String, String> properties) throws IOException {
    jar("ab.jar", A.class, B.class);
    jar("cd.jar", C.class, D.class);
    jar("e.jar", E.class);
    write("settings.gradle.xdl", "settings {\n    pluginManagement { repositories = [\"" + new File("target/plugins").getAbsolutePath()
        + "\", \"repo\"] includedBuilds = [\"build-logic\"] }\n" + settings + "\n    include = [\"app\", \"lib\"]\n}\n");
    write("app/build.gradle.xdl", app);
    write("lib/build.gradle.xdl", lib);
    return new SettingsInternal(dir, properties);
  }

  /**
   * maybeCreate makes an absent configuration read as [] instead of failing. An unknown path
   * throws from orElseThrow.
   */
  private static String deps(List<Project> projects, String path, String configuration) {
    Project project = projects.stream().filter(p -> p.getPath().equals(path)).findFirst().orElseThrow();
    return project.getConfigurations().maybeCreate(configuration).getDependencies().toString();
  }

  private static String problems(SettingsInternal settings) {
    return settings.getServices().get(Problems.class).getReporter().getReported().toString();
  }

  /**
   * On a non-zero exit code the captured output becomes the assertion message.
   */
  private static String run(SettingsInternal settings) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(0, Main.run(settings, new PrintStream(out, true)), out::toString);
    return out.toString();
  }

  @Test
  void demoPrintsTheDeclaredDependencies() {
    // The demo directory is resolved against the working directory, like target/plugins in build.
    String out = run(new SettingsInternal(new File("demo").getAbsoluteFile(), Map.of()));
    assertTrue(out.contains(":app implementation [com.example:greeting:1.0, project(':lib')]"), out);
    assertTrue(out.contains(":lib api [com.example:strings:2.1]"), out);
  }

  @Test
  void settingsAreApplied() throws IOException {
    // Requesting c with apply = false resolves the plugin but must not apply it, as checked at
    // 216.
    SettingsInternal settings = build("""
        plugins = [{ id = "declarative-plugins" }, { id = "c" apply = false }]
        rootProject { name = "named" }
        dependencyResolutionManagement { repositories = [mavenCentral, "https://repo.example/m2"] }""", "", "", Map.of());
    String out = run(settings);
    assertTrue(out.contains("root project: named\nproject :\nproject :app\nproject :lib\n"), out);
    assertTrue(out.contains("included plugin build build-logic"), out);
    // The mavenCentral symbol prints with its URL, and a plain string repository prints as
    // maven(url).
    assertTrue(out.contains("repository mavenCentral(https://repo.maven.apache.org/maven2/)\nrepository maven(https://repo.example/m2)"), out);
    assertTrue(settings.getPluginManager().hasPlugin("declarative-plugins"));
    assertTrue(!settings.getPluginManager().hasPlugin("c"));
    // This second build overwrites the first one's documents, and requesting embedded-kotlin must
    // make configure fail with the fully qualified plugin id in the message.
    SettingsInternal kotlin = build("plugins = [{ id = \"embedded-kotlin\" }]", "", "", Map.of());
    GradleException failure = assertThrows(GradleException.class, () -> Main.configure(kotlin));
    assertTrue(failure.getMessage().contains("'org.gradle.kotlin.embedded-kotlin', version: '6.4.1'"), failure.getMessage());
  }

  @Test
  void impliedPluginsDefaultsAndPresetsResolveWithAuthority() throws IOException {
    // Each configuration checks one rule. runtimeOnly takes app's project-layer p:1 over the
    // settings-layer s:2. compileOnly takes s:1 because only settings sets it. api takes a:1 from
    // the plugin layer by authority. lib writes only a declarativePluginsKotlin block, while every
    // default here names declarativePlugins, so lib's api stays empty.
    List<Project> projects = Main.configure(build("""
        plugins = [{ id = "declarative-plugins" }, { id = "a" }]
        defaults { declarativePlugins { dependencies { compileOnly = ["s:1"] runtimeOnly = ["s:2"] } } }""",
        """
        defaults { declarativePlugins { dependencies { runtimeOnly = ["p:1"] } } }
        declarativePlugins { dependencies { implementation = [libPreset] } }""",
        "declarativePluginsKotlin { }", Map.of()));
    assertEquals("[a:1]", deps(projects, ":app", "api"));
    assertEquals("[project(':lib')]", deps(projects, ":app", "implementation"));
    assertEquals("[p:1]", deps(projects, ":app", "runtimeOnly"));
    assertEquals("[s:1]", deps(projects, ":app", "compileOnly"));
    assertEquals("[]", deps(projects, ":lib", "api"));
  }

  @Test
  void conflictingDefaultsAndPeersAreWarnedAndDependentsWin() throws IOException {
    // With c, d and e requested, D's default beats C's, but D and E conflict, so compileOnly gets
    // no default at all and a warning is reported.
    SettingsInternal settings = build("    plugins = [{ id = \"declarative-plugins\" }, { id = \"c\" }, { id = \"d\" }, { id = \"e\" }]",
        "declarativePlugins { }", "", Map.of());
    List<Project> projects = Main.configure(settings);
    assertEquals("[]", deps(projects, ":app", "compileOnly"));
    assertTrue(problems(settings).contains("settings.gradle.xdl:3:5: conflicting defaults for "
        + "'org.gradle.xdl.ecosystem.plugindev.dsl.declarativePlugins.dependencies.compileOnly'"), problems(settings));
  }

  @Test
  void projectOutcomesAreReportedWithLocations() throws IOException {
    String settings = "    plugins = [{ id = \"declarative-plugins\" }]";
    // The three cases each break the app document. The first is an unclosed block of 20
    // characters, so end of input is reported at column 21.
    assertThrows(GradleException.class, () -> Main.configure(build(settings, "declarativePlugins {", "", Map.of())));
    for (String[] c : new String[][] {
        {"declarativePlugins {", "app/build.gradle.xdl:1:21: expected '}' but found end of input [XDL parse error]"},
        {"plugins { }", "app/build.gradle.xdl:1:1: project-local plugins"},
        {"declarativePlugins { dependencies { api = [1] } }", "app/build.gradle.xdl:1:44: no matching union branch"}}) {
      // Strict mode stops configuration with an exception. With xdl.sync.lenient set,
      // configuration goes on, so lib's valid document still adds x:1. The same located problem is
      // reported in both modes.
      SettingsInternal strict = build(settings, c[0], "", Map.of());
      assertThrows(GradleException.class, () -> Main.configure(strict));
      assertTrue(problems(strict).contains(c[1]), problems(strict));
      SettingsInternal lenient = build(settings, c[0], "declarativePlugins { dependencies { api = [\"x:1\"] } }",
          Map.of("xdl.sync.lenient", "true"));
      assertEquals("[x:1]", deps(Main.configure(lenient), ":lib", "api"));
      assertTrue(problems(lenient).contains(c[1]), problems(lenient));
    }
  }

  @Test
  void bothBlocksAddToAllFourConfigurations() throws IOException {
    // The same block body goes to both activations, so both projects must end up with all four
    // configurations filled. compileOnly uses a record value rather than a string.
    String dependencies = "{ dependencies { api = [\"g:api:1\"] implementation = [\"g:impl:1\"] runtimeOnly = [\"g:rt:1\"] "
        + "compileOnly = [ProjectDependencyDeclaration { project = \":app\" }] } }";
    List<Project> projects = Main.configure(build("    plugins = [{ id = \"declarative-plugins\" }]",
        "declarativePlugins " + dependencies, "declarativePluginsKotlin " + dependencies, Map.of()));
    for (String path : List.of(":app", ":lib")) {
      assertEquals("[g:api:1]", deps(projects, path, "api"));
      assertEquals("[g:impl:1]", deps(projects, path, "implementation"));
      assertEquals("[g:rt:1]", deps(projects, path, "runtimeOnly"));
      assertEquals("[project(':app')]", deps(projects, path, "compileOnly"));
    }
  }

  @Test
  void declarativePluginAppliedOutsideThePluginsBlockFails() throws IOException {
    // Applying the declarative plugin E by hand after configure must fail, and the problem points
    // at the plugins line of the settings document.
    SettingsInternal settings = build("    plugins = [{ id = \"declarative-plugins\" }]", "", "", Map.of());
    Main.configure(settings);
    assertThrows(GradleException.class, () -> settings.getPluginManager().apply(E.class));
    assertTrue(problems(settings).contains("settings.gradle.xdl:3:5: the declarative settings plugin"), problems(settings));
  }
}
