package com.pelrenor.mind

import alarms.AlarmRestorer

import android.content.Context
import android.content.Intent

import app.privacy.PrivacyPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    @JvmField
    var alarmRestorer: AlarmRestorer? = null
    lateinit var methodChannel: MethodChannel
    @JvmField
    val channelName = "native_alarms"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        flutterEngine.plugins.add(PrivacyPlugin())

        // Finishes a restore that BootReceiver could not complete; a failure is only printed, as
        // there, so the flag stays set for the next start.
        alarmRestorer = AlarmRestorer(this)
        val sharedPreferences = getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
        if (sharedPreferences.getBoolean("restore_alarms_needed", false)) {
            try {
                alarmRestorer?.restoreAlarms()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * getIntent() keeps the latest intent; handleLaunchIntent clears its flags once sent, so a
     * later resume does not send the same tap again.
     */
    override fun onResume() {
        super.onResume()
        // Also check for notification opens when app resumes
        val currentIntent = getIntent()
        if (currentIntent != null) {
            handleLaunchIntent(currentIntent)
        }
    }

    /**
     * methodChannel is lateinit, so calling this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    fun handleLaunchIntent(intent: Intent) {
        val openedFromNotification = intent.getBooleanExtra("opened_from_notification", false)
        val openedFromAlarm = intent.getBooleanExtra("opened_from_alarm", false)

        // Missing extras default to id 0 and empty strings. When both flags are set, "alarm" wins
        // as the source.
        if (openedFromNotification || openedFromAlarm) {
            val notificationId = intent.getIntExtra("notification_id", 0)
            val notificationTitle = intent.getStringExtra("notification_title") ?: ""
            val notificationBody = intent.getStringExtra("notification_body") ?: ""

            // Send the tap data over the method channel
            val source = if (openedFromAlarm) "alarm" else "notification"
            methodChannel.invokeMethod("onNativeAlarmOpened", mapOf(
                "id" to notificationId,
                "title" to notificationTitle,
                "body" to notificationBody,
                "timestamp" to System.currentTimeMillis(),
                "source" to source
            ), null)
            intent.removeExtra("opened_from_notification")
            intent.removeExtra("opened_from_alarm")
        }
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
