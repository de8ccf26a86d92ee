/*
 * Drives the native alarm path under Robolectric. Alarms stored as JSON in "flutter_prefs" are
 * scheduled again on boot, and on MainActivity start while restore_alarms_needed is set. A fired
 * alarm posts a notification whose tap intent carries the alarm to MainActivity, and only that
 * alarm is removed from storage.
 */
package com.pelrenor.mind

import alarms.AlarmRestorer
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * One hour ahead keeps this alarm in the future for the whole test, unlike the one stored at
     * 1000 ms.
     */
    private val ahead = System.currentTimeMillis() + 3_600_000

    @Before
    fun grantExactAlarms() {
        // Exact alarms must be allowed, since the restorer schedules with
        // setExactAndAllowWhileIdle.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * commit writes synchronously, so the JSON is in place before any broadcast or activity reads
     * it.
     */
    private fun store(json: String) = prefs.edit().putString("scheduled_alarms", json).commit()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun bootSchedulesStoredAlarmsThatAreStillAhead() {
        store("""{"1":{"title":"Sleep","body":"Bed","time":$ahead},"2":{"title":"Old","body":"Past","time":1000}}""")

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the boot broadcast; only alarm 1 is ahead of now, so exactly one alarm
        // is scheduled.
        idle()

        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(ahead, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, intent.component?.className)
        assertEquals(1, intent.getIntExtra("id", 0))
        assertEquals("Sleep", intent.getStringExtra("title"))
        assertEquals("Bed", intent.getStringExtra("body"))
        assertFalse(prefs.getBoolean("restore_alarms_needed", true))
    }

    @Test
    fun startRestoresWhenTheFlagIsStillSet() {
        store("""{"4":{"title":"Sleep","body":"Bed","time":$ahead}}""")
        prefs.edit().putBoolean("restore_alarms_needed", true).commit()

        // Setting the activity up is enough to restore, because the flag was left true.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertEquals(ahead, alarmManager.scheduledAlarms.single().triggerAtTime)
        assertFalse(prefs.getBoolean("restore_alarms_needed", true))
    }

    @Test
    fun firedAlarmNotifiesAndOnlyItLeavesStorage() {
        store("""{"1":{"title":"Sleep","body":"Bed","time":$ahead},"2":{"title":"Later","body":"B","time":${ahead + 1}}}""")
        AlarmRestorer(context).restoreAlarms()

        // Both alarms are scheduled, but only the one at ahead is fired, so alarm 2 must stay
        // stored.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.first { it.triggerAtTime == ahead })
        idle()

        // Firing the alarm also creates the sleep_reminders channel.
        assertEquals("Sleep Reminders", notificationManager.getNotificationChannel("sleep_reminders").name)
        val notification = shadowOf(notificationManager).getNotification(1)
        // The title gets a fixed symbol in front, and the text gets a " (Native Alarm)" suffix.
        assertEquals("\u23f0 Sleep", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Bed (Native Alarm)", notification.text(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(true, tap.getBooleanExtra("opened_from_notification", false))
        assertEquals(1, tap.getIntExtra("notification_id", 0))
        assertEquals("Sleep", tap.getStringExtra("notification_title"))
        assertEquals("Bed", tap.getStringExtra("notification_body"))
        // The rewritten JSON holds only alarm 2, with its time unchanged.
        assertEquals(
            """{"2":{"title":"Later","body":"B","time":${ahead + 1}}}""",
            prefs.getString("scheduled_alarms", null)
        )
    }

    @Test
    fun missingTitleAndBodyFallBackToTheDefaults() {
        // An alarm with only an id falls back to the default title and body.
        context.sendBroadcast(Intent(context, AlarmReceiver::class.java).putExtra("id", 3))
        idle()

        val notification = shadowOf(notificationManager).getNotification(3)
        assertEquals("\u23f0 Sleep Reminder", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Time to take care of your mental health (Native Alarm)", notification.text(Notification.EXTRA_TEXT))
    }
}
