// Stand-in for a fragment host of androidx.fragment under its short name: it asks its activity to
// rebuild the options menu.
package androidx.fragment.app

import android.app.Activity

class v_2(private val activity: Activity) {
    fun invalidateMenu() = activity.invalidateOptionsMenu()
}
