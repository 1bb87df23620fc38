/**
 * Types in this package are non-null by default under JSpecify unless annotated otherwise.
 */
@NullMarked
package org.gradle.xdl.ecosystem.common.dsl;

import org.jspecify.annotations.NullMarked;
