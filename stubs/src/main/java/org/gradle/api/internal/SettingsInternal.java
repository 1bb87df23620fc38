// Stand-in for the build tool's API, not the real host: internal settings.
package org.gradle.api.internal;
import java.io.*;
import java.util.*;
import org.gradle.*;
import org.gradle.api.initialization.*;
import org.gradle.api.internal.initialization.*;
import org.gradle.api.internal.plugins.*;
import org.gradle.api.invocation.*;
import org.gradle.api.problems.*;
import org.gradle.api.xdl.internal.*;
import org.gradle.internal.service.*;
import org.gradle.plugin.management.internal.*;
import org.gradle.plugin.use.internal.*;
public class SettingsInternal extends Settings {
  private final ServiceRegistry services = new ServiceRegistry();
  private final ScriptHandlerInternal buildscript = new ScriptHandlerInternal();
  private final ClassLoaderScope classLoaderScope = new ClassLoaderScope();
  /**
   * Builds its own Gradle and StartParameter from the given system properties, whereas in Gradle
   * the running build supplies these.
   */
  public SettingsInternal(File settingsDir, Map<String, String> systemProperties) {
    super(settingsDir, new Gradle(new StartParameter(systemProperties)));
    services.add(Problems.class, new Problems());
    services.add(PluginHandler.class, new PluginHandler());
    services.add(PluginRequestApplicator.class, new PluginRequestApplicator(this));
    services.add(PluginManagerInternal.class, getPluginManager());
    services.add(UniverseCompositionHolder.class, new UniverseCompositionHolder());
  }
  public ServiceRegistry getServices() { return services; }
  public ScriptHandlerInternal getBuildscript() { return buildscript; }
  public ClassLoaderScope getClassLoaderScope() { return classLoaderScope; }
}
