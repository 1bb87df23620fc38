/*
 * Checks each document body against the schema registry and turns it into effective records.
 * Evaluator picks the bodies and hands them to one ValueEvaluator, which walks every property
 * through record, value and union. Errors collect in one shared list instead of stopping the walk.
 * Fields that were left out are filled from the defaults environment, then from the schema
 * default, then by building a nested record from its own defaults. Speculative attempts, such as
 * union branches and schema defaults, run under trial, which takes their errors back out of the
 * shared list.
 */
package xdl.eval

import xdl.data.ast.Body
import xdl.data.ast.BoolValue
import xdl.data.ast.IntValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.RecordValue
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.text.SourceMap

/** Evaluates documents against a [SchemaRegistry]; a top-level `defaults` body is left to the defaults composer. */
object Evaluator {
    fun evaluate(
        registry: SchemaRegistry,
        file: XdlFile,
        sourceMap: SourceMap,
        defaults: DefaultsEnvironment,
        ruleResolver: DefaultsRuleResolver,
        presets: PresetResolver,
    ): Evaluation {
        val context = ValueEvaluator(registry, sourceMap.documentName, presets, defaults, ruleResolver)
        // Bodies named defaults are skipped. An unnamed body is kept so that body() reports it.
        // Bodies that fail to resolve drop out through mapNotNull, while their errors stay in the
        // context.
        val records = file.bodies.filter { it.name?.text != DEFAULTS_BODY }.mapNotNull { context.body(it, null) }
        return context.result(records)
    }

    /** Evaluates only the properties [names] of the document's single body. */
    fun evaluateSelectingNested(registry: SchemaRegistry, file: XdlFile, sourceMap: SourceMap, names: Set<String>): Evaluation {
        val context = ValueEvaluator(registry, sourceMap.documentName, noPresets)
        val body = file.bodies.singleOrNull()
        // With zero or several bodies, this error makes result return a null definition. The names
        // filter only the body's own properties, because nested records are built with only set to
        // null.
        if (body == null) context.error(file.loc, "expected a single body")
        return context.result(listOfNotNull(body?.let { context.body(it, names) }))
    }

    const val DEFAULTS_BODY = "defaults"
}

