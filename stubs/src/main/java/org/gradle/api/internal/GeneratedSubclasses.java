// Stand-in for the build tool's API, not the real host: generated-subclass helper.
package org.gradle.api.internal;
public class GeneratedSubclasses {
  public static Class<?> unpackType(Object o) { return o.getClass(); }
}
