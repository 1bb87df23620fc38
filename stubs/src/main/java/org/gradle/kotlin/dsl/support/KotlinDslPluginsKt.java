// Stand-in for the build tool's API, not the real host: script plug-ins version.
package org.gradle.kotlin.dsl.support;
public final class KotlinDslPluginsKt {
  private KotlinDslPluginsKt() {}
  public static String getExpectedKotlinDslPluginsVersion() { return "6.4.1"; }
}
