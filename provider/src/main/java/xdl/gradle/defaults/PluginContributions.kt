package xdl.gradle.defaults

import org.gradle.api.xdl.PluginDefaults

/** A plugin's defaults and presets text, with the plugins it implies. */
data class PluginContribution(val pluginId: String, val defaults: String, val presets: String, val dependsOn: List<String>)

object PluginContributions {
    fun extract(carriers: List<Class<*>>): List<PluginContribution> = carriers.mapNotNull { carrier ->
        carrier.getAnnotation(PluginDefaults::class.java)?.let {
            PluginContribution(it.pluginId, it.defaults, it.presets, it.dependsOn.toList())
        }
    }
}
