/*
 * Exercises parsing, schema assembly, evaluation and default composition together, comparing
 * formatted path:line:column messages. The schema in package t declares a Project record with a
 * required name, a defaulted count, a list of a String-or-Lib union and a Lib record. Project is
 * activated as project, so body paths begin with t.project. Helpers parse a text, build a registry
 * or evaluate a document, and pair each result with its errors formatted by describeErrors.
 */
package xdl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.defaults.AuthorityOrder
import xdl.defaults.DefaultsComposer
import xdl.defaults.Layer
import xdl.defaults.presetResolver
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveValue
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.SchemaDocument
import xdl.eval.SchemaRegistry
import xdl.eval.describeErrors
import xdl.eval.noPresets
import xdl.text.SourceMap
import xdl.text.locationPrefix

class XdlRulesTest {
    private val schema = """
        t {
            Project = Record {
                name = String { required = true }
                count = Int { default = 1 }
                deps = List { of = Dep }
                lib = Lib
                defaults = Defaults
                presets = Presets
            }
            Lib = Record { id = String }
            Dep = Union { of = [String, Lib] }
            activations [project: Project]
        }
    """.trimIndent()

    /**
     * The cast throws if a test text does not parse.
     */
    private fun parsed(name: String, text: String) = Parser.parse(name, text) as ParseResult.Valid

    private fun registry(text: String = schema): Pair<SchemaRegistry, String> {
        val (registry, errors) = SchemaRegistry.assemble(listOf(SchemaDocument("s.xdl", parsed("s.xdl", text).file)))
        // No errors format to an empty string, which the tests compare against.
        return registry to describeErrors(errors, mapOf("s.xdl" to SourceMap("s.xdl", text)))
    }

    private val registry = registry().first

    private fun evaluate(text: String, defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
                         ruleResolver: DefaultsRuleResolver = DefaultsComposer.ruleResolver, presets: PresetResolver = noPresets) =
        parsed("p.xdl", text).let { p ->
            val evaluation = Evaluator.evaluate(registry, p.file, p.sourceMap, defaults, ruleResolver, presets)
            evaluation to describeErrors(evaluation.errors, mapOf("p.xdl" to p.sourceMap))
        }

    @Test
    fun syntaxErrorsStopAtTheirLineAndColumn() {
        val invalid = Parser.parse("p.xdl", "project {\n  name = \"a\" count = }") as ParseResult.Invalid
        val error = invalid.errors.single()
        assertEquals("p.xdl:2:22: expected a value but found '}'", "${locationPrefix("p.xdl", invalid.sourceMap.resolve(error.loc))}: ${error.message}")
    }

    @Test
    fun documentsEvaluateToAnEffectiveDefinition() {
        val (evaluation, errors) = evaluate("project {\n  name = \"a\"\n  deps = [\"x:1\", Lib { id = \"l\" }]\n}")
        assertEquals("", errors)
        val fields = evaluation.definition!!.record.fields
        // count was not given, so the schema default 1 fills it.
        assertEquals(1, fields["count"]!!.value)
        // "x:1" matches the String branch, and the headed Lib record matches the Lib branch.
        assertEquals(listOf("String", "Lib"), (fields["deps"]!!.value as List<*>).map { (it as EffectiveValue).branch })
    }

    @Test
    fun evaluationErrorsCarryTheirLocation() {
        val (_, errors) = evaluate("project {\n  colour = 1\n  count = \"2\"\n  deps = [3]\n  lib = nope\n}")
        // Property errors come in document order, each at its name or value. The missing name
        // comes last, at the body start 1:1. Item 3 gives one union error, because failed branch
        // attempts are discarded.
        assertEquals("""
            p.xdl:2:3: unknown property 'colour' for Project
            p.xdl:3:11: expected Int but found a string
            p.xdl:4:11: no matching union branch for an int, expected one of [String, Lib]
            p.xdl:5:9: unknown preset 'nope' for Lib
            p.xdl:1:1: missing required field 'name' of Project
        """.trimIndent(), errors)
    }

    @Test
    fun pluginDefaultsConflictUnlessOneOutranksAndPresetsResolve() {
        val plugin = Layer("plugin")
        val a = "project {\n  defaults { project { count = 2 } }\n  presets [base: Lib { id = \"b\" }]\n}"
        val contributions = DefaultsComposer.contributionsFor("a.xdl", parsed("a.xdl", a).file, registry, plugin, "a") +
            DefaultsComposer.contributionsFor("b.xdl", parsed("b.xdl", "project { defaults { project { count = 3 } } }").file, registry, plugin, "b")
        val tied = DefaultsComposer.resolve(contributions, listOf(plugin), AuthorityOrder.NONE, registry).environment
        val warning = tied.warnings.single()
        assertEquals("a.xdl:2:24: conflicting defaults for 't.project.count': a and b",
            "${locationPrefix("a.xdl", SourceMap("a.xdl", a).resolve(warning.loc))}: ${warning.message}".substringBefore(" set"))
        // With the two plugins tied, the document gets the schema default 1 and no error.
        assertEquals(Pair(1, ""), evaluate("project { name = \"n\" }", tied).let { (e, errors) -> e.definition!!.record.fields["count"]!!.value to errors })
        val ranked = DefaultsComposer.resolve(contributions, listOf(plugin), AuthorityOrder(mapOf("b" to setOf("a"))), registry)
        // With the order mapping b to a, the test expects b's count 3.
        assertEquals(3, evaluate("project { name = \"n\" }", ranked.environment).first.definition!!.record.fields["count"]!!.value)
        // lib = base resolves to the preset declared in a.xdl, whose id is b.
        val (withPreset, _) = evaluate("project { name = \"n\" lib = base }", ranked.environment, ranked.ruleResolver, presetResolver(ranked, "plugin"))
        assertEquals("b", (withPreset.definition!!.record.fields["lib"]!!.value as EffectiveRecord).fields["id"]!!.value)
    }

    @Test
    fun schemaAssemblyReportsUnknownTypesAndBadActivations() {
        // The activation error at 1:45 comes before the unknown type at 1:22, because queued
        // activations run before the record's lazy fields are forced.
        assertEquals("s.xdl:1:45: activation 'x' must be a Record type\ns.xdl:1:22: unknown type 'Nope'",
            registry("t { A = Record { b = Nope } activations [x: String] }").second)
    }
}
