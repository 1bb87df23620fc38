/**
 * Types in this package are non-null unless explicitly marked nullable.
 */
@NullMarked
package org.gradle.xdl.ecosystem.plugindev;

import org.jspecify.annotations.NullMarked;
