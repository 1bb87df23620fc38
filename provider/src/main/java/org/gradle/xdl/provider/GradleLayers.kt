package org.gradle.xdl.provider

import xdl.defaults.AuthorityOrder
import xdl.defaults.Layer

/** The defaults ladder of a Gradle build and the authors on it. */
object GradleLayers {
    val PROJECT = Layer("project")
    val SETTINGS = Layer("settings")
    val PLUGIN = Layer("plugin")

    /** Highest first. */
    val LADDER = listOf(PROJECT, SETTINGS, PLUGIN)

    fun soleAuthor(layer: Layer) = layer.label

    fun pluginAuthor(pluginId: String) = "plugin '$pluginId'"

    /** The plugins each plugin of [graph] depends on, directly or not. */
    private fun reachable(graph: Map<String, Set<String>>, from: String): Set<String> {
        val seen = LinkedHashSet<String>()
        val pending = ArrayDeque(graph[from].orEmpty())
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (seen.add(next)) pending += graph[next].orEmpty()
        }
        return seen
    }

    /** A dependency cycle among the plugins, as the ids along it with the first repeated at the end, or null. */
    fun pluginCycle(graph: Map<String, Set<String>>): List<String>? {
        val start = graph.keys.firstOrNull { it in reachable(graph, it) } ?: return null
        val path = mutableListOf(start)
        while (true) {
            val next = graph[path.last()].orEmpty().first { start == it || start in reachable(graph, it) }
            path += next
            if (next == start) return path
        }
    }

    /** A plugin outranks every plugin it depends on, directly or not, unless that one also depends on it. */
    fun pluginAuthority(graph: Map<String, Set<String>>): AuthorityOrder =
        AuthorityOrder(graph.keys.associate { plugin ->
            pluginAuthor(plugin) to reachable(graph, plugin).filter { plugin !in reachable(graph, it) }.map(::pluginAuthor).toSet()
        })
}
