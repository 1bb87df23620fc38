// Stand-in for the build tool's API, not the real host: root facade marker.
package org.gradle.api.xdl;
public interface RootFacade extends Facade {}
