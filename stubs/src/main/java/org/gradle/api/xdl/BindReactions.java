// Stand-in for the build tool's API, not the real host: reaction bindings.
package org.gradle.api.xdl;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindReactions { BindReaction[] value(); }
