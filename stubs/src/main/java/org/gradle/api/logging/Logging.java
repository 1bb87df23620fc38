// Stand-in for the build tool's API, not the real host: logger factory.
package org.gradle.api.logging;
public class Logging {
  public static Logger getLogger(Class<?> type) { return new Logger(); }
}
