/*
 * Defaults and presets for a layered build. contributionsFor turns one document into
 * Contributions, each tagged with a layer and an author. resolve first picks presets per layer,
 * then evaluates and picks default values, with a preset resolver backed by those presets. pick
 * chooses per key by ladder position, then by AuthorityOrder, and drops keys whose unranked top
 * authors disagree, recording a warning. The resulting Resolution carries every evaluation error
 * and warning along with the picked values.
 */
package xdl.defaults

import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.RecordValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.QName
import xdl.eval.RecordType
import xdl.eval.RegistryWarning
import xdl.eval.SchemaRegistry
import xdl.eval.ValueEvaluator
import xdl.eval.noPresets

/** A rung of the defaults ladder. */
class Layer(val label: String)

/** Which author outranks which: [ranks] maps an author to the authors it outranks. */
class AuthorityOrder(private val ranks: Map<String, Set<String>>) {
    /**
     * An author missing from ranks outranks nobody, and the relation holds only as the map states
     * it, with no symmetry or chaining added.
     */
    fun outranks(author: String, other: String) = ranks[author]?.contains(other) == true

    companion object {
        /**
         * With NONE, any two differing values on the same rung conflict.
         */
        val NONE = AuthorityOrder(emptyMap())
    }
}

/**
 * A default for [path] (the activation as written, then field names), or, when [preset] is set, the preset of that
 * name whose [value] is a headed record.
 */
class Contribution(
    val document: String,
    val loc: Int,
    val layer: Layer,
    val author: String,
    val path: List<String>,
    val value: Value,
    val preset: String? = null,
)

/** The resolved defaults and the presets of each layer, by layer label. */
class Resolution(
    val environment: DefaultsEnvironment,
    val ruleResolver: DefaultsRuleResolver,
    internal val ladder: List<Layer>,
    internal val presets: Map<String, Map<Pair<QName, String>, EffectiveRecord>>,
)

/** The presets of the layer [label] and of the layers below it on the ladder, the higher layer first. */
fun presetResolver(resolution: Resolution, label: String): PresetResolver {
    /**
     * The ladder is highest first, so dropWhile removes the layers above label. With GradleLayers'
     * ladder, "settings" sees settings then plugin presets but not project presets. A label not on
     * the ladder sees none.
     */
    val visible = resolution.ladder.dropWhile { it.label != label }.mapNotNull { resolution.presets[it.label] }
    /**
     * The first hit wins, so a higher layer's preset shadows a lower one with the same type and
     * name.
     */
    return PresetResolver { type, name -> visible.firstNotNullOfOrNull { it[type to name] } }
}

object DefaultsComposer {
    val ruleResolver = DefaultsRuleResolver { environment, path -> environment.values[path] }

    /** The defaults and presets that [file] declares, in its `Defaults` and `Presets` properties or a `defaults` body. */
    fun contributionsFor(document: String, file: XdlFile, registry: SchemaRegistry, layer: Layer, author: String): List<Contribution> {
        val result = ArrayList<Contribution>()
        // A headless record only nests, so its name is appended to the path. A headed record or
        // any other value ends a path. For example, declarativePlugins { dependencies { api =
        // [...] } } yields path [declarativePlugins, dependencies, api].
        fun flatten(path: List<String>, property: Property) {
            val value = property.value
            if (value is RecordValue && value.head == null) value.properties.forEach { flatten(path + property.name.name, it) }
            else result += Contribution(document, property.loc, layer, author, path + property.name.name, value)
        }
        for (body in file.bodies) {
            // In a defaults body, the first path element is the activation as written, later
            // checked by resolve.
            if (body.name?.text == Evaluator.DEFAULTS_BODY) {
                body.properties.forEach { flatten(emptyList(), it) }
                continue
            }
            // Unnamed bodies and bodies naming no known activation are skipped. Within a known
            // one, only fields typed DEFAULTS are flattened, and only when their value is a
            // record.
            val type = body.name?.let { registry.activation(it.text) }?.type ?: continue
            for (property in body.properties) {
                if (type.fields[property.name.name]?.type === SchemaRegistry.DEFAULTS) {
                    (property.value as? RecordValue)?.properties?.forEach { flatten(emptyList(), it) }
                }
            }
            (registry.presetRuleProperty(body)?.value as? MapValue)?.entries?.forEach {
                // Each map entry becomes a preset named by its key, with an empty path, located at
                // the key.
                result += Contribution(document, it.key.loc, layer, author, emptyList(), it.value, it.key.name)
            }
        }
        return result
    }

    private class Candidate<T>(val contribution: Contribution, val value: T)

