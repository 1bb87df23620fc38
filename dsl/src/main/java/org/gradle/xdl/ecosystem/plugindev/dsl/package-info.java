/**
 * Type uses in this package default to non-null unless annotated otherwise.
 */
@NullMarked
package org.gradle.xdl.ecosystem.plugindev.dsl;

import org.jspecify.annotations.NullMarked;
