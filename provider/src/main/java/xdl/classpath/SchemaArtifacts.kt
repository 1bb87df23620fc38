package xdl.classpath

import java.io.File
import java.util.jar.JarFile
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.DependencyHandler

/** The schema documents of one jar or directory, as (document name, text) pairs. */
class SchemaRoot(val documents: List<Pair<String, String>>)

/** Finds the schema documents under `META-INF/xdl/` of the classpath artifacts. */
object SchemaArtifacts {
    private const val ARTIFACT_TYPE = "xdl-schema"
    private const val PREFIX = "META-INF/xdl/"

    /** Registers with the host the transform that keeps only the jars that hold schema documents. */
    fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(ARTIFACT_TYPE) { file -> file.takeIf { it.isFile && JarFile(it).use { jar -> jar.entries().asSequence().any { e -> isSchema(e.name) } } } }
    }

    fun schemaRoots(configuration: Configuration): List<SchemaRoot> =
        configuration.artifactView(ARTIFACT_TYPE).map { SchemaRoot(documents(it)) }

    private fun isSchema(entry: String) = entry.startsWith(PREFIX) && entry.endsWith(".xdl")

    /** The schema documents of a jar or a directory, sorted by name. */
    fun documents(root: File): List<Pair<String, String>> =
        if (root.isDirectory) {
            File(root, PREFIX).listFiles { f -> f.name.endsWith(".xdl") }.orEmpty().sortedBy { it.name }
                .map { it.path to it.readText() }
        } else {
            JarFile(root).use { jar ->
                jar.entries().toList().filter { isSchema(it.name) }.sortedBy { it.name }
                    .map { "${root.name}!/${it.name}" to jar.getInputStream(it).use { s -> s.readBytes().decodeToString() } }
            }
        }
}
