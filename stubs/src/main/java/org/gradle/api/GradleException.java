// Stand-in for the build tool's API, not the real host: build failure exception.
package org.gradle.api;
public class GradleException extends RuntimeException {
  public GradleException(String message) { super(message); }
  public GradleException(String message, Throwable cause) { super(message, cause); }
}
