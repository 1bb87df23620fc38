/*
 * Applies XDL settings and project documents to a Gradle build in two phases that share one
 * XdlBuildState. applySettings runs first. It evaluates only `pluginManagement` and `plugins`
 * against a bootstrap registry and applies those plugins and the plugins they imply. It then
 * assembles the full schema registry while loading plugin carriers, resolves defaults from the
 * settings document and plugin contributions, evaluates the whole document, binds it and
 * dispatches reactions. It stores the state through the host and, once projects are loaded,
 * pre-evaluates every project document in parallel. applyProject later reports each project's
 * outcome or dispatches its reactions against that same state.
 */
package org.gradle.xdl.provider

import java.io.File
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.jar.JarFile
import java.util.stream.Collectors

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.Settings
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.logging.Logging
import org.gradle.api.internal.GeneratedSubclasses
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.internal.UniverseCompositionHolder
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.plugin.management.internal.DefaultPluginRequest
import org.gradle.plugin.management.internal.PluginHandler
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.management.internal.PluginRequests
import org.gradle.plugin.use.internal.DefaultPluginId
import org.gradle.plugin.use.internal.PluginRequestApplicator
import org.gradle.util.GradleVersion

import xdl.classpath.SchemaArtifacts
import xdl.classpath.SchemaRoot
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.data.ast.MapValue
import xdl.defaults.DefaultsComposer
import xdl.defaults.presetResolver
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveDefinition
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.RegistryWarning
import xdl.eval.SchemaRegistry
import xdl.gradle.AppliedBuildRef
import xdl.gradle.AssemblyResult
import xdl.gradle.SettingsRegistryAssembler
import xdl.gradle.UniverseComposer
import xdl.gradle.defaults.PluginContribution
import xdl.gradle.defaults.PluginContributions
import xdl.gradle.reaction.EffectiveValueNode
import xdl.gradle.reaction.ReactionDispatcher
import xdl.gradle.reaction.ReactionRegistry
import xdl.gradle.reaction.ReflectiveFacadeBinder
import xdl.text.SourceLocation
import xdl.text.SourceMap

/**
 * Applies `settings.gradle.xdl` and `build.gradle.xdl` documents to Gradle settings and projects.
 */
class XdlApply(private val problems: XdlProblems) {
    /**
     * The carrier classes read for plugin contributions and reaction bindings, together with the
     * class loader used to load implied plugin classes and to bind reactions.
     */
    class CarrierSet(val carriers: List<Class<*>>, val loader: ClassLoader)

    /**
     * The script handler whose classpath configuration receives the settings plugins, and the
     * class loader scope they are applied into.
     */
    class ChainEnvironment(val scriptHandler: ScriptHandlerInternal, val targetScope: ClassLoaderScope)

    /** Callbacks through which the settings plugin provides its script environment and keeps the build state. */
    interface SettingsHost {
        /**
         * A null environment skips the plugin chain, so the build proceeds with no plugin jars,
         * schema roots or applied builds.
         */
        fun chainEnvironment(settings: SettingsInternal, requests: List<PluginRequestInternal>): ChainEnvironment?

        fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): CarrierSet?