    /** Per key the highest layer wins, then the author no other outranks; differing unranked authors conflict. */
    private fun <K, T> pick(
        candidates: List<Pair<K, Candidate<T>>>,
        ladder: List<Layer>,
        authority: AuthorityOrder,
        warnings: MutableList<RegistryWarning>,
        describe: (K) -> String,
    ): Map<K, T> {
        val picked = LinkedHashMap<K, T>()
        /**
         * groupBy keeps keys in first-appearance order, and the LinkedHashMap returns them in that
         * order.
         */
        for ((key, all) in candidates.groupBy({ it.first }, { it.second })) {
            val top = ladder.first { layer -> all.any { it.contribution.layer === layer } }
            val rung = all.filter { it.contribution.layer === top }
            // Candidates outranked by another on the same rung drop out. For C, D and E with D
            // outranking C, C drops and D and E remain.
            val winners = rung.filter { c -> rung.none { authority.outranks(it.contribution.author, c.contribution.author) } }
            // Values are compared with equals, so unranked authors setting equal values agree
            // without a warning.
            val conflicting = winners.firstOrNull { it.value != winners.first().value }
            if (conflicting == null) {
                picked[key] = winners.first().value
            } else {
                val first = winners.first().contribution
                // The key stays absent from picked, and lower rungs are not consulted for it
                // either, so no default applies.
                warnings += RegistryWarning(
                    first.document, first.loc,
                    "conflicting defaults for '${describe(key)}': ${first.author} and ${conflicting.contribution.author} " +
                        "set different values and neither outranks the other, so no default applies",
                )
            }
        }
        return picked
    }

    fun resolve(contributions: List<Contribution>, ladder: List<Layer>, authority: AuthorityOrder, registry: SchemaRegistry): Resolution {
        val errors = ArrayList<EvalError>()
        val warnings = ArrayList<RegistryWarning>()
        // A preset must be a headed record whose head names a RecordType. It is evaluated with
        // noPresets, so one preset cannot use another.
        val presetCandidates = contributions.filter { it.preset != null }.mapNotNull { contribution ->
            val head = (contribution.value as? RecordValue)?.head
            val type = head?.let { registry.typeByHead(it) } as? RecordType
            if (type == null) {
                errors += EvalError(contribution.value.loc, contribution.document, "preset '${contribution.preset}' must be a record of a known type", contribution.value.endLoc)
                return@mapNotNull null
            }
            val context = ValueEvaluator(registry, contribution.document, noPresets)
            val record = context.record(type, (contribution.value as RecordValue).properties, listOf(type.name.toString()), contribution.value.loc)
            errors += context.errors
            (type.name to contribution.preset!!) to Candidate(contribution, record)
        }
        // Each layer is picked on its own, keeping that layer's winners so presetResolver can
        // stack layers later.
        val presets = ladder.associate { layer ->
            layer.label to pick(presetCandidates.filter { it.second.contribution.layer === layer }, ladder, authority, warnings) { "${it.first}.${it.second}" }
        }
        // Holds only presets, with an empty environment, so default values can use presets while
        // being evaluated.
        val partial = Resolution(DefaultsEnvironment.EMPTY, ruleResolver, ladder, presets)

        val defaultCandidates = contributions.filter { it.preset == null }.mapNotNull { contribution ->
            val activation = registry.activation(contribution.path.first())
            if (activation == null) {
                errors += EvalError(contribution.loc, contribution.document, "defaults for unknown activation '${contribution.path.first()}'")
                return@mapNotNull null
            }
            var type: RecordType? = activation.type
            // Intermediate path names are walked through record-typed fields. A missing or
            // non-record field makes type null.
            for (name in contribution.path.drop(1).dropLast(1)) type = type?.fields?.get(name)?.type as? RecordType
            // A one-element path names only the activation, with no field, so it is rejected like
            // an unknown path.
            val field = type?.fields?.get(contribution.path.last())?.takeIf { contribution.path.size > 1 }
            if (field == null) {
                errors += EvalError(contribution.loc, contribution.document, "defaults for unknown path '${contribution.path.joinToString(".")}'")
                return@mapNotNull null
            }
            // The key starts with activation.name, not the text as written. In the tests,
            // declarativePlugins is reported as a package-qualified key.
            val path = listOf(activation.name) + contribution.path.drop(1)
            // A default sees presets of its own layer and the layers below it.
            val context = ValueEvaluator(registry, contribution.document, presetResolver(partial, contribution.layer.label))
            val value = context.value(field.type, contribution.value, path)
            errors += context.errors
            // A value that failed to evaluate is dropped, but its errors are already collected.
            value?.let { path to Candidate(contribution, it) }
        }
        val values = pick(defaultCandidates, ladder, authority, warnings) { it.joinToString(".") }
        return Resolution(DefaultsEnvironment(errors, warnings, values), ruleResolver, ladder, presets)
    }
}
