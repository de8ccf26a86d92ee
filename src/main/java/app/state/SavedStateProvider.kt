/*
 * Supplies a Bundle for saveState in one of two modes chosen by the constructor: kind 0 keeps a
 * set of strings and registers itself with the registry under the restarter key, while kind 1
 * wraps an InAppBrowserActivity.
 */
package app.state

import android.os.Bundle

import com.pichillilorenzo.flutter_inappwebview_android.in_app_browser.InAppBrowserActivity

class SavedStateProvider : StateSaver {
    public companion object {
        const val ANDROIDX_SAVED_STATE_KEY: String = "androidx.savedstate.Restarter"

        const val SAVED_STATE_CLASSES_LIST_KEY: String = "classes_to_restore"
    }

    @JvmField
    val kind: Int

    @JvmField
    val target: Any

    /**
     * Registration happens inside the constructor, so the registry holds this provider from the
     * moment it exists; the string set starts empty.
     */
    public constructor(registry: StateRegistry) {
        kind = 0
        target = LinkedHashSet<String>()
        registry.register(ANDROIDX_SAVED_STATE_KEY, this)
    }

    public constructor(target: InAppBrowserActivity) {
        kind = 1
        this.target = target
    }

    @Suppress("UNCHECKED_CAST")
    public override fun saveState(): Bundle {
        return when (kind) {
            0 -> {
                val bundle = Bundle()
                // The set is copied into an ArrayList because putStringArrayList takes a list; the
                // copy keeps the set's insertion order.
                bundle.putStringArrayList(SAVED_STATE_CLASSES_LIST_KEY, ArrayList(target as LinkedHashSet<String>))
                bundle
            }
            else -> {
                val bundle = Bundle()
                // The delegate is only looked up; nothing is stored for the activity
                (target as InAppBrowserActivity).delegate
                bundle
            }
        }
    }
}
