// Stand-in for the build tool's API, not the real host: plug-in id.
package org.gradle.plugin.use;
public interface PluginId { String getId(); }
