// Stand-in for the build tool's API, not the real host: logger.
package org.gradle.api.logging;
public class Logger {
  public void warn(String format, Object... args) {
    StringBuilder b = new StringBuilder("WARN ");
    int i = 0, from = 0, at;
    while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
      b.append(format, from, at).append(String.valueOf(args[i++]));
      from = at + 2;
    }
    System.err.println(b.append(format.substring(from)));
  }
}
