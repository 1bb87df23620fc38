/*
 * Holds the build-wide XDL state passed in at construction (schema registry, reaction registry and
 * loader, defaults, contributions, authority order and preset resolver) plus two pieces of mutable
 * shared state. shouldWarnUnhandled deduplicates unhandled-type warnings across callers. The
 * project configuration map is stored through storeProjectConfigurations, and projectConfiguration
 * lookups find entries only once it has been stored.
 */
package org.gradle.xdl.provider

import java.util.Collections
import java.util.HashSet
import org.gradle.api.Project
import xdl.defaults.AuthorityOrder
import xdl.defaults.Contribution
import xdl.eval.DefaultsEnvironment
import xdl.eval.PresetResolver
import xdl.eval.QName
import xdl.eval.SchemaRegistry
import xdl.eval.noPresets
import xdl.gradle.reaction.ReactionRegistry

class XdlBuildState(
    val registry: SchemaRegistry,
    val reactions: ReactionRegistry?,
    val reactionLoader: ClassLoader?,
    val defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
    val buildContributions: List<Contribution> = emptyList(),
    val authority: AuthorityOrder = AuthorityOrder.NONE,
    val presetResolver: PresetResolver = noPresets,
) {
    /**
     * Keys have the form "<qname>|<bucket>". The synchronized set makes each add atomic, so
     * callers racing on the same key get true only once.
     */
    private val warnedUnhandled: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Warns at most once per qualified name and context kind; the bootstrap settings type is never warned about.
    fun shouldWarnUnhandled(qname: QName, context: Any): Boolean {
        // Any non-Project context, settings included, falls into "settings". For example, a.b seen
        // from two projects and then from settings warns twice: once under "a.b|project" and once
        // under "a.b|settings".
        val bucket = when (context) {
            is Project -> "project"
            else -> "settings"
        }
        // The bootstrap check comes first, so the && short-circuits and the bootstrap name is
        // never added to the set.
        return qname.parts != BOOTSTRAP_SETTINGS_PARTS && warnedUnhandled.add("$qname|$bucket")
    }

    private val projectConfigurations = FrozenOnce<Map<String, XdlProjectConfiguration>>(
        "the xdl project configurations were already stored for this build")

    fun storeProjectConfigurations(configurations: Map<String, XdlProjectConfiguration>) {
        projectConfigurations.freeze(configurations)
    }

    /**
     * Returns null when no map has been stored yet (value is null) or when the path has no entry.
     */
    fun projectConfiguration(projectPath: String): XdlProjectConfiguration? =
        projectConfigurations.value?.get(projectPath)

    private companion object {
        // Splits to [xdl, gradle, bootstrap, Settings], which is compared with qname.parts by list
        // equality.
        private val BOOTSTRAP_SETTINGS_PARTS: List<String> = "xdl.gradle.bootstrap.Settings".split('.')
    }
}
