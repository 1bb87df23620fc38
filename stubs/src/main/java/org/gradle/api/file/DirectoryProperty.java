// Stand-in for the build tool's API, not the real host: directory property.
package org.gradle.api.file;
public interface DirectoryProperty {}
