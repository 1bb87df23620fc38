// Stand-in for the build tool's API, not the real host: internal script handler.
package org.gradle.api.internal.initialization;
import org.gradle.api.initialization.dsl.*;
import org.gradle.internal.classpath.*;
public class ScriptHandlerInternal extends ScriptHandler {
  public ClassPath getInstrumentedScriptClassPath() { return new ClassPath(getConfigurations().getByName(CLASSPATH_CONFIGURATION).getFiles()); }
}
