/*
 * Talks to PrivacyPlugin as Dart would, over the "privacy_plugin" channel of a set-up
 * MainActivity's engine. Results are checked through Robolectric shadows of the package manager
 * and started activities, and through the shared AppsFlyerLib instance. The cases cover
 * build-config lookup, an AppsFlyer start held back until an activity attaches, attribution from
 * the conversion listener, and Diia detection and launch with a store fallback. They also cover
 * intent URIs stripped of component and flags, the installer package, and the error codes.
 */
package app.privacy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import callFromDart
import com.appsflyer.AppsFlyerLib
import com.pelrenor.mind.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val packageManager = shadowOf(activity.packageManager)
    /**
     * AppsFlyerLib.getInstance() is shared across tests, so started is reset here and each test
     * sees only its own start.
     */
    private val appsFlyer = AppsFlyerLib.getInstance().apply { started = false }
    private val store = "market://details?id=ua.gov.diia.app"

    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        activity.flutterEngine.dartExecutor.callFromDart("privacy_plugin", method, mapOf(*arguments))

    /**
     * A PackageInfo under Diia's package name is enough for the plugin to treat Diia as installed.
     */
    private fun installDiia() = packageManager.installPackage(PackageInfo().apply { packageName = "ua.gov.diia.app" })

    private fun started() = shadowOf(activity).nextStartedActivity

    /** An engine with PrivacyPlugin added and no activity attached yet. */
    private fun engineWithoutActivity() = FlutterEngine(activity).apply { plugins.add(PrivacyPlugin()) }

    @Test
    fun getBuildConfigStringAnswersTheBuildConfigField() {
        assertEquals("1.0.0", call("getBuildConfigString", "key" to "VERSION_NAME").value)
        // An unknown field name answers an empty string, not an error.
        assertEquals("", call("getBuildConfigString", "key" to "NO_SUCH_FIELD").value)
    }

    @Test
    fun initAppsflyerStartsWithTheAttachedActivity() {
        call("initAppsflyer", "devKey" to "dev-key", "debugMode" to true)

        assertEquals("dev-key", appsFlyer.devKey)
        assertTrue(appsFlyer.debugLogEnabled)
        assertTrue(appsFlyer.started)
        // The id the plugin answers is the UID for the attached activity.
        assertEquals(appsFlyer.getAppsFlyerUID(activity), call("getAppsflyerId").value)
        call("setAppsflyerUserId", "userId" to "user-1")
        assertEquals("user-1", appsFlyer.userId)
    }

    @Test
    fun initAppsflyerWithoutActivityStartsWhenOneAttaches() {
        val engine = engineWithoutActivity()
        engine.dartExecutor.callFromDart("privacy_plugin", "initAppsflyer", mapOf("devKey" to "dev-key"))
        assertFalse(appsFlyer.started)
        // Without an activity, the init is held back and getAppsflyerId answers an empty string.
        assertEquals("", engine.dartExecutor.callFromDart("privacy_plugin", "getAppsflyerId").value)

        // Attaching an activity runs the held-back start.
        engine.plugins.attachToActivity(activity)

        assertTrue(appsFlyer.started)
        assertEquals(appsFlyer.getAppsFlyerUID(activity), engine.dartExecutor.callFromDart("privacy_plugin", "getAppsflyerId").value)
    }

    @Test
    fun conversionAndCampaignDataComeThroughTheListener() {
        assertEquals("", call("getConversionData").value)
        assertEquals("", call("getCampaignData").value)
        call("initAppsflyer", "devKey" to "dev-key")
        val listener = appsFlyer.conversionListener!!

        // With no conversion data yet, app-open attribution supplies both the media source and the
        // campaign.
        listener.onAppOpenAttribution(mutableMapOf("media_source" to "open", "campaign" to "spring"))
        assertEquals("open", call("getConversionData").value)
        assertEquals("spring", call("getCampaignData").value)

        // Once conversion data arrives, it takes precedence: af_status is answered lower-cased, a
        // non-string campaign gives an empty string, and the later app-open attribution changes
        // nothing.
        listener.onConversionDataSuccess(mutableMapOf("af_status" to "Organic", "campaign" to 7))
        listener.onAppOpenAttribution(mutableMapOf("media_source" to "late"))
        assertEquals("organic", call("getConversionData").value)
        assertEquals("", call("getCampaignData").value)

        // A media_source in the conversion data takes precedence over af_status.
        listener.onConversionDataSuccess(mutableMapOf("media_source" to "ads", "af_status" to "Organic"))
        assertEquals("ads", call("getConversionData").value)
    }

    @Test
    fun diiaIsFoundAndOnlyItsExactHostsAreDiiaUrls() {
        assertEquals(false, call("isDiiaInstalled").value)
        installDiia()
        assertEquals(true, call("isDiiaInstalled").value)

        assertEquals(true, call("isDiiaUrl", "url" to "https://diia.app/auth").value)
        assertEquals(true, call("isDiiaUrl", "url" to "https://diia.page.link/x").value)
        // Matching is on the exact host, so a www subdomain is not a Diia URL.
        assertEquals(false, call("isDiiaUrl", "url" to "https://www.diia.app/auth").value)
    }

    @Test
    fun launchDiiaIntentOpensDiiaOrElseItsStorePage() {
        // Without Diia, the call answers false and opens the store page instead.
        assertEquals(false, call("launchDiiaIntent", "url" to "https://diia.app/auth").value)
        assertEquals(store, started().dataString)

        installDiia()
        assertEquals(true, call("launchDiiaIntent", "url" to "https://diia.app/auth").value)
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("ua.gov.diia.app", intent.`package`)
        assertEquals("https://diia.app/auth", intent.dataString)
    }

    @Test
    fun handleIntentUriStartsABrowsableIntentWithoutComponentOrGrants() {
        // The URI asks for an explicit component and some launch flags; the started intent must
        // carry neither, only the https data and the browsable category.
        val uri = "intent://open/page#Intent;scheme=https;component=com.other/.Secret;launchFlags=0xc3;end"
        assertEquals(true, call("handleIntentUri", "intentUri" to uri).value)

        val intent = started()
        assertEquals("https://open/page", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertEquals(0, intent.flags and 0xc3)
    }

    @Test
    fun handleIntentUriFallsBackWhenNothingOpensIt() {
        // With checkActivities on, starting an intent that nothing resolves throws, so only the
        // two VIEW targets registered below can open.
        shadowOf(activity.application).checkActivities(true)
        for (target in listOf("https://example.com/fallback", store)) {
            val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "b.B" } }
            packageManager.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(target)), browser)
        }

        // The myapp scheme resolves to nothing, so the percent-encoded fallback URL opens and the
        // call answers true; without a fallback the store page opens and the call answers false.
        val withFallback = "intent://x#Intent;scheme=myapp;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end"
        assertEquals(true, call("handleIntentUri", "intentUri" to withFallback).value)
        assertEquals("https://example.com/fallback", started().dataString)
        assertEquals(false, call("handleIntentUri", "intentUri" to "intent://x#Intent;scheme=myapp;end").value)
        assertEquals(store, started().dataString)
    }

    @Test
    fun installerPackageAndMoveToBackground() {
        // With no install source recorded, the answer is an empty string.
        assertEquals("", call("getInstallerPackage").value)
        packageManager.setInstallSourceInfo("com.pelrenor.mind", "com.android.vending", "com.android.vending")
        assertEquals("com.android.vending", call("getInstallerPackage").value)

        call("moveToBackground")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun missingArgumentsNoActivityAndBadInputAreErrors() {
        for (method in listOf("getBuildConfigString", "initAppsflyer", "setAppsflyerUserId", "launchDiiaIntent", "isDiiaUrl", "handleIntentUri")) {
            // The method name is the assertion message, so a failure names the call that did not
            // answer INVALID_ARGUMENT.
            assertEquals(method, "INVALID_ARGUMENT", call(method).errorCode)
        }
        // An int extra whose value is not a number makes the URI unparseable, which the plugin
        // reports as INTENT_ERROR.
        assertEquals("INTENT_ERROR", call("handleIntentUri", "intentUri" to "intent:#Intent;i.n=abc;end").errorCode)
        assertTrue(call("noSuchMethod").notImplemented)

        val dart = engineWithoutActivity().dartExecutor
        // Methods that start an activity answer NO_ACTIVITY on an engine with none attached.
        assertEquals("NO_ACTIVITY", dart.callFromDart("privacy_plugin", "launchDiiaIntent", mapOf("url" to "https://diia.app")).errorCode)
        assertEquals("NO_ACTIVITY", dart.callFromDart("privacy_plugin", "handleIntentUri", mapOf("intentUri" to "intent:#Intent;end")).errorCode)
    }
}
