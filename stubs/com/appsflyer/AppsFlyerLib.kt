// Stand-in for the AppsFlyer SDK, an ad attribution service: nothing is sent anywhere. It keeps
// what the app gives it; attribution data reaches the app only through the conversion listener,
// when a caller delivers it there.
package com.appsflyer

import android.content.Context
import java.util.UUID

class AppsFlyerLib private constructor() {
    var devKey: String? = null
    var conversionListener: AppsFlyerConversionListener? = null
    var debugLogEnabled = false
    var userId: String? = null
    var started = false
    private var uid: String? = null

    fun setDebugLog(debug: Boolean) {
        debugLogEnabled = debug
    }

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        conversionListener = listener
        return this
    }

    fun start(context: Context) {
        started = true
    }

    /** Made once and kept, as the SDK keeps its install id. */
    fun getAppsFlyerUID(context: Context): String = uid ?: UUID.randomUUID().toString().also { uid = it }

    fun setCustomerUserId(id: String?) {
        userId = id
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>?)
    fun onConversionDataFail(error: String?)
    fun onAppOpenAttribution(data: MutableMap<String, String>?)
    fun onAttributionFailure(error: String?)
}

/** The SDK's logger: runs the function that it is handed. */
object AFLogger {
    @JvmStatic
    fun b(block: (Any?) -> Unit) = block(this)
}
