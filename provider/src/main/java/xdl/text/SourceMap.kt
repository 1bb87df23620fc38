package xdl.text

/** A 1-based line and column in a document. */
data class SourceLocation(val line: Int, val column: Int)

/** Resolves character offsets of the document [documentName] to lines and columns. */
class SourceMap(val documentName: String, source: String) {
    private val lineStarts = listOf(0) + source.indices.filter { source[it] == '\n' }.map { it + 1 }

    fun resolve(offset: Int): SourceLocation {
        val line = lineStarts.indexOfLast { it <= offset }.coerceAtLeast(0)
        return SourceLocation(line + 1, offset - lineStarts[line] + 1)
    }
}

/** `path:line:column`, or `path` alone when there is no location. */
fun locationPrefix(path: String, location: SourceLocation?): String =
    if (location == null) path else "$path:${location.line}:${location.column}"
