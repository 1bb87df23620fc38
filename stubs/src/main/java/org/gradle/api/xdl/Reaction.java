// Stand-in for the build tool's API, not the real host: reaction.
package org.gradle.api.xdl;
public interface Reaction<F extends RootFacade, C> { void react(F facade, C context); }
