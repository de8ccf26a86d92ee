/*
 * Bridges a Flutter method channel named privacy_plugin to native Android work: reading string
 * constants from BuildConfig by reflection, setting up AppsFlyer attribution, checking for and
 * launching the ua.gov.diia.app package, reporting the installer package, and opening intent:
 * URIs. Engine attachment wires the channel and keeps the application context. The activity
 * callbacks track the current Activity, which the launch calls and moveToBackground act on.
 * initAppsflyer has to run before the attribution getters can return anything but empty strings,
 * because only initialization and its listener fill the fields they read.
 */
package app.privacy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pelrenor.mind.BuildConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves both the engine and the activity lifecycle, and its fields carry state
 * between method calls, so attribution results outlive the call that started AppsFlyer.
 */
class PrivacyPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so a detach before any attach
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context kept across activity changes; while it is null, package queries answer
     * false or an empty string.
     */
    private var context: Context? = null
    /**
     * Current Activity, or null between detach and reattach; launch calls report NO_ACTIVITY while
     * it is null, and moveToBackground does nothing.
     */
    private var activity: Activity? = null
    private var appsFlyer: AppsFlyerLib? = null
    /**
     * Written only from AppsFlyer listener callbacks, so it stays null until the SDK reports and
     * the getters return empty strings until then.
     */
    private var conversionData: Map<String, Any>? = null
    /**
     * Read only when an Activity is present, either during initAppsflyer or on a later
     * onAttachedToActivity; getAppsflyerId returns an empty string until then.
     */
    private var appsFlyerUid: String? = null
    /**
     * Lets a later onAttachedToActivity start tracking that initAppsflyer had to skip for lack of
     * an Activity.
     */
    private var initialized = false

    companion object {
        private val DIIA_HOSTS = setOf(
            "diia.app",
            "diia.page.link",
        )
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "privacy_plugin")
        channel.setMethodCallHandler(this)
        // Application context rather than an Activity, so it stays usable for package queries and
        // AppsFlyer init while activities come and go.
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Covers the order where initAppsflyer ran with no Activity: tracking starts and the ID is
        // read on the first attachment, and because initialized stays true this repeats on every
        // later full attachment.
        if (initialized && appsFlyer != null && activity != null) {
            appsFlyer?.start(activity!!)
            appsFlyerUid = appsFlyer?.getAppsFlyerUID(activity!!)
        }
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * A configuration change only swaps the Activity reference; AppsFlyer is not started again
     * here.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * Dispatches on the method name; unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getBuildConfigString" -> {
                val key = call.argument<String>("key")
                if (key != null) {
                    val v = try {
                        // get(null) works because BuildConfig fields are static. A non-String
                        // field such as the boolean DEBUG becomes an empty string through the safe
                        // cast, and an unknown or non-public name becomes one through the catch.
                        BuildConfig::class.java.getField(key).get(null) as? String ?: ""
                    } catch (e: NoSuchFieldException) {
                        ""
                    }
                    result.success(v)
                } else {
                    result.error("INVALID_ARGUMENT", "key is required", null)
                }
            }
            "initAppsflyer" -> {
                val devKey = call.argument<String>("devKey")
                // A missing debugMode argument counts as false, which keeps SDK debug logging and
                // the println output off.
                val debugMode = call.argument<Boolean>("debugMode") ?: false
                if (devKey != null) {
                    // Without a context nothing is set up, yet the call still reports success with
                    // null and initialized stays false.
                    if (context != null) {
                        appsFlyer = AppsFlyerLib.getInstance()
                        if (debugMode) {
                            appsFlyer?.setDebugLog(true)
                        }
                        val conversionListener = object : AppsFlyerConversionListener {
                            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                                if (debugMode) {
                                    println("Conversion data: $data")
                                }
                                // Replaces any earlier value, including one stored by
                                // onAppOpenAttribution; a null map clears it back to null.
                                conversionData = data
                            }

                            override fun onConversionDataFail(error: String?) {
                                if (debugMode) {
                                    println("Error getting conversion data: $error")
                                }
                            }

                            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                                if (debugMode) {
                                    println("App open attribution: $data")
                                }
                                // Copies the String-to-String map into the String-to-Any shape
                                // conversionData holds; a null map gives an empty one.
                                val converted = mutableMapOf<String, Any>()
                                data?.forEach { (key, value) -> converted[key] = value }
                                // Fills only an empty slot, so an app-open event never overwrites
                                // data stored by onConversionDataSuccess.
                                if (conversionData == null) {
                                    conversionData = converted
                                }
                            }

                            override fun onAttributionFailure(error: String?) {
                                if (debugMode) {
                                    println("Attribution failure: $error")
                                }
                            }
                        }

                        // init takes the application context, while start and getAppsFlyerUID take
                        // the Activity, so those two calls only happen here when one is attached.
                        appsFlyer?.init(devKey, conversionListener, context!!)
                        if (activity != null) {
                            appsFlyer?.start(activity!!)
                        }
                        if (activity != null) {
                            appsFlyerUid = appsFlyer?.getAppsFlyerUID(activity!!)
                        }
                        // Set even when no Activity was present, which lets onAttachedToActivity
                        // finish the start later.
                        initialized = true

                        if (debugMode) {
                            println("AppsFlyer initialized with ID: $appsFlyerUid")
                        }
                    }
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "devKey is required", null)
                }
            }
            "isDiiaInstalled" -> {
                if (context == null) {
                    result.success(false)
                } else {
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is not
                        // visible to this app, and the catch turns that into false.
                        context!!.packageManager.getPackageInfo("ua.gov.diia.app", 0)
                        result.success(true)
                    } catch (e: Exception) {
                        result.success(false)
                    }
                }
            }
            "getInstallerPackage" -> {
                var installer = ""
                if (context != null) {
                    try {
                        // getInstallSourceInfo exists from API 30 (R), and older versions use the
                        // deprecated getInstallerPackageName. A null installer, as for an app not
                        // installed through a store, and any exception both become an empty
                        // string.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val installSourceInfo = context!!.packageManager.getInstallSourceInfo(context!!.packageName)
                            installer = installSourceInfo.installingPackageName ?: ""
                        } else {
                            @Suppress("DEPRECATION")
                            installer = context!!.packageManager.getInstallerPackageName(context!!.packageName) ?: ""
                        }
                    } catch (e: Exception) {
                        installer = ""
                    }
                }
                result.success(installer)
            }
            "launchDiiaIntent" -> {
                val urlStr = call.argument<String>("url")
                if (urlStr != null) {
                    if (activity == null) {
                        result.error("NO_ACTIVITY", "Activity not available", null)
                    } else {
                        try {
                            val diiaUrl = Uri.parse(urlStr)
                            // Repeats the isDiiaInstalled check inline; with no context the
                            // package counts as absent and the market link opens instead.
                            val installed =
                                context?.let {
                                    try {
                                        it.packageManager.getPackageInfo("ua.gov.diia.app", 0)
                                        true
                                    } catch (e: Exception) {
                                        false
                                    }
                                } ?: false

                            if (installed) {
                                val intent =
                                    Intent(Intent.ACTION_VIEW, diiaUrl).apply {
                                        setPackage("ua.gov.diia.app")
                                        addCategory(Intent.CATEGORY_BROWSABLE)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                activity!!.startActivity(intent)
                                // true means the package was opened and false that the market page
                                // was shown; an exception from either startActivity becomes
                                // LAUNCH_ERROR.
                                result.success(true)
                            } else {
                                val playStore =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ua.gov.diia.app")).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                activity!!.startActivity(playStore)
                                result.success(false)
                            }
                        } catch (e: Exception) {
                            result.error("LAUNCH_ERROR", "Failed to launch Diia intent", e.message)
                        }
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                }
            }
            "isDiiaUrl" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    var isDiia = false
                    try {
                        val uri = Uri.parse(url)
                        isDiia = uri.host in DIIA_HOSTS
                    } catch (e: Exception) {
                        isDiia = false
                    }
                    result.success(isDiia)
                } else {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                }
            }
            "setAppsflyerUserId" -> {
                val userId = call.argument<String>("userId")
                if (userId != null) {
                    // Before initAppsflyer has run, appsFlyer is null, so the ID is dropped while
                    // the call still reports success.
                    appsFlyer?.setCustomerUserId(userId)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "userId is required", null)
                }
            }
            "getCampaignData" -> {
                val campaign =
                    conversionData?.let { data ->
                        val campaignValue = data["campaign"]
                        // A missing key, a non-String value or no conversion data all give an
                        // empty string.
                        if (campaignValue is String) campaignValue else null
                    } ?: ""
                result.success(campaign)
            }
            "getConversionData" -> {
                var value = ""
                conversionData?.let { data ->
                    val mediaSource = data["media_source"] as? String
                    val afStatus = data["af_status"] as? String
                    // A non-empty media_source wins; otherwise an af_status of exactly Organic
                    // maps to lowercase organic, and anything else gives an empty string. For
                    // example, no media_source with af_status Organic gives organic.
                    value = when {
                        !mediaSource.isNullOrEmpty() -> mediaSource
                        afStatus == "Organic" -> "organic"
                        else -> ""
                    }
                }
                result.success(value)
            }
            "getAppsflyerId" -> {
                result.success(appsFlyerUid ?: "")
            }
            "moveToBackground" -> {
                // Moves the whole task to the back rather than finishing the Activity; with no
                // Activity the call still succeeds.
                activity?.moveTaskToBack(true)
                result.success(null)
            }
            "handleIntentUri" -> {
                val intentUri = call.argument<String>("intentUri")
                if (intentUri != null) {
                    if (activity == null) {
                        result.error("NO_ACTIVITY", "Activity not available", null)
                    } else {
                        try {
                            // The first attempt opens a rebuilt copy of the URI. Any failure,
                            // including ActivityNotFoundException when nothing handles it, moves
                            // on to the fallback path.
                            val intent = parseBrowsableIntent(intentUri)
                            activity!!.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            try {
                                // Parses the raw URI again to read the browser_fallback_url string
                                // extra; if that parse or a later startActivity throws, the call
                                // reports INTENT_ERROR.
                                val fallback = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
                                if (fallback != null) {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
                                    activity!!.startActivity(intent)
                                    result.success(true)
                                } else {
                                    // Fallback to market.
                                    val playStore = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ua.gov.diia.app"))
                                    activity!!.startActivity(playStore)
                                    // false tells the caller that neither the target nor a
                                    // fallback URL opened, only the market page.
                                    result.success(false)
                                }
                            } catch (e1: Exception) {
                                result.error("INTENT_ERROR", "Failed to handle intent URI", e1.message)
                            }
                        }
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "intentUri is required", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Turns an intent: URI into an Intent that cannot name a component or carry URI permission
     * grants.
     */
    private fun parseBrowsableIntent(intentUri: String): Intent {
        val intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // With component and selector cleared, the intent resolves only by action, data and
        // categories, so a handler must also accept the BROWSABLE category.
        intent.component = null
        intent.selector = null
        // Clears the four URI grant flags and keeps all others; for example, flags holding the
        // read grant and NEW_TASK end up with only NEW_TASK.
        intent.flags = intent.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            ).inv()
        return intent
    }
}
