/*
 * Marks a facade that exposes its Dependencies block through a Provider.
 */
package org.gradle.xdl.ecosystem.common.dsl;

import org.gradle.api.provider.Provider;
import org.gradle.api.xdl.Facade;

public interface HasDependencies extends Facade {
    Provider<Dependencies> dependencies();
}
