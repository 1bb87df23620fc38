// Stand-in for the build tool's API, not the real host: plug-in contract.
package org.gradle.api;
public interface Plugin<T> { void apply(T target); }
