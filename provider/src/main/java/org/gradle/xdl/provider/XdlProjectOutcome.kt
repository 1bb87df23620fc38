package org.gradle.xdl.provider

import xdl.data.ParseResult
import xdl.eval.EffectiveDefinition
import xdl.eval.EvalError
import xdl.text.SourceLocation
import xdl.text.SourceMap

/** A project document's name with the outcome of evaluating it. */
class XdlProjectConfiguration(val documentName: String, val outcome: XdlProjectOutcome)

sealed class XdlProjectOutcome {
    class ParseFailed(val invalid: ParseResult.Invalid) : XdlProjectOutcome()
    class ProjectLocalPlugins(val location: SourceLocation, val message: String) : XdlProjectOutcome()
    class EvaluationFailed(val sourceMap: SourceMap, val errors: List<EvalError>) : XdlProjectOutcome()
    class Failed(val failure: Throwable) : XdlProjectOutcome()
    class Evaluated(val definition: EffectiveDefinition?) : XdlProjectOutcome()
}

/** A value that may be set once; setting it again fails with [message]. */
class FrozenOnce<T : Any>(private val message: String) {
    @Volatile
    var value: T? = null
        private set

    @Synchronized
    fun freeze(value: T) {
        check(this.value == null) { message }
        this.value = value
    }
}

object DeclarativePlugins {
    /** A settings plugin class is declarative when it carries plugin defaults or reaction bindings. */
    fun isDeclarative(type: Class<*>): Boolean =
        type.isAnnotationPresent(org.gradle.api.xdl.PluginDefaults::class.java) ||
            type.getAnnotationsByType(org.gradle.api.xdl.BindReaction::class.java).isNotEmpty()
}
