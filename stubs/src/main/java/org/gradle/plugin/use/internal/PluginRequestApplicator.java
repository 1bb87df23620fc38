// Stand-in for the build tool's API, not the real host: plug-in resolution from local repositories.
package org.gradle.plugin.use.internal;
import java.io.*;
import java.util.*;
import java.util.jar.*;
import org.gradle.api.*;
import org.gradle.api.artifacts.repositories.*;
import org.gradle.api.internal.*;
import org.gradle.api.internal.initialization.*;
import org.gradle.api.internal.plugins.*;
import org.gradle.plugin.management.internal.*;
import org.jspecify.annotations.*;
/**
 * Finds each plugin only by scanning jars in the local directories of the settings' Maven
 * repositories for its descriptor, taking the first match by file name plus the jars named in its
 * manifest Class-Path. The real applicator resolves plugins through dependency resolution,
 * including remote repositories.
 */
public class PluginRequestApplicator {
  private final SettingsInternal settings;
  public PluginRequestApplicator(SettingsInternal settings) { this.settings = settings; }
  public void applyPlugins(PluginRequests requests, ScriptHandlerInternal scriptHandler, PluginManagerInternal pluginManager, ClassLoaderScope scope) {
    String cp = ScriptHandlerInternal.CLASSPATH_CONFIGURATION;
    for (PluginRequestInternal request : requests) {
      String id = request.getId().getId(), version = request.getVersion();
      // The requested version plays no part in the lookup and appears only in the error message.
      Hit hit = locate("META-INF/gradle-plugins/" + id + ".properties");
      if (hit == null) {
        throw new GradleException("Plugin [id: '" + id + "'" + (version == null ? "" : ", version: '" + version + "'")
            + "] was not found in any of the plugin repositories");
      }
      List<Object> deps = scriptHandler.getConfigurations().maybeCreate(cp).getDependencies();
      for (File jar : hit.jars()) if (!deps.contains(jar)) scriptHandler.getDependencies().add(cp, jar);
      scope.addClassPath(hit.jars());
      if (!request.isApply()) continue;
      String impl = hit.descriptor().getProperty("implementation-class");
      if (impl == null) throw new GradleException("No implementation-class in descriptor of plugin '" + id + "'");
      Class<?> type;
      try {
        type = Class.forName(impl.trim(), true, scope.getLocalClassLoader());
      } catch (ClassNotFoundException e) {
        throw new GradleException("Could not load class '" + impl + "' of plugin '" + id + "'", e);
      }
      pluginManager.apply(id, type);
    }
  }
  private @Nullable Hit locate(String entry) {
    for (MavenArtifactRepository repo : settings.getPluginManagement().getRepositories()) {
      File dir = repo.localDirectory(settings.getSettingsDir());
      File[] jars = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".jar"));
      if (jars == null) continue;
      Arrays.sort(jars, Comparator.comparing(File::getName));
      for (File jar : jars) {
        try (JarFile file = new JarFile(jar)) {
          JarEntry e = file.getJarEntry(entry);
          if (e == null) continue;
          Properties descriptor = new Properties();
          try (InputStream in = file.getInputStream(e)) {
            descriptor.load(in);
          }
          File abs = jar.getAbsoluteFile();
          Set<File> files = new LinkedHashSet<>(List.of(abs));
          Manifest m = file.getManifest();
          String cp = m == null ? null : m.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
          if (cp != null) {
            for (String p : cp.trim().split("\\s+")) if (!p.isEmpty()) files.add(new File(abs.getParentFile(), p).toPath().normalize().toFile());
          }
          return new Hit(new ArrayList<>(files), descriptor);
        } catch (IOException ex) {
          throw new GradleException("Could not read " + jar, ex);
        }
      }
    }
    return null;
  }
  private record Hit(List<File> jars, Properties descriptor) {}
}
