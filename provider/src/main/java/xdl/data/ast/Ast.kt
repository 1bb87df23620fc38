/*
 * Node classes that Parser builds for an XDL document. Each Value carries its start offset and an
 * end offset one past its last character. Documents hold bodies, bodies hold properties, and
 * properties hold values that nest through lists, maps and records.
 */
package xdl.data.ast

/** The syntax tree of an XDL document; every `loc` and `endLoc` is a character offset. */
class Identifier(val name: String, val loc: Int)

class QualifiedName(val parts: List<Identifier>) {
    /**
     * Reads the first part, so a QualifiedName needs at least one part, which Parser.qualifiedName
     * always gives.
     */
    val loc get() = parts.first().loc
    val text get() = parts.joinToString(".") { it.name }
}

class XdlFile(val bodies: List<Body>, val loc: Int)

class Body(val name: QualifiedName?, val properties: List<Property>, val loc: Int) {
    /**
     * The last part of the name, or null for an unnamed body.
     */
    val simpleName: Identifier? get() = name?.parts?.last()
}

class Property(val name: Identifier, val value: Value, val loc: Int)

sealed class Value(val loc: Int, val endLoc: Int)
class StringValue(val value: String, loc: Int, endLoc: Int) : Value(loc, endLoc)
class IntValue(val value: Int, loc: Int, endLoc: Int) : Value(loc, endLoc)
class BoolValue(val value: Boolean, loc: Int, endLoc: Int) : Value(loc, endLoc)
class SymbolValue(val name: QualifiedName, loc: Int, endLoc: Int) : Value(loc, endLoc)
class ListValue(val items: List<Value>, loc: Int, endLoc: Int) : Value(loc, endLoc)
class MapEntry(val key: Identifier, val value: Value)
class MapValue(val entries: List<MapEntry>, loc: Int, endLoc: Int) : Value(loc, endLoc)
class RecordValue(val head: QualifiedName?, val properties: List<Property>, loc: Int, endLoc: Int) : Value(loc, endLoc)
