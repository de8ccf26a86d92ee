// Stand-in for a connectivity plugin's holder under its short name: the callback that takes the
// connection types, and the ConnectivityManager, looked up at first use.
package W0

import android.content.Context
import android.net.ConnectivityManager

class NetworkCallbackHolder(context: Context, @JvmField val callback: Callback) {
    @JvmField
    val connectivity = lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    interface Callback {
        fun onResult(types: List<String>)
    }
}
