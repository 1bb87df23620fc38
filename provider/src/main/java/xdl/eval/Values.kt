package xdl.eval

import xdl.text.SourceMap
import xdl.text.locationPrefix

class EvalError(val loc: Int, val documentName: String, val message: String, val endLoc: Int? = null)

/** One `path:line:column: message` line per error, each resolved through its document's source map. */
fun describeErrors(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): String =
    errors.joinToString("\n") { "${locationPrefix(it.documentName, sourceMaps[it.documentName]?.resolve(it.loc))}: ${it.message}" }

class RegistryWarning(val documentName: String, val loc: Int, val message: String)

/** An evaluated record of [type], holding the fields that were given or filled by a default. */
data class EffectiveRecord(val type: QName, val fields: Map<String, EffectiveValue>)

/**
 * An evaluated value: a String, Int, Boolean, List of values, Map of values or [EffectiveRecord], with the simple
 * name of the type, or union branch, that it matched.
 */
data class EffectiveValue(val branch: String, val value: Any)

/** One effective record per document body; [record] is the first. */
class EffectiveDefinition(val records: List<EffectiveRecord>) {
    val record get() = records.first()
}

class Evaluation(val errors: List<EvalError>, val definition: EffectiveDefinition?)

/** The resolved defaults by path (activation name, then field names), with what resolving them found. */
class DefaultsEnvironment(
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
    val values: Map<List<String>, EffectiveValue>,
) {
    companion object {
        val EMPTY = DefaultsEnvironment(emptyList(), emptyList(), emptyMap())
    }
}

fun interface DefaultsRuleResolver {
    fun resolve(environment: DefaultsEnvironment, path: List<String>): EffectiveValue?
}

fun interface PresetResolver {
    fun resolve(type: QName, name: String): EffectiveRecord?
}

val noPresets = PresetResolver { _, _ -> null }
