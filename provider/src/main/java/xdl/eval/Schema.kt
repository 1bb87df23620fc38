/*
 * Builds the type registry from schema documents and answers lookups of activations and types.
 * assemble gives each named body a TypeBuilder that turns property values into types. Record,
 * union and enum declarations are registered at once, while other declarations and all activations
 * are queued until the declared names are in the map. Record fields and union branches are lazy,
 * so types can refer to each other in any order or recursively. A final walk forces every lazy
 * part so unknown names are reported during assembly, with errors returned beside the registry.
 */
package xdl.eval

import xdl.data.ast.Body
import xdl.data.ast.BoolValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.QualifiedName
import xdl.data.ast.RecordValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile

data class QName(val parts: List<String>) {
    /**
     * Splits on every dot: "t.project" gives parts [t, project] and simple name project.
     */
    constructor(text: String) : this(text.split('.'))

    val simpleName get() = parts.last()

    override fun toString() = parts.joinToString(".")
}

/** A type of the schema: a built-in, or a record, union, enum, list or map declared by a schema document. */
sealed class XdlType(val name: QName)
class BuiltinType(name: String) : XdlType(QName(name))
class ListType(val of: XdlType) : XdlType(QName("List"))
class MapType(val of: XdlType) : XdlType(QName("Map"))
class EnumType(name: QName, val symbols: List<String>) : XdlType(name)
/**
 * Branches are computed on first use of of, so they may name types declared later.
 */
class UnionType(name: QName, of: () -> List<XdlType>) : XdlType(name) {
    val of by lazy(of)
}
class RecordType(name: QName, fields: () -> Map<String, Field>) : XdlType(name) {
    val fields by lazy(fields)
}

/** A record field: its type, its schema default (a value in the schema document) and whether it must be given. */
class Field(val type: XdlType, val default: Value?, val required: Boolean)

class Activation(val name: String, val type: RecordType)

/** A schema document's name with its parsed text. */
class SchemaDocument(val name: String, val file: XdlFile)

/**
 * Lookups try the exact qualified name first, then a simple name held by exactly one entry. An
 * ambiguous simple name yields null.
 */
class SchemaRegistry(val types: Map<QName, XdlType>, private val activations: List<Activation>) {
    /** The activation a body name selects: by its qualified form, or by its simple form when that is unique. */
    fun activation(bodyName: String): Activation? =
        activations.firstOrNull { it.name == bodyName }
            ?: activations.filter { it.name.substringAfterLast('.') == bodyName }.singleOrNull()

    /** The type a record head names, qualified or by a unique simple name. */
    fun typeByHead(head: QualifiedName): XdlType? =
        types[QName(head.text)] ?: types.values.filter { it.name.simpleName == head.text }.singleOrNull()

    /** The body's property whose field type is `Presets`. */
    fun presetRuleProperty(body: Body): Property? {
        // An unnamed body, or a name with no activation, yields null.
        val type = body.name?.let { activation(it.text) }?.type ?: return null
        // The field type is compared by identity with the PRESETS singleton, and only the first
        // such property is returned.
        return body.properties.firstOrNull { type.fields[it.name.name]?.type === PRESETS }
    }

