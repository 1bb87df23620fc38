/*
 * Turns XDL parse, evaluation, schema-registry and plugin-placement errors into Gradle problems
 * that fail the build, and turns conflicting-default and plugin-cycle findings into reported
 * warnings. Each failing entry point builds a text summary, creates one Problem per error through
 * the reporter, and throws a GradleException carrying them, so it returns Nothing. Warnings are
 * reported immediately and return normally. Every route funnels into describe, which sets the
 * label, an optional file line and column, and an optional solution.
 */
package org.gradle.xdl.provider

import org.gradle.api.GradleException
import org.gradle.api.problems.Problem
import org.gradle.api.problems.ProblemId
import org.gradle.api.problems.ProblemReporter
import org.gradle.api.problems.ProblemSpec
import org.gradle.api.problems.Problems
import xdl.data.ParseResult
import xdl.eval.EvalError
import xdl.eval.describeErrors
import xdl.gradle.AssemblyResult
import xdl.text.SourceLocation
import xdl.text.SourceMap
import xdl.text.locationPrefix

// Reports XDL failures and warnings as Gradle problems.
class XdlProblems(problems: Problems) {
    private val reporter: ProblemReporter = problems.reporter
    private val groups = problems.groups.gradle

    /**
     * Ids are created once per instance, each under a group. dslEvaluation holds parse and
     * evaluation errors. buildLogic holds schema, out-of-block plugin and cycle problems.
     * buildDefinition holds project-local plugins and conflicting defaults.
     */
    private val parseError = groups.dslEvaluation.problemId("XDL parse error")
    private val evaluationError = groups.dslEvaluation.problemId("XDL evaluation error")
    private val schemaError = groups.buildLogic.problemId("XDL schema registry error")
    private val projectLocalPlugins =
        groups.buildDefinition.problemId("Project-local plugins are not supported in XDL")
    private val declarativePluginOutsidePluginsBlock = groups.buildLogic
        .problemId("XDL declarative settings plugin applied outside the plugins block")
    private val conflictingDefaults = groups.buildDefinition.problemId("Conflicting XDL defaults")
    private val pluginCycle = groups.buildLogic.problemId("XDL plugin dependency cycle")

    /**
     * The formatted summary becomes the exception message. Each individual error also becomes a
     * problem whose location is resolved through the parse result's own source map.
     */
    fun parseFailure(documentName: String, invalid: ParseResult.Invalid): Nothing {
        val summary = formatParseErrors(documentName, invalid)
        fail(summary, invalid.errors.map { problem(parseError, documentName, invalid.sourceMap.resolve(it.loc), it.message) })
    }

    fun evaluationFailure(documentName: String, errors: List<EvalError>, sourceMap: SourceMap): Nothing {
        val summary = formatConfigErrors(documentName, errors, sourceMap)
        fail(summary, errors.map { problem(evaluationError, documentName, sourceMap.resolve(it.loc), it.message) })
    }

    // Multi-document variant: each error is reported against its own document and its own source map.
    fun evaluationFailure(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): Nothing {
        // When an error's document has no entry in sourceMaps, the safe call yields a null
        // location. The problem then carries only its label and no file position.
        val summary = formatConfigErrors(errors, sourceMaps)
        fail(summary, errors.map {
            problem(evaluationError, it.documentName, sourceMaps[it.documentName]?.resolve(it.loc), it.message)
        })
    }

    // Reported as a problem without failing the build.
    fun conflictingDefaultsWarning(documentName: String, location: SourceLocation?, message: String) = warn(
        conflictingDefaults, documentName, location, message,
        "Set the property explicitly, or have one contributing plugin depend on the other so its default wins.",
    )

    fun pluginCycleWarning(documentName: String, location: SourceLocation?, message: String) = warn(
        pluginCycle, documentName, location, message,
        "Break the cycle — apply only one of the cyclically-dependent plugins, or set the affected property explicitly.",
    )

    /**
     * The assembly's own diagnostics string is used as the exception message; no summary is
     * formatted here.
     */
    fun registryFailure(failed: AssemblyResult.Failed): Nothing =
        fail(failed.diagnostics, failed.errors.map {
            problem(schemaError, it.documentName, failed.schemaSourceMaps[it.documentName]?.resolve(it.loc), it.message)
        })

    fun projectLocalPluginsFailure(documentName: String, location: SourceLocation, message: String): Nothing =
        failAt(
            projectLocalPlugins, documentName, location, message,
            "Declare plugins in settings.plugins; project scripts cannot mutate the build classpath.",
        )

    fun declarativePluginAppliedOutsidePluginsBlock(documentName: String, location: SourceLocation, message: String): Nothing =
        failAt(
            declarativePluginOutsidePluginsBlock, documentName, location, message,
            "Declare the plugin in settings.plugins instead of applying it imperatively.",
        )

    private fun warn(id: ProblemId, path: String, location: SourceLocation?, message: String, solution: String?) {
        reporter.report(id) { spec -> describe(spec, path, location, message, solution) }
    }

    /**
     * The message is the locationPrefix output, a colon, then the text. The single problem carries
     * the solution hint.
     */
    private fun failAt(id: ProblemId, path: String, location: SourceLocation?, message: String, solution: String?): Nothing =
        fail("${locationPrefix(path, location)}:$message", listOf(problem(id, path, location, message, solution)))

    /**
     * Because solution defaults to null, problems built from error lists carry no solution.
     */
    private fun problem(id: ProblemId, path: String, location: SourceLocation?, message: String, solution: String? = null): Problem =
        reporter.create(id) { spec -> describe(spec, path, location, message, solution) }

    /**
     * reporter.throwing returns the exception, which is then thrown here, so this function never
     * returns.
     */
    private fun fail(message: String, problems: List<Problem>): Nothing =
        throw reporter.throwing(GradleException(message), problems)

    private fun describe(spec: ProblemSpec, path: String, location: SourceLocation?, message: String, solution: String?) {
        spec.contextualLabel(message)
        // The path is used only as part of a location. With no location, neither file nor line is
        // recorded.
        location?.let { spec.lineInFileLocation(path, it.line, it.column) }
        solution?.let { spec.solution(it) }
    }
}

private fun formatParseErrors(documentName: String, invalid: ParseResult.Invalid): String =
    describeErrors(invalid.errors.map { EvalError(it.loc, documentName, it.message) }, mapOf(documentName to invalid.sourceMap))

private fun formatConfigErrors(documentName: String, errors: List<EvalError>, sourceMap: SourceMap): String =
    formatConfigErrors(errors.map { EvalError(it.loc, documentName, it.message, it.endLoc) }, mapOf(documentName to sourceMap))

private fun formatConfigErrors(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): String =
    describeErrors(errors, sourceMaps)
