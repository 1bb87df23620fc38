/*
 * Hand-written recursive-descent parser for XDL text. Parser.parse runs a Reader over the source,
 * converting the first SyntaxFailure into an Invalid result holding one error. Reader advances a
 * single cursor i, and peek skips whitespace and comments before most tokens. A document is a
 * sequence of bodies, each an optional qualified name followed by a brace block of properties.
 */
package xdl.data

import xdl.data.ast.BoolValue
import xdl.data.ast.Body
import xdl.data.ast.Identifier
import xdl.data.ast.IntValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapEntry
import xdl.data.ast.MapValue
import xdl.data.ast.Property
import xdl.data.ast.QualifiedName
import xdl.data.ast.RecordValue
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.XdlFile
import xdl.text.SourceMap

/**
 * loc is a character offset into the source; SourceMap pairs it with the document name.
 */
class ParseError(val loc: Int, val message: String)

sealed class ParseResult(val sourceMap: SourceMap) {
    class Valid(val file: XdlFile, sourceMap: SourceMap) : ParseResult(sourceMap)
    class Invalid(val errors: List<ParseError>, sourceMap: SourceMap) : ParseResult(sourceMap)
}

/** Parses XDL text; the first syntax error ends the parse. */
object Parser {
    fun parse(name: String, source: String): ParseResult {
        val sourceMap = SourceMap(name, source)
        return try {
            ParseResult.Valid(Reader(source).file(), sourceMap)
        } catch (failure: SyntaxFailure) {
            ParseResult.Invalid(listOf(ParseError(failure.loc, failure.message!!)), sourceMap)
        }
    }
}

private class SyntaxFailure(val loc: Int, message: String) : Exception(message)

private class Reader(private val s: String) {
    private var i = 0

    /**
     * Returning Nothing lets fail stand in expressions, such as after an elvis operator.
     */
    private fun fail(message: String, at: Int = i): Nothing = throw SyntaxFailure(at, message)

    private fun found() = if (i >= s.length) "end of input" else "'${s[i]}'"

    /**
     * Line comments end before the newline, and block comments end after the closing marker. An
     * unterminated block comment is reported at its opening offset because i has not moved yet.
     */
    private fun peek(): Char? {
        while (i < s.length) {
            when {
                s[i].isWhitespace() -> i++
                s.startsWith("//", i) -> i = s.indexOf('\n', i).let { if (it < 0) s.length else it }
                s.startsWith("/*", i) -> i = s.indexOf("*/", i + 2).let { if (it < 0) fail("unterminated comment") else it + 2 }
                else -> break
            }
        }
        return s.getOrNull(i)
    }

    private fun at(c: Char) = peek() == c

    /**
     * Since at went through peek, the cursor is already past whitespace, and a match consumes
     * exactly one character.
     */
    private fun eat(c: Char) = at(c).also { if (it) i++ }

    private fun expect(c: Char) {
        if (!eat(c)) fail("expected '$c' but found ${found()}")
    }

    private fun atIdentifier() = peek()?.let { it.isLetter() || it == '_' } == true

    private fun identifier(): Identifier {
        if (!atIdentifier()) fail("expected a name but found ${found()}")
        val start = i
        // The name is scanned directly on s without peek, so whitespace or a comment ends it.
        // Digits may follow the first character but cannot start a name.
        while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
        return Identifier(s.substring(start, i), start)
    }

    private fun qualifiedName(): QualifiedName {
        val parts = mutableListOf(identifier())
        // Because eat and identifier both peek, whitespace around the dots is accepted: "a . b"
        // reads as a.b.
        while (eat('.')) parts += identifier()
        return QualifiedName(parts)
    }

    fun file(): XdlFile {
        val bodies = mutableListOf<Body>()
        while (peek() != null) {
            val start = i
            // A body that starts with '{' has no name.
            val name = if (at('{')) null else qualifiedName()
            bodies += Body(name, block(), start)
        }
        return XdlFile(bodies, 0)
    }

    private fun block(): List<Property> {
        expect('{')
        val properties = mutableListOf<Property>()
        while (!eat('}')) {
            // The end check sits inside the loop so an unclosed block fails here. For
            // "declarativePlugins {" the failure offset is 20, shown as column 21.
            if (peek() == null) fail("expected '}' but found end of input")
            properties += property()
        }
        return properties
    }

    private fun property(): Property {
        val name = identifier()
        val value = when {
            // The accepted forms are name = value, name { ... } and name [ ... ]. A name followed
            // directly by another name must be a headed record, as in api Head { ... }.
            eat('=') || at('{') || at('[') -> value()
            atIdentifier() -> value().also { if (it !is RecordValue) fail("expected '{' after '${name.name}'s record head") }
            else -> fail("expected '=', '{' or '[' after '${name.name}' but found ${found()}")
        }
        return Property(name, value, name.loc)
    }

    private fun value(): Value {
        val c = peek()
        val start = i
        return when {
            c == '"' -> string()
            c == '[' -> listOrMap()
            c == '{' -> RecordValue(null, block(), start, i)
            // A number is an optional leading '-' and digits. A lone "-", or a value beyond Int
            // range such as 3000000000, gives null from toIntOrNull and fails at the number's
            // start.
            c != null && (c.isDigit() || c == '-') -> {
                i++
                while (i < s.length && s[i].isDigit()) i++
                IntValue(s.substring(start, i).toIntOrNull() ?: fail("invalid number", start), start, i)
            }
            atIdentifier() -> {
                val name = qualifiedName()
                when {
                    at('{') -> RecordValue(name, block(), start, i)
                    // Only a whole one-part name true or false becomes a boolean; true.x stays a
                    // symbol.
                    name.text == "true" || name.text == "false" -> BoolValue(name.text == "true", start, i)
                    else -> SymbolValue(name, start, i)
                }
            }
            else -> fail("expected a value but found ${found()}")
        }
    }

    private fun listOrMap(): Value {
        val start = i
        expect('[')
        val mark = i
        // Lookahead decides map versus list from the first entry: an identifier followed by ':'
        // means a map. The cursor is then restored. "[]" is an empty list, and every later entry
        // must follow the form the first one chose.
        val isMap = atIdentifier() && run { identifier(); at(':') }
        i = mark
        val items = mutableListOf<Value>()
        val entries = mutableListOf<MapEntry>()
        while (!eat(']')) {
            if (isMap) {
                val key = identifier()
                expect(':')
                entries += MapEntry(key, value())
            } else {
                items += value()
            }
            // A trailing comma is allowed, as in [1, 2,], but [1 2] fails at the 2.
            if (!eat(',') && !at(']')) fail("expected ',' or ']' but found ${found()}")
        }
        return if (isMap) MapValue(entries, start, i) else ListValue(items, start, i)
    }

    /**
     * The string body is read without peek, so whitespace and comment markers inside quotes are
     * kept literally. endLoc is one past the closing quote.
     */
    private fun string(): StringValue {
        val start = i++
        val text = StringBuilder()
        while (true) {
            when (val c = s.getOrNull(i++)) {
                // Both end of input and a raw newline are reported at the opening quote. A bad
                // escape is reported at its backslash, i - 2.
                null, '\n' -> fail("unterminated string", start)
                '"' -> return StringValue(text.toString(), start, i)
                '\\' -> text.append(
                    when (val escaped = s.getOrNull(i++)) {
                        'n' -> '\n'
                        't' -> '\t'
                        '"', '\\' -> escaped
                        else -> fail("invalid escape", i - 2)
                    }
                )
                else -> text.append(c)
            }
        }
    }
}
