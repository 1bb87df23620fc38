// Stand-in for the build tool's API, not the real host: start parameters.
package org.gradle;
import java.util.*;
public class StartParameter {
  private final Map<String, String> systemPropertiesArgs;
  public StartParameter(Map<String, String> systemPropertiesArgs) { this.systemPropertiesArgs = systemPropertiesArgs; }
  public Map<String, String> getSystemPropertiesArgs() { return systemPropertiesArgs; }
}
