// Stand-in for the build tool's API, not the real host: facade marker.
package org.gradle.api.xdl;
public interface Facade {}
