// Stand-in for the build tool's API, not the real host: configuration callback.
package org.gradle.api;
@FunctionalInterface
public interface Action<T> { void execute(T t); }