        fun storeState(settings: SettingsInternal, state: XdlBuildState)
    }

    /**
     * The settings-plugin chain's result: the plugin [jars] on the settings classpath, the XDL schema
     * roots found on it, and the builds applied through it.
     */
    private class PluginClasspath(
        val jars: List<File>,
        val schemaRoots: List<SchemaRoot>,
        val appliedBuilds: List<AppliedBuildRef>
    )

    /**
     * The schema transform and the built-in ecosystem resolution are configured before the plugins
     * are applied, so they are in place by the time applying the plugins resolves the classpath
     * configuration. The jars, schema roots and applied builds are all read from that same
     * configuration afterwards.
     */
    private fun applyPluginChain(
        settings: SettingsInternal,
        requests: List<PluginRequestInternal>,
        environment: ChainEnvironment?
    ): PluginClasspath {
        /**
         * With no environment, the empty result makes applyImpliedPlugins return at once, and the
         * composition then has no classpath roots, so applySettings keeps the bootstrap registry.
         */
        if (environment == null) return PluginClasspath(emptyList(), emptyList(), emptyList())
        val services = settings.services
        val scriptHandler = environment.scriptHandler
        /**
         * Registered on this handler's dependencies so that SchemaArtifacts.schemaRoots can later
         * extract schema roots from the resolved classpath configuration.
         */
        SchemaArtifacts.registerTransform(scriptHandler.dependencies)
        configureBuiltinEcosystemResolution(settings, environment)

        val pluginHandler = services.get(PluginHandler::class.java)
        /**
         * The document's requests pass through the PluginHandler first, and its result, not the
         * raw list, is what gets applied.
         */
        val requestsWithDependencies = pluginHandler.getAllPluginRequests(PluginRequests.of(requests), settings)
        services.get(PluginRequestApplicator::class.java).applyPlugins(
            requestsWithDependencies,
            scriptHandler,
            services.get(PluginManagerInternal::class.java),
            environment.targetScope
        )

        /**
         * The classpath configuration is only read after the plugins are applied, so it reflects
         * the plugin artifacts that were just requested.
         */
        val configuration = getClasspathConfiguration(environment)
        return PluginClasspath(
            jars = scriptHandler.instrumentedScriptClassPath.asFiles,
            schemaRoots = SchemaArtifacts.schemaRoots(configuration),
            appliedBuilds = UniverseComposer.appliedBuildRefs(configuration)
        )
    }

    /**
     * getByName throws when the handler has no configuration of the standard classpath name.
     */
    private fun getClasspathConfiguration(environment: ChainEnvironment): Configuration {
        return environment.scriptHandler.configurations.getByName(ScriptHandler.CLASSPATH_CONFIGURATION)
    }

    /**
     * Applies the plugins that the loaded plugin contributions declare in their `dependsOn` but that are
     * not applied yet, resolving each implementation class from the plugin descriptors on the settings
     * classpath. Repeats with freshly loaded carriers until a round applies nothing new.
     */
    private fun applyImpliedPlugins(settings: SettingsInternal, pluginJars: List<File>, host: SettingsHost) {
        // Without jars there are no descriptors or carriers to read.
        if (pluginJars.isEmpty()) return
        val pluginManager = settings.services.get(PluginManagerInternal::class.java)
        // Each implied id is tried at most once across all rounds. Two contributions that both
        // depend on the same plugin therefore cause only one load and apply.
        val attempted = HashSet<String>()
        var appliedAny: Boolean
        do {
            appliedAny = false
            // A null carrier set ends the whole loop immediately, even in a later round.
            val carrierSet = host.loadCarriers(settings, pluginJars) ?: return
            val contributions = PluginContributions.extract(carrierSet.carriers)
            for (contribution in contributions) {
                for (impliedId in contribution.dependsOn) {
                    if (impliedId in attempted) continue
                    // Example: contribution A depends on [B, C] and B was already requested in
                    // settings. Only C is loaded and applied in this round. If C's own
                    // contribution depends on B, the next round applies nothing and the loop
                    // stops.
                    if (pluginManager.hasPlugin(impliedId)) continue
                    attempted.add(impliedId)
                    val implementation = loadImpliedPluginClass(contribution.pluginId, impliedId, pluginJars, carrierSet.loader)
                    // apply receives the class itself, not the id. Any `dependsOn` of the newly
                    // applied plugin is picked up in the next round.
                    pluginManager.apply(implementation)
                    appliedAny = true
                }
            }
        } while (appliedAny)
    }

    /**
     * Resolves an implied plugin id to its implementation class by reading its
     * `META-INF/gradle-plugins/<id>.properties` descriptor from [pluginJars] and loading the named
     * class, without initializing it, from [loader].
     */
    private fun loadImpliedPluginClass(
        implierId: String,
        impliedId: String,
        pluginJars: List<File>,
        loader: ClassLoader
    ): Class<*> {
        // A missing descriptor, or one without an implementation-class property, fails here before
        // any class loading is attempted.
        val implementationClass = findPluginImplementationClass(pluginJars, impliedId)
            ?: throw GradleException(
                "plugin '" + implierId + "' declares a dependency on plugin '" + impliedId + "', but no '" +
                    pluginDescriptorEntry(impliedId) + "' descriptor was found on the settings classpath; this " +
                    "points at a version skew between '" + implierId + "' and its declared dependency '" +
                    impliedId + "' — codegen validates the declaration against the classpath at '" + implierId +
                    "''s own build, so this should not happen unless the two were built against drifted versions " +
                    "of one another"
            )
        try {
            // initialize=false keeps the plugin class's static initializers from running at lookup
            // time; instantiation happens when the plugin manager applies it.
            return Class.forName(implementationClass, false, loader)
        } catch (e: ClassNotFoundException) {
            throw GradleException(
                "plugin '" + impliedId + "' (implied by '" + implierId + "') declares implementation class '" +
                    implementationClass + "', which is not loadable from the settings classpath; a ClassRef maps " +
                    "directly to a class by its fully-qualified name and is never searched for, so it must name a " +
                    "loadable top-level class — a nested class is not loadable here", e
            )
        }
    }

    /** The first implementation class named by [pluginId]'s descriptor in [jars]; unreadable jars are skipped. */
    private fun findPluginImplementationClass(jars: List<File>, pluginId: String): String? {
        // Jars are searched in list order and the first descriptor naming a class wins.
        val entry = pluginDescriptorEntry(pluginId)
        for (jar in jars) {
            // Directories and missing paths are skipped rather than opened as jars.
            if (!jar.isFile) continue
            // Any failure to open or read a jar becomes null, so the search simply moves on to the
            // next jar.
            val implementationClass = runCatching {
                JarFile(jar).use { jarFile ->
                    val descriptorEntry = jarFile.getEntry(entry) ?: return@use null
                    jarFile.getInputStream(descriptorEntry).use { input ->
                        Properties().apply { load(input) }.getProperty(IMPLEMENTATION_CLASS_PROPERTY)
                    }
                }
            }.getOrNull()
            // A descriptor that lacks the implementation-class property yields null and does not
            // stop the search.
            if (implementationClass != null) return implementationClass
        }
        // Reached when no jar has a usable descriptor; loadImpliedPluginClass turns this into a
        // build failure.
        return null
    }

    /**
     * Example: the id `my.plugin` maps to the entry
     * `META-INF/gradle-plugins/my.plugin.properties`.
     */
    private fun pluginDescriptorEntry(pluginId: String): String = "META-INF/gradle-plugins/$pluginId.properties"

    /**
     * Makes the built-in XDL ecosystem libraries resolve to the running distribution's version: pins
     * their requested versions on the settings classpath and adds the distribution's local repository.
     * Runs before the settings plugins are applied.
     */
    private fun configureBuiltinEcosystemResolution(settings: SettingsInternal, environment: ChainEnvironment) {
        // Both steps only configure the settings script handler; nothing is resolved here.
        pinBuiltinEcosystemLibraries(environment)
        addDistributionRepository(settings, environment)
    }

    private fun pinBuiltinEcosystemLibraries(environment: ChainEnvironment) {
        // The running Gradle's own version string becomes the version of every pinned module.
        val distributionVersion = GradleVersion.current().version
        // The rule runs for every dependency resolved in the classpath configuration and rewrites
        // only matching ones. A request in group org.gradle named, for example, gradle-xdl-foo at
        // any version is forced to the distribution version; every other module keeps its
        // requested version.
        getClasspathConfiguration(environment).resolutionStrategy.eachDependency { details ->
            val requested = details.requested
            if (requested.group == BUILTIN_ECOSYSTEM_GROUP && requested.name.startsWith(BUILTIN_ECOSYSTEM_MODULE_PREFIX)) {
                details.useVersion(distributionVersion)
                details.because(BUILTIN_ECOSYSTEM_PIN_REASON)
            }
        }
    }

    /** Adds the distribution's `repo` directory, when present, restricted to the built-in ecosystem modules. */
    private fun addDistributionRepository(settings: SettingsInternal, environment: ChainEnvironment) {
        // find yields null when the service is unavailable, which skips the repository entirely.
        val installation = settings.services.find(CurrentGradleInstallation::class.java)?.installation ?: return
        val distributionRepositoryDir = File(installation.gradleHome, DISTRIBUTION_REPOSITORY_DIR)
        // A distribution without the `repo` directory adds no repository and relies on the other
        // repositories alone.
        if (!distributionRepositoryDir.isDirectory) return
        environment.scriptHandler.repositories.maven { repository ->
            repository.setUrl(distributionRepositoryDir)
            // The group is regex-escaped so its dots match literally. The repository is consulted
            // only for org.gradle modules whose names start with the ecosystem prefix, so no other
            // dependency is looked up in it.
            repository.content { content ->
                content.includeModuleByRegex(Regex.escape(BUILTIN_ECOSYSTEM_GROUP), "$BUILTIN_ECOSYSTEM_MODULE_PREFIX.*")
            }
        }
    }

    /**
     * Fails the build when a declarative settings plugin is applied after the settings `plugins` block
     * has been processed; its reactions and defaults are only bound while that block is evaluated.
     */
    private fun installDeclarativePluginGuard(settings: SettingsInternal, documentName: String, parsed: ParseResult.Valid) {
        // whenObjectAdded only reacts to plugins added after this registration. applySettings
        // installs it after the plugin chain and the implied plugins, so those plugins never
        // trigger it.
        settings.services.get(PluginManagerInternal::class.java).pluginContainer.whenObjectAdded { plugin ->
            val type = GeneratedSubclasses.unpackType(plugin)
            if (DeclarativePlugins.isDeclarative(type)) {
                // The problem is anchored at the settings plugins property, where the plugin
                // should have been declared.
                problems.declarativePluginAppliedOutsidePluginsBlock(
                    documentName,
                    settingsPluginsLocation(parsed),
                    "the declarative settings plugin '${type.name}' was applied outside the settings plugins block; " +
                        "a declarative settings plugin's reactions and defaults are bound while the plugins block is " +
                        "evaluated, so applying one imperatively (e.g. from a reaction or another plugin) has no effect on " +
                        "this build's configuration model"
                )
            }
        }
    }

    /**
     * A Gradle project path paired with the XDL document that will be evaluated for it.
     */
    private class ProjectTarget(val path: String, val file: File)

    /**
     * Evaluates every project's `.gradle.xdl` in parallel, keyed by project path. Files that cannot be
     * read are skipped; evaluation failures are kept as outcomes and reported later by [applyProject].
     */
    private fun preEvaluateProjects(settings: Settings, state: XdlBuildState): Map<String, XdlProjectConfiguration> {
        /**
         * Targets are collected sequentially, depth first from the root, before the parallel stage
         * starts.
         */
        val targets = ArrayList<ProjectTarget>()
        fun visit(descriptor: ProjectDescriptor) {
            val file = xdlBuildFile(descriptor)
            // Projects without an existing XDL file are left out of the returned map entirely.
            if (file.isFile) targets.add(ProjectTarget(descriptor.path, file))
            descriptor.children.forEach { visit(it) }
        }
        visit(settings.rootProject)
        /**
         * Skips creating a parallel stream when no project has an XDL document.
         */
        if (targets.isEmpty()) return emptyMap()
        /**
         * Evaluations run concurrently and all read the same state. Results are gathered into a
         * list before the null entries are dropped and the list becomes a map keyed by project
         * path.
         */
        return targets.parallelStream()
            .map { target ->
                val source = runCatching { target.file.readText() }.getOrNull()
                // An unreadable file maps to null and is dropped, so that project has no
                // pre-evaluated entry.
                if (source == null) null else target.path to evaluateProject(state, target.file.path, source)
            }
            .collect(Collectors.toList())
            .filterNotNull()
            .toMap()
    }

    /** The project's build file when it is a `.gradle.xdl`, otherwise `build.gradle.xdl` in its directory. */
    private fun xdlBuildFile(descriptor: ProjectDescriptor): File {
        val file = descriptor.buildFile
        // Example: a build file app/custom.gradle.xdl is used as is, while app/build.gradle.kts
        // leads to app/build.gradle.xdl in the project directory.
        return if (file.name.endsWith(XDL_BUILD_FILE_SUFFIX)) file else File(descriptor.projectDir, BUILD_FILE)
    }

    /** Per-project evaluation that never throws; any [Throwable] is captured as a failed outcome. */
    private fun evaluateProject(state: XdlBuildState, documentName: String, source: String): XdlProjectConfiguration =
        try {
            // Catching every Throwable, Errors included, keeps one failing project from aborting
            // the parallel stream for all the others.
            evaluateProjectOutcome(state, documentName, source)
        } catch (failure: Throwable) {
            // The failure is kept with its document name and rethrown only when applyProject
            // reaches this project.
            XdlProjectConfiguration(documentName, XdlProjectOutcome.Failed(failure))
        }

    private fun evaluateProjectOutcome(state: XdlBuildState, documentName: String, source: String): XdlProjectConfiguration {
        // Parse, plugins-block check, defaults resolution and evaluation each end in their own
        // outcome; the first problem found wins.
        return when (val parsed = Parser.parse(documentName, source)) {
            is ParseResult.Invalid -> XdlProjectConfiguration(documentName, XdlProjectOutcome.ParseFailed(parsed))

            is ParseResult.Valid -> {
                // A project document may not declare its own `plugins` block.
                val pluginsBlock = parsed.file.bodies.firstOrNull { it.simpleName?.name == "plugins" }
                // The check happens before any defaults work, so a project with a plugins block is
                // never evaluated.
                if (pluginsBlock != null) {
                    return XdlProjectConfiguration(
                        documentName,
                        XdlProjectOutcome.ProjectLocalPlugins(
                            parsed.sourceMap.resolve(pluginsBlock.loc),
                            "project-local plugins are not supported in v1; declare plugins in settings.plugins"
                        )
                    )
                }
                // A project with its own defaults re-resolves the build's contributions extended by them;
                // otherwise the settings-time resolution is reused as is.
                val contributions = DefaultsComposer.contributionsFor(
                    documentName, parsed.file, state.registry, GradleLayers.PROJECT,
                    GradleLayers.soleAuthor(GradleLayers.PROJECT)
                )
                val defaults: DefaultsEnvironment
                val ruleResolver: DefaultsRuleResolver
                val presets: PresetResolver
                // With no project-level defaults, the settings-time environment, preset resolver
                // and DefaultsComposer's shared rule resolver are reused. Their errors were
                // already reported while the settings were applied.
                if (contributions.isEmpty()) {
                    defaults = state.defaults
                    ruleResolver = DefaultsComposer.ruleResolver
                    presets = state.presetResolver
                } else {
                    // The project's contributions are appended to the build's settings and plugin
                    // contributions and resolved on the same ladder and authority. Only the
                    // project's own defaults layer is new.
                    val resolution = DefaultsComposer.resolve(
                        state.buildContributions + contributions,
                        GradleLayers.LADDER,
                        state.authority,
                        state.registry
                    )
                    defaults = resolution.environment
                    ruleResolver = resolution.ruleResolver
                    presets = presetResolver(resolution, GradleLayers.PROJECT.label)
                    // Defaults errors end here, so the document is never evaluated against a
                    // broken environment.
                    if (defaults.errors.isNotEmpty()) {
                        return XdlProjectConfiguration(
                            documentName, XdlProjectOutcome.EvaluationFailed(parsed.sourceMap, defaults.errors)
                        )
                    }
                }
                // The registry is the one assembled at settings time and is shared by every
                // project.
                val evaluation = Evaluator.evaluate(state.registry, parsed.file, parsed.sourceMap, defaults, ruleResolver, presets)
                // Errors are kept as an outcome with the source map, so applyProject can later
                // point them at the document's text.
                if (evaluation.errors.isNotEmpty()) {
                    XdlProjectConfiguration(documentName, XdlProjectOutcome.EvaluationFailed(parsed.sourceMap, evaluation.errors))
                } else {
                    XdlProjectConfiguration(documentName, XdlProjectOutcome.Evaluated(evaluation.definition))
                }
            }
        }
    }

    /**
     * Whether `-Dxdl.sync.lenient=true` was given; then reported project failures do not fail the build
     * (see [reportOrThrow]).
     */
    private fun isLenientSync(project: Project): Boolean =
        project.gradle.startParameter.systemPropertiesArgs[LENIENT_SYNC_PROPERTY] == "true"

    /**
     * Reports the outcome of a project's evaluated [configuration], or dispatches its reactions when it
     * evaluated successfully. A `null` [configuration] is evaluated here from [source].
     */
    fun applyProject(
        project: Project,
        state: XdlBuildState,
        configuration: XdlProjectConfiguration?,
        documentName: String,
        source: String
    ) {
        // A null configuration triggers a synchronous evaluation on the calling thread, with the
        // same outcomes as the parallel pre-evaluation.
        val evaluated = configuration ?: evaluateProject(state, documentName, source)
        // Only the exact value "true" counts; any other value or absence is strict.
        val lenient = isLenientSync(project)
        when (val outcome = evaluated.outcome) {
            is XdlProjectOutcome.ParseFailed -> reportOrThrow(lenient) {
                problems.parseFailure(evaluated.documentName, outcome.invalid)
            }

            is XdlProjectOutcome.ProjectLocalPlugins -> reportOrThrow(lenient) {
                problems.projectLocalPluginsFailure(evaluated.documentName, outcome.location, outcome.message)
            }

            is XdlProjectOutcome.EvaluationFailed -> reportOrThrow(lenient) {
                problems.evaluationFailure(evaluated.documentName, outcome.errors, outcome.sourceMap)
            }

            // Unexpected failures are always rethrown, lenient or not.
            is XdlProjectOutcome.Failed -> throw outcome.failure

            is XdlProjectOutcome.Evaluated -> outcome.definition?.let { dispatch(state, project, it) }
        }
    }

    /** Runs the reporting [block], swallowing its [GradleException] only when lenient. */
    private fun reportOrThrow(lenient: Boolean, block: () -> Nothing) {
        // Because the block returns Nothing, the try only ever completes through an exception.
        try {
            block()
        } catch (e: GradleException) {
            // Only GradleException is swallowed; any other exception from the block propagates
            // even in lenient mode.
            if (!lenient) throw e
        }
    }

    /** Parses the settings document into a [ParseResult.Valid], throwing a reported failure otherwise. */
    private fun parseOrFail(documentName: String, source: String): ParseResult.Valid =
        when (val parsed = Parser.parse(documentName, source)) {
            is ParseResult.Valid -> parsed
            is ParseResult.Invalid -> problems.parseFailure(documentName, parsed)
        }

    /** Unwraps an [AssemblyResult], throwing a reported failure otherwise. */
    private fun registryOrFail(assembled: AssemblyResult): SchemaRegistry =
        when (assembled) {
            is AssemblyResult.Assembled -> assembled.registry
            is AssemblyResult.Failed -> problems.registryFailure(assembled)
        }

    /** Joins [future], rethrowing the cause of a [CompletionException] instead of the wrapper. */
    private fun <T> joinUnwrapped(future: CompletableFuture<T>): T =
        try {
            // supplyAsync wraps an exception thrown by the assembler in a CompletionException when
            // joined.
            future.join()
        } catch (e: CompletionException) {
            // The original cause is rethrown so callers see the assembler's own exception; a
            // wrapper without a cause is thrown as is.
            throw e.cause ?: e
        }

    /** The source location of the settings `plugins` property, else of the settings body, else of the file. */
    private fun settingsPluginsLocation(parsed: ParseResult.Valid): SourceLocation {
        // singleOrNull gives null for zero bodies or for more than one, and the location then
        // falls back to the whole file.
        val settingsBody = parsed.file.bodies.singleOrNull()
        val pluginsField = settingsBody?.properties?.firstOrNull { it.name.name == "plugins" }
        val loc = when {
            settingsBody == null -> parsed.file.loc
            pluginsField != null -> pluginsField.loc
            else -> settingsBody.loc
        }
        // The chosen AST location is resolved through the source map into a reportable source
        // location.
        return parsed.sourceMap.resolve(loc)
    }

    /**
     * The order matters. Plugin management is bound before plugins are applied, the declarative
     * guard is installed after them, and the full registry and carriers are ready before defaults
     * are resolved. State is stored before binding and reactions, and project evaluation is
     * deferred until the project tree exists.
     */
    fun applySettings(settings: SettingsInternal, documentName: String, source: String, host: SettingsHost) {
        // Pass 1: evaluate only `pluginManagement` and `plugins` against the bootstrap registry.
        val parsed = parseOrFail(documentName, source)
        // Composing with no arguments gives the universe without any classpath schema roots; it
        // serves pass 1 and becomes the final registry when no plugin adds roots.
        val bootstrapRegistry = registryOrFail(SettingsRegistryAssembler.assemble(UniverseComposer.compose()))
        // Only the pass-1 properties are evaluated, so the rest of the document may use schema
        // that only the plugins add.
        val pass1 = Evaluator.evaluateSelectingNested(bootstrapRegistry, parsed.file, parsed.sourceMap, PASS1_PROPERTIES)
        if (pass1.errors.isNotEmpty()) problems.evaluationFailure(documentName, pass1.errors, parsed.sourceMap)

        // Without a definition there is no plugin management to bind and the request list is
        // empty.
        val root = pass1.definition?.let { EffectiveValueNode(it.record) }
        root?.let { bindPluginManagement(settings, it) }
        // An absent `plugins` field yields an empty request list rather than a failure.
        val requests = root?.findField(PLUGINS_PROPERTY)
            ?.map { requests -> requests.asList { toPluginRequest(it) } }
            ?.orElse(emptyList()) ?: emptyList()

        // Pass 2: apply the requested plugins and the plugins they imply.
        val classpath = applyPluginChain(settings, requests, host.chainEnvironment(settings, requests))
        // Runs on the jars just resolved, before the guard exists, so these applications are not
        // reported.
        applyImpliedPlugins(settings, classpath.jars, host)
        // Installed only now, so every plugin applied from here on counts as applied outside the
        // plugins block.
        installDeclarativePluginGuard(settings, documentName, parsed)

        // Assemble the full registry off-thread while the plugin carriers are loaded.
        val composition = UniverseComposer.compose(classpath.schemaRoots, classpath.appliedBuilds)
        // The registry assembles on the common pool while this thread loads carriers. Without
        // classpath roots, the bootstrap registry is reused instead of assembling again.
        val registryTask = CompletableFuture.supplyAsync {
            if (composition.classpathRoots.isEmpty()) AssemblyResult.Assembled(bootstrapRegistry)
            else SettingsRegistryAssembler.assemble(composition)
        }
        // runCatching keeps a carrier failure from escaping before the registry task is joined. A
        // registry failure is therefore reported first, and the carrier failure is rethrown only
        // afterwards by getOrThrow.
        val carrierProducts = runCatching {
            val carriers = host.loadCarriers(settings, classpath.jars)
            carriers to (carriers?.let { PluginContributions.extract(it.carriers) } ?: emptyList())
        }
        // Blocks until assembly finishes, then fails the build on an assembly failure.
        val registry = registryOrFail(joinUnwrapped(registryTask))
        val (carrierSet, contributions) = carrierProducts.getOrThrow()

        // Freeze the composed universe, with the plugin defaults, for the project phase.
        settings.services.find(UniverseCompositionHolder::class.java)?.freeze(
            composition.withPluginDefaults(contributions)
        )

        // The settings document's own defaults enter at the SETTINGS layer with that layer's sole
        // author.
        val settingsContributions = DefaultsComposer.contributionsFor(
            documentName, parsed.file, registry, GradleLayers.SETTINGS, GradleLayers.soleAuthor(GradleLayers.SETTINGS)
        )
        // Plugin authority follows each plugin's declared dependencies; a cycle is only warned about.
        val authorityGraph = contributions.associate { it.pluginId to it.dependsOn.toSet() }
        // A cycle only produces a warning; authority is still computed from the same graph on the
        // next line.
        GradleLayers.pluginCycle(authorityGraph)?.let { surfacePluginCycleWarning(documentName, parsed, it) }
        val authority = GradleLayers.pluginAuthority(authorityGraph)
        // Each plugin's defaults and presets are parsed as a document of their own.
        val pluginSourceMaps = HashMap<String, SourceMap>()
        // A plugin with both defaults and presets blank contributes nothing and gets no synthetic
        // document.
        val pluginContributions = contributions.flatMap { contribution ->
            if (contribution.defaults.isBlank() && contribution.presets.isBlank()) {
                emptyList()
            } else {
                val pluginDocumentName = pluginDefaultsDocumentName(contribution.pluginId)
                // Malformed carrier text fails the build as a parse failure against the plugin's
                // synthetic document name.
                val carrier = parseOrFail(pluginDocumentName, rehostedCarrierSource(contribution))
                // Kept by document name so defaults errors raised in a plugin's text resolve
                // against that text and not the settings file.
                pluginSourceMaps[pluginDocumentName] = carrier.sourceMap
                checkCarrierPresetsAreMap(contribution.pluginId, pluginDocumentName, carrier, registry)
                DefaultsComposer.contributionsFor(
                    pluginDocumentName, carrier.file, registry, GradleLayers.PLUGIN,
                    GradleLayers.pluginAuthor(contribution.pluginId)
                )
            }
        }
        // This combined list is kept in the state, so projects with their own defaults extend
        // exactly these contributions.
        val buildContributions = settingsContributions + pluginContributions
        val resolution = DefaultsComposer.resolve(buildContributions, GradleLayers.LADDER, authority, registry)
        val defaults = resolution.environment
        if (defaults.errors.isNotEmpty()) {
            // The map holds every plugin document plus the settings document, so each error
            // resolves against the document it came from.
            problems.evaluationFailure(
                defaults.errors, pluginSourceMaps + (documentName to parsed.sourceMap)
            )
        }
        // Warnings are surfaced only after errors have been ruled out.
        surfaceDefaultsWarnings(documentName, parsed, defaults.warnings)
        // The full evaluation covers the pass-1 properties again, now with the complete registry
        // and resolved defaults, using the SETTINGS preset label.
        val evaluation = Evaluator.evaluate(
            registry, parsed.file, parsed.sourceMap, defaults, resolution.ruleResolver,
            presetResolver(resolution, GradleLayers.SETTINGS.label)
        )
        if (evaluation.errors.isNotEmpty()) {
            problems.evaluationFailure(documentName, evaluation.errors, parsed.sourceMap)
        }

        // Only carriers annotated with @BindReaction contribute reactions.
        val reactionCarriers = carrierSet?.carriers?.filter { bindsReactions(it) } ?: emptyList()
        // Reactions stay null when no loaded carrier binds any, which later makes dispatch a
        // no-op.
        val reactions = if (reactionCarriers.isEmpty()) null else ReactionRegistry.scan(*reactionCarriers.toTypedArray())
        // The preset resolver stored here uses the PROJECT label, while the settings evaluation
        // above used SETTINGS. The reaction loader is kept only when there are reactions to bind.
        val state = XdlBuildState(
            registry = registry,
            reactions = reactions,
            reactionLoader = if (reactions == null) null else carrierSet?.loader,
            defaults = defaults,
            buildContributions = buildContributions,
            authority = authority,
            presetResolver = presetResolver(resolution, GradleLayers.PROJECT.label)
        )
        // Stored before binding and dispatch, so the state is already available to the host while
        // settings reactions run.
        host.storeState(settings, state)

        // Bind the settings surface to Gradle and dispatch the settings reactions.
        evaluation.definition?.let {
            // Binding and settings reactions happen only when the evaluation produced a
            // definition.
            bind(settings, it)
            dispatch(state, settings, it)
        }

        // Once the project tree is known, evaluate every project's `.gradle.xdl`.
        settings.gradle.projectsLoaded {
            // Deferred to projectsLoaded because the includes bound above must first form the
            // project tree that preEvaluateProjects walks.
            state.storeProjectConfigurations(preEvaluateProjects(settings, state))
        }
    }

    /**
     * Example: plugin id `my.plugin` gives the document name "my.plugin (plugin defaults)", which
     * also keys its source map.
     */
    private fun pluginDefaultsDocumentName(pluginId: String): String = "$pluginId (plugin defaults)"

    /** Wraps a plugin's defaults and presets into a bootstrap plugin block so they parse as one document. */
    private fun rehostedCarrierSource(contribution: PluginContribution): String {
        // Blank parts are left out and each present part ends with a newline.
        val body = buildString {
            if (contribution.defaults.isNotBlank()) append(contribution.defaults).append('\n')
            if (contribution.presets.isNotBlank()) append(contribution.presets).append('\n')
        }
        // Example: defaults "x = 1" with blank presets yields the block name, " {", a newline, "x
        // = 1", a newline and "}" followed by a newline.
        return "$QUALIFIED_PLUGIN_BLOCK_NAME {\n$body}\n"
    }

    /** Fails when a plugin's presets property is not a map value. */
    private fun checkCarrierPresetsAreMap(
        pluginId: String,
        documentName: String,
        parsed: ParseResult.Valid,
        registry: SchemaRegistry
    ) {
        // A carrier without a body, or a body without a preset rule property, passes without a
        // check.
        val body = parsed.file.bodies.firstOrNull() ?: return
        // The registry decides which property of the body holds the preset rule.
        val prop = registry.presetRuleProperty(body) ?: return
        // Only a map value is accepted; the error spans the value from its start to its end
        // location.
        if (prop.value !is MapValue) {
            problems.evaluationFailure(
                documentName,
                listOf(
                    EvalError(
                        prop.value.loc,
                        documentName,
                        "plugin '" + pluginId + "' ships its presets in an unexpected shape for '" + prop.name.name +
                            "'; rebuild the plugin against the current xdl-gradle-plugin to regenerate its carrier as '" +
                            prop.name.name + " [ name: Head { \u2026 }, \u2026 ]'",
                        prop.value.endLoc
                    )
                ),
                parsed.sourceMap
            )
        }
    }

    /** Logs and reports defaults warnings; warnings from other documents are anchored at the settings plugins. */
    private fun surfaceDefaultsWarnings(documentName: String, parsed: ParseResult.Valid, warnings: List<RegistryWarning>) {
        // With no warnings, the settings plugins location is never computed.
        if (warnings.isEmpty()) return
        val pluginsAnchor = settingsPluginsLocation(parsed)
        for (warning in warnings) {
            // Warnings raised in the settings document keep their own position; warnings from
            // plugin documents are pinned to the settings plugins location.
            val location = if (warning.documentName == documentName) parsed.sourceMap.resolve(warning.loc) else pluginsAnchor
            logger.warn("xdl: {}", warning.message)
            // Each warning is both logged and reported against the settings document.
            problems.conflictingDefaultsWarning(documentName, location, warning.message)
        }
    }

    private fun surfacePluginCycleWarning(documentName: String, parsed: ParseResult.Valid, cycle: List<String>) {
        // The cycle's plugin ids are joined in order with arrows between them.
        val message = "plugin dependency cycle: " + cycle.joinToString(" \u2192 ") +
            "; these applied plugins cyclically depend, so their defaults override order is undefined (they are treated as peers)"
        logger.warn("xdl: {}", message)
        problems.pluginCycleWarning(documentName, settingsPluginsLocation(parsed), message)
    }

    /**
     * Runs during pass 1, before the plugin chain, so plugin repositories and included plugin
     * builds are in place when plugins are resolved.
     */
    private fun bindPluginManagement(settings: Settings, root: ConfigurationNode) {
        root.findField(PLUGIN_MANAGEMENT_PROPERTY).ifPresent { management ->
            management.findField("repositories").ifPresent { configureRepositories(settings, it) }
            management.findField("includedBuilds").ifPresent { includePluginBuilds(settings, it) }
        }
    }

    /**
     * An empty list leaves plugin management untouched.
     */
    private fun includePluginBuilds(settings: Settings, builds: ConfigurationNode) {
        // Each entry is read as a string path and passed unchanged to includeBuild.
        val paths = builds.asList { it.asString() }
        if (paths.isEmpty()) return
        settings.pluginManagement { spec ->
            paths.forEach { spec.includeBuild(it) }
        }
    }

    /**
     * Repository notations are kept as nodes so addRepositories can branch on each node's type.
     */
    private fun configureRepositories(settings: Settings, repositories: ConfigurationNode) {
        val notations = repositories.asList { it }
        if (notations.isEmpty()) return
        settings.pluginManagement { spec ->
            spec.repositories { addRepositories(it, notations) }
        }
    }

    /**
     * Called from bind after the full evaluation; it uses the same notation handling as plugin
     * repositories.
     */
    private fun configureDependencyResolutionRepositories(settings: Settings, repositories: ConfigurationNode) {
        val notations = repositories.asList { it }
        if (notations.isEmpty()) return
        settings.dependencyResolutionManagement { management ->
            management.repositories { addRepositories(it, notations) }
        }
    }

    /** Adds a built-in repository by symbol, or a Maven repository for a URL string. */
    private fun addRepositories(handler: RepositoryHandler, notations: List<ConfigurationNode>) {
        // Notations are added in document order.
        for (notation in notations) {
            // Either a built-in symbol or a URL string; any other branch or symbol throws
            // IllegalStateException through error.
            when (val branch = notation.resolvedBranch()) {
                "BuiltinRepository" -> when (val symbol = notation.asString()) {
                    "gradlePluginPortal" -> handler.gradlePluginPortal()
                    "mavenCentral" -> handler.mavenCentral()
                    else -> error("unhandled builtin repository :$symbol")
                }

                "String" -> handler.maven { it.setUrl(notation.asString()) }

                else -> error("unhandled repository notation branch '$branch'")
            }
        }
    }

    /** The Kotlin DSL plugins version of the running Gradle, looked up reflectively. */
    private fun expectedKotlinDslPluginsVersion(): String =
        Class.forName("org.gradle.kotlin.dsl.support.KotlinDslPluginsKt")
            .getMethod("getExpectedKotlinDslPluginsVersion")
            .invoke(null) as String

    /** Converts one `plugins` entry; `embedded-kotlin` maps to the embedded Kotlin plugin, defaulting its version. */
    private fun toPluginRequest(request: ConfigurationNode): PluginRequestInternal {
        // `id` is required, while `version` may be absent and then stays null.
        var id = request.field("id").asString()
        var version: String? = request.findField("version").map { it.asString() }.orElse(null)
        if (id == EMBEDDED_KOTLIN_ALIAS) {
            id = EMBEDDED_KOTLIN_PLUGIN_ID
            // Example: `embedded-kotlin` without a version becomes
            // org.gradle.kotlin.embedded-kotlin at the running Gradle's expected Kotlin DSL
            // plugins version; an explicit version is kept.
            version = version ?: expectedKotlinDslPluginsVersion()
        }
        // The `apply` flag comes from the document, and the settings file name is recorded as the
        // request's script display name.
        return DefaultPluginRequest(
            DefaultPluginId.unvalidated(id),
            request.field("apply").asBool(),
            PluginRequestInternal.Origin.OTHER,
            SETTINGS_FILE,
            null,
            version,
            null,
            null,
            null
        )
    }

    /** Binds the evaluated settings: dependency resolution repositories, root project name and includes. */
    private fun bind(settings: Settings, definition: EffectiveDefinition) {
        // Every section is optional; absent sections leave the settings unchanged.
        val root = EffectiveValueNode(definition.record)
        root.findField("dependencyResolutionManagement").ifPresent { management ->
            management.findField("repositories").ifPresent { configureDependencyResolutionRepositories(settings, it) }
        }
        // Only the root project name is bound; when the section is present, `name` is read as
        // required.
        root.findField("rootProject").ifPresent { rootProject ->
            settings.rootProject.name = rootProject.field("name").asString()
        }
        root.findField("include").ifPresent { include ->
            for (path in include.asList { it.asString() }) {
                // Paths are included in document order.
                settings.include(path)
            }
        }
    }

    /**
     * Holds the shared document names, the ecosystem pinning rules and the state helpers used
     * outside this class.
     */
    companion object {
        /** Pass 1 evaluates exactly these settings properties. */
        private val PASS1_PROPERTIES = setOf(PLUGIN_MANAGEMENT_PROPERTY, PLUGINS_PROPERTY)

        /**
         * The settings document name, also recorded as the display name of every plugin request.
         */
        const val SETTINGS_FILE = "settings.gradle.xdl"
        const val BUILD_FILE = "build.gradle.xdl"

        /** The directory inside the Gradle installation holding a local repository of the built-in ecosystem libraries. */
        private const val DISTRIBUTION_REPOSITORY_DIR = "repo"

        /** The group of the built-in XDL ecosystem libraries. */
        private const val BUILTIN_ECOSYSTEM_GROUP = "org.gradle"

        /** Only modules of [BUILTIN_ECOSYSTEM_GROUP] with this prefix are pinned to the distribution. */
        private const val BUILTIN_ECOSYSTEM_MODULE_PREFIX = "gradle-xdl-"

        /** The reason attached when a built-in ecosystem library's version is pinned. */
        const val BUILTIN_ECOSYSTEM_PIN_REASON =
            "built-in XDL ecosystem libraries are pinned to the running Gradle distribution"

        /** The system property that makes project reporting lenient, see [isLenientSync]. */
        const val LENIENT_SYNC_PROPERTY = "xdl.sync.lenient"
        /**
         * Build files with this suffix are used directly; any other build file makes the lookup
         * fall back to BUILD_FILE.
         */
        private const val XDL_BUILD_FILE_SUFFIX = ".gradle.xdl"

        /**
         * PASS1_PROPERTIES is built from these two names, so pass 1 selects exactly these settings
         * properties.
         */
        private const val PLUGIN_MANAGEMENT_PROPERTY = "pluginManagement"
        private const val PLUGINS_PROPERTY = "plugins"

        /** The block that wraps a plugin's defaults and presets, see [rehostedCarrierSource]. */
        private const val QUALIFIED_PLUGIN_BLOCK_NAME = "xdl.gradle.bootstrap.plugin"

        /** The plugin-descriptor property naming a plugin's implementation class. */
        private const val IMPLEMENTATION_CLASS_PROPERTY = "implementation-class"

        /** The short id accepted in the settings `plugins` block for the embedded Kotlin plugin. */
        private const val EMBEDDED_KOTLIN_ALIAS = "embedded-kotlin"
        /**
         * The full plugin id that EMBEDDED_KOTLIN_ALIAS is rewritten to.
         */
        private const val EMBEDDED_KOTLIN_PLUGIN_ID = "org.gradle.kotlin.embedded-kotlin"

        /**
         * Used for defaults, cycle and unhandled-activation warnings, each prefixed with "xdl:".
         */
        private val logger = Logging.getLogger(XdlApply::class.java)

        /** Returns [state], failing when the build has no settings-time XDL state. */
        fun requireState(state: XdlBuildState?, documentName: String): XdlBuildState =
            state ?: throw GradleException(
                "$documentName: a build.gradle.xdl requires the build's settings to be a settings.gradle.xdl " +
                    "(the schema registry is assembled at settings time)"
            )

        /** A reaction carrier carries at least one [BindReaction]. */
        private fun bindsReactions(carrier: Class<*>): Boolean =
            carrier.getAnnotationsByType(BindReaction::class.java).isNotEmpty()

        /**
         * Dispatches the reactions recorded in [state] for [definition] against a settings or project
         * [context]; does nothing when there are no reactions or no reaction loader.
         */
        fun dispatch(state: XdlBuildState, context: Any, definition: EffectiveDefinition) {
            // A build without reaction carriers has null reactions, so dispatch returns here for
            // both settings and projects.
            val reactions = state.reactions ?: return
            val loader = state.reactionLoader ?: return
            // Only Settings and Project supply providers; any other context throws before
            // dispatching.
            val providers = when (context) {
                is Settings -> context.providers
                is Project -> context.providers
                else -> throw IllegalStateException("unsupported reaction context ${context.javaClass.name}")
            }
            ReactionDispatcher(reactions, ReflectiveFacadeBinder(providers, loader)) { activationId, unhandledContext ->
                if (state.shouldWarnUnhandled(activationId, unhandledContext)) {
                    // The state decides for each activation id and context kind whether an unhandled
                    // activation is warned about.
                    logger.warn("xdl: no reaction handles the activation of '{}' in this context", activationId)
                }
            }.dispatch(context, definition)
        }
    }
}
