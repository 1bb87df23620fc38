/*
 * Decides which schema documents make up the settings universe and assembles them into a registry.
 * UniverseComposer collects schema roots from the settings classpath and from directories of
 * applied builds. SettingsRegistryAssembler parses the bundled bootstrap schema plus every root's
 * documents and passes the valid ones to SchemaRegistry.assemble. Any parse or assembly error
 * becomes a single Failed result with formatted diagnostics.
 */
package xdl.gradle

import java.io.File
import org.gradle.api.artifacts.Configuration
import xdl.classpath.SchemaArtifacts
import xdl.classpath.SchemaRoot
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.eval.EvalError
import xdl.eval.SchemaDocument
import xdl.eval.SchemaRegistry
import xdl.eval.describeErrors
import xdl.gradle.defaults.PluginContribution
import xdl.text.SourceMap

/** A build applied through the settings classpath: a directory entry of it, such as an included build's output. */
class AppliedBuildRef(val dir: File)

/** The schema roots of the settings classpath, and the plugin defaults frozen with them. */
data class UniverseComposition(val classpathRoots: List<SchemaRoot>, val pluginDefaults: List<PluginContribution> = emptyList()) {
    fun withPluginDefaults(contributions: List<PluginContribution>) = copy(pluginDefaults = contributions)
}

object UniverseComposer {
    /** The universe of the bootstrap schema alone. */
    fun compose() = UniverseComposition(emptyList())

    /**
     * The filter applies only to the mapped builds: a build directory with no schema documents is
     * dropped, while the given roots are kept as they are.
     */
    fun compose(roots: List<SchemaRoot>, builds: List<AppliedBuildRef>) =
        UniverseComposition(roots + builds.map { SchemaRoot(SchemaArtifacts.documents(it.dir)) }.filter { it.documents.isNotEmpty() })

    /**
     * Only directory entries of the configuration's files become build refs.
     */
    fun appliedBuildRefs(configuration: Configuration): List<AppliedBuildRef> =
        configuration.files.filter { it.isDirectory }.map { AppliedBuildRef(it) }
}

sealed class AssemblyResult {
    class Assembled(val registry: SchemaRegistry) : AssemblyResult()
    class Failed(val diagnostics: String, val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : AssemblyResult()
}

/** Builds the schema registry from the bootstrap schema and the composition's classpath roots. */
object SettingsRegistryAssembler {
    private const val BOOTSTRAP = "xdl/gradle/bootstrap.xdl"

    /**
     * Read once from the class loader; the !! throws if the resource is missing.
     */
    private val bootstrap by lazy { SettingsRegistryAssembler::class.java.classLoader.getResource(BOOTSTRAP)!!.readText() }

    fun assemble(composition: UniverseComposition): AssemblyResult {
        val sources = listOf(BOOTSTRAP to bootstrap) + composition.classpathRoots.flatMap { it.documents }
        val sourceMaps = LinkedHashMap<String, SourceMap>()
        val errors = ArrayList<EvalError>()
        // Every document gets a source map, even one that failed to parse, so its parse errors can
        // be located. Invalid documents are left out of assembly.
        val documents = sources.mapNotNull { (name, text) ->
            when (val parsed = Parser.parse(name, text)) {
                is ParseResult.Valid -> SchemaDocument(name, parsed.file)
                is ParseResult.Invalid -> null.also { _ -> errors += parsed.errors.map { EvalError(it.loc, name, it.message) } }
            }.also { _ -> sourceMaps[name] = SourceMap(name, text) }
        }
        // Assembly still runs after parse errors, so its own errors are reported in the same
        // failure.
        val (registry, assemblyErrors) = SchemaRegistry.assemble(documents)
        errors += assemblyErrors
        if (errors.isEmpty()) return AssemblyResult.Assembled(registry)
        return AssemblyResult.Failed("XDL schema registry failed to assemble:\n" + describeErrors(errors, sourceMaps), errors, sourceMaps)
    }
}
