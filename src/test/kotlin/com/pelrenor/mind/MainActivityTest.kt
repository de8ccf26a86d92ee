/*
 * Checks MainActivity's side of the "native_alarms" channel. The channel and privacy plugin exist
 * after start, and an intent opened from a notification sends one onNativeAlarmOpened event to
 * Dart, whether it arrives at launch or through onNewIntent.
 */
package com.pelrenor.mind

import android.content.Intent
import callFromDart
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dartCalls = ArrayList<MethodCall>()

    /** Starts MainActivity with [intent], the Dart side listening on "native_alarms". */
    private fun launch(intent: Intent): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // Registered between create and start, so an event sent during start or resume is
        // recorded.
        controller.get().flutterEngine.dartExecutor.binaryMessenger.listenFromDart("native_alarms") { call, _ ->
            dartCalls.add(call)
        }
        return controller.start().resume()
    }

    /**
     * Returns the arguments of the latest event, which are sent as a map.
     */
    private fun lastEvent() = dartCalls.last().arguments as Map<*, *>

    @Test
    fun startConfiguresChannelAndPrivacyPlugin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

        // The channel is bound to the engine's own messenger.
        assertEquals("native_alarms", activity.methodChannel.name)
        assertSame(messenger, activity.methodChannel.messenger)
        assertNotNull(activity.alarmRestorer)
        val reply = messenger.callFromDart("privacy_plugin", "getBuildConfigString", mapOf("key" to "APPLICATION_ID"))
        assertEquals("com.pelrenor.mind", reply.value)
    }

    @Test
    fun tapOnNotificationSendsTheAlarmToDartOnce() {
        val controller = launch(
            Intent().putExtra("opened_from_notification", true).putExtra("notification_id", 5)
                .putExtra("notification_title", "Sleep").putExtra("notification_body", "Bed")
        )

        assertEquals("onNativeAlarmOpened", dartCalls.single().method)
        val event = lastEvent()
        assertEquals(5, event["id"])
        assertEquals("Sleep", event["title"])
        assertEquals("Bed", event["body"])
        assertEquals("notification", event["source"])
        // Only the type of timestamp is checked, since its value depends on the clock.
        assertTrue(event["timestamp"] is Long)

        // Stopping and restarting with the same intent sends no second event, so each intent is
        // handled once.
        controller.pause().stop().restart().start().resume()
        assertEquals(1, dartCalls.size)
    }

    @Test
    fun plainLaunchSendsNothingAndANewIntentSendsItsOwnEventWhereAlarmWins() {
        val controller = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(dartCalls.isEmpty())

        // With both flags set, the event's source is "alarm", not "notification".
        controller.pause().newIntent(
            Intent().putExtra("opened_from_notification", true).putExtra("opened_from_alarm", true)
                .putExtra("notification_id", 9)
        ).resume()

        assertEquals(1, dartCalls.size)
        assertEquals(9, lastEvent()["id"])
        assertEquals("alarm", lastEvent()["source"])
        // The new intent also replaces the activity's intent.
        assertEquals(9, controller.get().intent.getIntExtra("notification_id", 0))
        // A later pause and resume does not send the event again.
        controller.pause().resume()
        assertEquals(1, dartCalls.size)
    }
}
