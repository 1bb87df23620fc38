/*
 * Gradle settings plugin that starts XDL handling: apply evaluates the settings document, if
 * present, through XdlApply, passing this plugin as the host. During that evaluation XdlApply
 * calls back chainEnvironment, loadCarriers and storeState. Each project's build document is
 * applied later from a beforeProject listener, using the state stored by then.
 */
package org.gradle.xdl.provider

import java.io.File
import java.util.Properties
import java.util.jar.JarFile
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.problems.Problems
import org.gradle.plugin.management.internal.PluginRequestInternal

/** The start: applies the settings document, then each project's build document before the project is evaluated. */
class XdlSettingsPlugin : Plugin<Settings>, XdlApply.SettingsHost {
    /**
     * Stays null until storeState runs. The beforeProject listener reads it when projects are
     * configured.
     */
    private var state: XdlBuildState? = null

    override fun apply(target: Settings) {
        val settings = target as SettingsInternal
        val xdl = XdlApply(XdlProblems(settings.services.get(Problems::class.java)))
        val settingsFile = File(settings.settingsDir, XdlApply.SETTINGS_FILE)
        if (settingsFile.isFile) xdl.applySettings(settings, settingsFile.path, settingsFile.readText(), this)
        settings.gradle.beforeProject { project ->
            val file = File(project.projectDir, XdlApply.BUILD_FILE)
            if (file.isFile) {
                // The local state shadows the field. requireState receives null when storeState
                // has not run.
                val state = XdlApply.requireState(state, file.path)
                xdl.applyProject(project, state, state.projectConfiguration(project.path), file.path, file.readText())
            }
        }
    }

    /**
     * No plugin requests means no chain environment, signalled by null.
     */
    override fun chainEnvironment(settings: SettingsInternal, requests: List<PluginRequestInternal>) =
        if (requests.isEmpty()) null else XdlApply.ChainEnvironment(settings.buildscript, settings.classLoaderScope)

    /** The implementation classes named by the plugin descriptors in [pluginJars]. */
    override fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): XdlApply.CarrierSet {
        val loader = settings.classLoaderScope.localClassLoader
        // Missing or non-file jars are skipped. Within a jar, only entries under
        // META-INF/gradle-plugins/ ending in .properties count, and descriptors without
        // implementation-class are dropped.
        val names = pluginJars.filter { it.isFile }.flatMap { jar ->
            JarFile(jar).use { file ->
                file.entries().toList().filter { it.name.startsWith("META-INF/gradle-plugins/") && it.name.endsWith(".properties") }
                    .mapNotNull { entry -> file.getInputStream(entry).use { Properties().apply { load(it) } }.getProperty("implementation-class") }
            }
        }
        // Duplicate class names collapse. Classes are loaded with initialize false, so their
        // static initializers do not run here.
        return XdlApply.CarrierSet(names.distinct().map { Class.forName(it.trim(), false, loader) }, loader)
    }

    override fun storeState(settings: SettingsInternal, state: XdlBuildState) {
        this.state = state
    }
}