internal class ValueEvaluator(
    private val registry: SchemaRegistry,
    private val document: String,
    private val presets: PresetResolver,
    private val defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
    private val rules: DefaultsRuleResolver = DefaultsRuleResolver { _, _ -> null },
) {
    val errors = ArrayList<EvalError>()

    // Any recorded error discards every record, even records whose fields all evaluated.
    fun result(records: List<EffectiveRecord>) = Evaluation(errors, if (errors.isEmpty()) EffectiveDefinition(records) else null)

    fun error(loc: Int, message: String, endLoc: Int? = null) {
        errors += EvalError(loc, document, message, endLoc)
    }

    fun body(body: Body, only: Set<String>?): EffectiveRecord? {
        val name = body.name ?: return null.also { error(body.loc, "a document body needs a name") }
        val activation = registry.activation(name.text) ?: return null.also { error(name.loc, "unknown body name '${name.text}'") }
        // The path starts at the activation's qualified name, e.g. ["t.project"], and grows by one
        // field name per nesting level. Defaults are looked up by this path.
        return record(activation.type, body.properties, listOf(activation.name), body.loc, only)
    }

    /** Runs [block], then takes back the errors it added and returns them beside its result. */
    private fun <T> trial(block: () -> T): Pair<T, List<EvalError>> {
        val mark = errors.size
        val result = block()
        // subList is a live view of the tail of errors, so clearing it removes exactly the errors
        // the block added. toList copies them before the clear.
        val added = errors.subList(mark, errors.size)
        return (result to added.toList()).also { added.clear() }
    }

    fun record(type: RecordType, properties: List<Property>, path: List<String>, loc: Int, only: Set<String>? = null): EffectiveRecord {
        // LinkedHashMap keeps given properties in document order, then filled fields in schema
        // order. A repeated property overwrites the earlier value.
        val fields = LinkedHashMap<String, EffectiveValue>()
        for (property in properties) {
            val name = property.name.name
            if (only != null && name !in only) continue
            val field = type.fields[name]
            if (field == null) error(property.name.loc, "unknown property '$name' for ${type.name.simpleName}")
            else value(field.type, property.value, path + name)?.let { fields[name] = it }
        }
        for ((name, field) in type.fields) {
            // A field named by any property counts as given even if its value failed. It then gets
            // no default and no missing-required error on top of its type error.
            if ((only != null && name !in only) || properties.any { it.name.name == name }) continue
            // Precedence is the defaults environment by path, then the schema default, then a
            // nested record built from an empty body. The schema default's errors are dropped, so
            // a schema default of the wrong type just yields nothing.
            val filled = rules.resolve(defaults, path + name)
                ?: field.default?.let { trial { value(field.type, it, path + name) }.first }
                ?: (field.type as? RecordType)?.let { nested ->
                    // A record left out is made when defaults fill any of its fields.
                    val (made, madeErrors) = trial { record(nested, emptyList(), path + name, loc) }
                    // An empty nested record yields nothing and its errors are dropped. For
                    // example, lib, whose id has no default, is simply left out.
                    if (made.fields.isEmpty()) null else EffectiveValue(nested.name.simpleName, made).also { errors += madeErrors }
                }
            // Missing required fields are reported at the enclosing record's loc, after all
            // property errors, because this loop runs second.
            if (filled != null) fields[name] = filled
            else if (field.required) error(loc, "missing required field '$name' of ${type.name.simpleName}")
        }
        return EffectiveRecord(type.name, fields)
    }

    // Returns null on a mismatch, with an error recorded. Failing list items and map entries are
    // dropped one by one, so a container still evaluates around bad items, and each item keeps the
    // container's path.
    fun value(type: XdlType, value: Value, path: List<String>): EffectiveValue? {
        val simple = type.name.simpleName
        return when (type) {
            // Built-ins match by identity against the registry's singletons. A wrong literal makes
            // let yield null, which reaches the shared 'expected X but found Y' error at the end.
            SchemaRegistry.STRING -> (value as? StringValue)?.let { EffectiveValue(simple, it.value) }
            SchemaRegistry.INT -> (value as? IntValue)?.let { EffectiveValue(simple, it.value) }
            SchemaRegistry.BOOLEAN -> (value as? BoolValue)?.let { EffectiveValue(simple, it.value) }
            // Defaults and presets are read by the defaults composer, not evaluated here.
            SchemaRegistry.PRESETS, SchemaRegistry.DEFAULTS -> return null
            is EnumType -> (value as? SymbolValue)?.let {
                // An unknown symbol returns directly with its own error, so the generic mismatch
                // error is skipped.
                if (it.name.text in type.symbols) EffectiveValue(simple, it.name.text)
                else return null.also { _ -> error(value.loc, "unknown symbol '${it.name.text}' for $simple, expected one of ${type.symbols}", value.endLoc) }
            }
            is ListType -> (value as? ListValue)?.let { list -> EffectiveValue(simple, list.items.mapNotNull { value(type.of, it, path) }) }
            is MapType -> (value as? MapValue)?.let { map ->
                EffectiveValue(simple, map.entries.mapNotNull { e -> value(type.of, e.value, path)?.let { e.key.name to it } }.toMap())
            }
            is UnionType -> return union(type, value, path)
            is RecordType -> when {
                // A record literal matches when it has no head, or when its head is the type's
                // simple or qualified name. A different head falls through to the generic error.
                value is RecordValue && (value.head == null || names(type, value.head.text)) ->
                    EffectiveValue(simple, record(type, value.properties, path, value.loc))
                // A bare symbol where a record is expected names a preset of that type, e.g. lib =
                // base.
                value is SymbolValue -> return presets.resolve(type.name, value.name.text)?.let { EffectiveValue(simple, it) }
                    ?: null.also { error(value.loc, "unknown preset '${value.name.text}' for $simple", value.endLoc) }
                else -> null
            }
            else -> null
        } ?: null.also { error(value.loc, "expected $simple but found ${describe(value)}", value.endLoc) }
    }

    private fun names(type: XdlType, head: String) = head == type.name.simpleName || head == type.name.toString()

    private fun union(type: UnionType, value: Value, path: List<String>): EffectiveValue? {
        // A headed record picks its branch by name and keeps that branch's own errors. If no
        // record branch has that name, control reaches the no-match error.
        if (value is RecordValue && value.head != null) {
            type.of.firstOrNull { it is RecordType && names(it, value.head.text) }
                ?.let { branch -> return value(branch, value, path) }
        } else {
            // Otherwise branches are tried in declaration order. For example, 3 against [String,
            // Lib] fails both, and only the single no-match error remains, because trial discards
            // each attempt's errors.
            for (branch in type.of) {
                val (result, branchErrors) = trial { value(branch, value, path) }
                // A result that came with errors, such as a record missing a required field, does
                // not win.
                if (result != null && branchErrors.isEmpty()) return EffectiveValue(branch.name.simpleName, result.value)
            }
        }
        error(value.loc, "no matching union branch for ${describe(value)}, expected one of ${type.of.map { it.name.simpleName }}", value.endLoc)
        return null
    }

    private fun describe(value: Value): String = when (value) {
        is StringValue -> "a string"
        is IntValue -> "an int"
        is BoolValue -> "a boolean"
        is SymbolValue -> "symbol '${value.name.text}'"
        is ListValue -> "a list"
        is MapValue -> "a map"
        is RecordValue -> value.head?.let { "a ${it.text} record" } ?: "a record"
    }
}
