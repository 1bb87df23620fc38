// Stand-in for the build tool's API, not the real host: plug-in defaults.
package org.gradle.api.xdl;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginDefaults {
  String pluginId();
  String defaults();
  String presets();
  String[] dependsOn() default {};
}
