// Stand-in for Flutter's engine, which runs the Dart side: it holds the messenger to the Dart side
// and the registry of the plugins that native code adds.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    class DartExecutor : BinaryMessenger() {
        val binaryMessenger: BinaryMessenger get() = this
    }

    class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = ArrayList<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        /** Attaches [plugin] to the engine, and to the activity when one is attached. */
        fun add(plugin: FlutterPlugin) {
            // Adding a plugin twice attaches it twice here; Flutter ignores a repeated plugin
            // class.
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity)
            activityBinding = binding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun detachFromActivity() {
            activityBinding = null
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }
    }
}