    companion object {
        val STRING = BuiltinType("String")
        val INT = BuiltinType("Int")
        val BOOLEAN = BuiltinType("Boolean")
        val PRESETS = BuiltinType("Presets")
        val DEFAULTS = BuiltinType("Defaults")
        private val BUILTINS = listOf(STRING, INT, BOOLEAN, PRESETS, DEFAULTS).associateBy { it.name.simpleName }
        /**
         * These names set Field.default and Field.required and are kept out of a declaration's
         * arguments, so a record cannot declare fields with these names.
         */
        private val MODIFIERS = setOf("default", "required")
        /**
         * These heads are registered immediately: their parts are lazy or, for Enum, only symbols.
         */
        private val DECLARED = setOf("Record", "Union", "Enum")

        /** Builds the registry from schema documents: one body per package, declaring types and `activations`. */
        fun assemble(documents: List<SchemaDocument>): Pair<SchemaRegistry, List<EvalError>> {
            val errors = ArrayList<EvalError>()
            val types = LinkedHashMap<QName, XdlType>()
            val activations = ArrayList<Activation>()
            // Queued work: declarations with other heads or bare names, and activation lookups.
            // Both need the declared names already registered.
            val pending = ArrayList<() -> Unit>()
            for (document in documents) {
                for (body in document.file.bodies) {
                    val pkg = body.name?.text
                    if (pkg == null) {
                        errors += EvalError(body.loc, document.name, "a schema body must be named by its package")
                        continue
                    }
                    // One builder per body, so unqualified references resolve in this body's
                    // package.
                    val builder = TypeBuilder(pkg, document.name, types, errors)
                    for (property in body.properties) {
                        if (property.name.name == "activations") {
                            val entries = (property.value as? MapValue)?.entries
                            // A non-map value is reported, and none of its activations are queued.
                            if (entries == null) errors += EvalError(property.value.loc, document.name, "activations must be a map of name: Type")
                            entries?.forEach { entry ->
                                pending += {
                                    when (val type = builder.type(entry.value, QName("$pkg.${entry.key.name}"))) {
                                        is RecordType -> activations += Activation("$pkg.${entry.key.name}", type)
                                        else -> errors += EvalError(entry.value.loc, document.name, "activation '${entry.key.name}' must be a Record type")
                                    }
                                }
                            }
                            continue
                        }
                        val name = QName("$pkg.${property.name.name}")
                        // A repeated name is reported and the later declaration is ignored.
                        if (name in types) {
                            errors += EvalError(property.loc, document.name, "duplicate type '$name'")
                            continue
                        }
                        val value = property.value
                        // Records, unions and enums resolve their parts lazily; other declarations wait for all names.
                        if (value is RecordValue && value.head?.text in DECLARED) types[name] = builder.type(value, name)
                        else pending += { types[name] = builder.type(value, name) }
                    }
                }
            }
            // Runs the queue in build order, before forcing. This is why activation errors come
            // before unknown-type errors found in record fields.
            pending.forEach { it() }
            // Resolves every lazily declared part, so unknown type names are found now.
            val seen = HashSet<XdlType>()
            fun force(type: XdlType) {
                // seen stops the walk on recursive types, e.g. a record with a field of its own
                // type.
                if (!seen.add(type)) return
                when (type) {
                    is RecordType -> type.fields.values.forEach { force(it.type) }
                    is UnionType -> type.of.forEach(::force)
                    is ListType -> force(type.of)
                    is MapType -> force(type.of)
                    else -> Unit
                }
            }
            // Walks a copy of the registered types. Forcing a lazy part calls field, whose
            // unknown-type errors are added to errors here.
            types.values.toList().forEach(::force)
            return SchemaRegistry(types, activations) to errors
        }
    }

    private class TypeBuilder(
        val pkg: String,
        val document: String,
        val types: MutableMap<QName, XdlType>,
        val errors: MutableList<EvalError>,
    ) {
        fun type(value: Value, name: QName): XdlType = field(value, name).type

        fun reference(head: QualifiedName): XdlType {
            BUILTINS[head.text]?.let { return it }
            // Built-in names are checked before package types. A dotted head is taken as fully
            // qualified, and a single name is looked up in this body's package.
            val qualified = if (head.parts.size > 1) QName(head.text) else QName("$pkg.${head.text}")
            // An unknown name is reported and yields String, so the surrounding type can still be
            // built.
            return types[qualified] ?: BUILTINS.getValue("String").also {
                errors += EvalError(head.loc, document, "unknown type '${head.text}'")
            }
        }

        fun field(value: Value, name: QName): Field {
            // A bare name, e.g. Dep, is a reference with no default that is not required.
            if (value is SymbolValue) return Field(reference(value.name), null, false)
            if (value !is RecordValue || value.head == null) {
                errors += EvalError(value.loc, document, "a type is a type name or Head { ... }")
                return Field(STRING, null, false)
            }
            // For Record these arguments become fields; for the other heads only of is read.
            val args = value.properties.filter { it.name.name !in MODIFIERS }.associateBy { it.name.name }
            val default = value.properties.firstOrNull { it.name.name == "default" }?.value
            // Only a literal true makes the field required.
            val required = (value.properties.firstOrNull { it.name.name == "required" }?.value as? BoolValue)?.value == true
            val of = args["of"]?.value
            // Other heads fall to reference, e.g. name = String { required = true } gives the
            // String built-in with required set. List and Map build their element type
            // immediately; inside a record's lazy fields that happens at force time.
            val type = when (value.head.text) {
                "Record" -> RecordType(name) { args.mapValues { (fieldName, it) -> field(it.value, QName("$name.$fieldName")) } }
                "List" -> ListType(of?.let { type(it, name) } ?: missingOf(value))
                "Map" -> MapType(of?.let { type(it, name) } ?: missingOf(value))
                "Union" -> UnionType(name) { (of as? ListValue)?.items?.map { type(it, name) } ?: listOf(missingOf(value)) }
                "Enum" -> EnumType(name, (of as? ListValue)?.items?.mapNotNull { (it as? SymbolValue)?.name?.text } ?: emptyList())
                else -> reference(value.head)
            }
            return Field(type, default, required)
        }

        private fun missingOf(value: Value): XdlType {
            errors += EvalError(value.loc, document, "missing 'of'")
            return STRING
        }
    }
}
