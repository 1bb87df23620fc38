// Stand-in for the build tool's API, not the real host: reaction binding.
package org.gradle.api.xdl;
import java.lang.annotation.*;
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BindReactions.class)
public @interface BindReaction { Class<?> value(); }
