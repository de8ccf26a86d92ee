/*
 * Turns an alarm broadcast into a high-priority notification, then drops that alarm from the
 * stored schedule. onReceive reads the id, title and body extras with defaults and creates the
 * sleep_reminders channel. It then builds a PendingIntent that reopens MainActivity with those
 * values and fills a builder from NotificationBuilders and the compat setting helpers, using a
 * scratch Notification as the source of default values. The notification is posted under the alarm
 * id. Afterwards the JSON map stored under scheduled_alarms in flutter_prefs is parsed, the id is
 * removed, and the map is written back; posting and storage failures are caught separately, so one
 * does not stop the other.
 */
package com.pelrenor.mind

import jsontype.MapTypeHolder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson

import compat.Api29Settings
import compat.BuilderOptions
import compat.BuilderSettings
import compat.IconSettings
import compat.InputHistorySettings
import compat.NotificationBuilders
import compat.NotificationPoster

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable in this override; if either is missing, nothing is shown
        // and nothing is removed.
        if (context == null || intent == null) return

        // The id serves as both the PendingIntent request code and the notification id, so alarms
        // sent without an id all fall back to 0 and share one notification slot.
        val id = intent.getIntExtra("id", 0)
        val title = intent.getStringExtra("title") ?: "Sleep Reminder"
        val body = intent.getStringExtra("body") ?: "Time to take care of your mental health"

        Log.d("AlarmReceiver", "\u23f0 Alarm received! ID=$id, Title=$title")

        val importance = NotificationManager.IMPORTANCE_HIGH
        val channelId = "sleep_reminders"
        // Creating a channel that already exists is allowed, so this step can run on every alarm
        // without failing.
        val channel = NotificationChannel(channelId, "Sleep Reminders", importance).apply {
            description = "Notifications for sleep and mental health reminders"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        Log.d("AlarmReceiver", "\ud83d\udd14 Showing notification: ID=$id, Title=$title")

        // Create intent to open app
        val openIntent = android.content.Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
            // closes any activities stacked above an existing MainActivity.
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
            // These extra keys are the ones MainActivity.handleLaunchIntent reads when it reports
            // the tap over the method channel.
            putExtra("opened_from_notification", true)
            putExtra("notification_id", id)
            putExtra("notification_title", title)
            putExtra("notification_body", body)
        }

        // Because the alarm id is the request code, there is one PendingIntent per id;
        // FLAG_UPDATE_CURRENT swaps in this alarm's extras, and FLAG_IMMUTABLE is mandatory for
        // apps targeting Android 12 and later.
        val pendingIntent = android.app.PendingIntent.getActivity(
            context,
            id,
            openIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                    android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Build the notification step by step on a platform builder
        val actions = ArrayList<Any?>()
        val invisibleActions = ArrayList<Any?>()
        val carActions = ArrayList<Any?>()
        // The scratch Notification supplies only field values such as time, icon, flags and
        // lights, which the builder chain below reads back.
        val notification = Notification()
        notification.`when` = System.currentTimeMillis()
        notification.audioStreamType = Notification.STREAM_DEFAULT
        val people = ArrayList<String>()

        // Title and text are cut to at most 5120 characters
        val fullTitle = "\u23f0 $title"
        // The title gets a prefix and the body a fixed suffix before the cut, so both count toward
        // the limit; for example, a 6000-character result keeps only its first 5120 characters.
        val contentTitle: CharSequence = if (fullTitle.length > 5120) fullTitle.subSequence(0, 5120) else fullTitle
        val fullText = "$body (Native Alarm)"
        val contentText: CharSequence = if (fullText.length > 5120) fullText.subSequence(0, 5120) else fullText

        notification.icon = android.R.drawable.ic_lock_idle_alarm // Use alarm icon
        val autoCancelFlags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.vibrate = longArrayOf(0, 250, 250, 250)
        notification.ledARGB = Color.GREEN
        notification.ledOnMS = 500
        notification.ledOffMS = 500
        // Clearing FLAG_SHOW_LIGHTS and then setting it leaves the flag set next to
        // FLAG_AUTO_CANCEL, so the flag tests below give auto-cancel true and ongoing,
        // only-alert-once and full-screen false.
        notification.flags = (autoCancelFlags and Notification.FLAG_SHOW_LIGHTS.inv()) or Notification.FLAG_SHOW_LIGHTS
        notification.defaults = Notification.DEFAULT_SOUND
        val compatExtras = Bundle()

        val builder = NotificationBuilders.create(context, channelId)
        builder.setWhen(notification.`when`).setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView).setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null)
            .setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(null, (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0).setProgress(0, 0, false)
        IconSettings.setLargeIcon(builder, null)
        // PRIORITY_HIGH governs heads-up display on releases without channels; from Android 8 on,
        // the channel's IMPORTANCE_HIGH governs it instead.
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_HIGH)
        if (actions.iterator().hasNext()) {
            throw ClassCastException()
        }
        builder.setShowWhen(true)
        BuilderOptions.setLocalOnly(builder, false)
        BuilderOptions.setGroup(builder, null)
        BuilderOptions.setSortKey(builder, null)
        BuilderOptions.setGroupSummary(builder, false)
        // The category and VISIBILITY_PRIVATE apply to this notification itself, while the channel
        // created above carries its own lockscreen visibility.
        BuilderSettings.setCategory(builder, "alarm")
        BuilderSettings.setColor(builder, Notification.COLOR_DEFAULT)
        BuilderSettings.setVisibility(builder, Notification.VISIBILITY_PRIVATE)
        BuilderSettings.setPublicVersion(builder, null)
        BuilderSettings.setSound(builder, notification.sound, notification.audioAttributes)
        for (person in people) {
            BuilderSettings.addPerson(builder, person)
        }

        // When carActions is empty this yields null, and setExtras then receives null.
        val platformExtras: Bundle? = if (carActions.size > 0) {
            val carBundle = Bundle()
            val carExtensions = carBundle.getBundle("android.car.EXTENSIONS") ?: Bundle()
            val carExtensionsCopy = Bundle(carExtensions)
            val invisibleActionsBundle = Bundle()
            if (carActions.size > 0) {
                if (carActions[0] == null) {
                    throw NullPointerException()
                }
                throw ClassCastException()
            }
            carExtensions.putBundle("invisible_actions", invisibleActionsBundle)
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle)
            carBundle.putBundle("android.car.EXTENSIONS", carExtensions)
            compatExtras.putBundle("android.car.EXTENSIONS", carExtensionsCopy)
            carBundle
        } else {
            null
        }

        builder.setExtras(platformExtras)
        InputHistorySettings.setRemoteInputHistory(builder, null)
        NotificationBuilders.setBadgeIconType(builder, Notification.BADGE_ICON_NONE)
        NotificationBuilders.setSettingsText(builder, null)
        NotificationBuilders.setShortcutId(builder, null)
        NotificationBuilders.setTimeoutAfter(builder, 0L)
        NotificationBuilders.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_ALL)
        // With a channel, sound, lights and vibration come from the channel
        if (!TextUtils.isEmpty(channelId)) {
            // channelId is a non-empty literal, so this branch always runs and overrides the
            // sound, defaults, lights and vibration set earlier on the builder.
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
        }
        if (invisibleActions.iterator().hasNext()) {
            throw ClassCastException()
        }
        // The two API 29 settings are applied only on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29Settings.setAllowSystemGeneratedContextualActions(builder, true)
            Api29Settings.setBubbleMetadata(builder, null)
        }
        val builtNotification = builder.build()

        try {
            // Posting again with the same id replaces a notification already shown under that id;
            // whether posting succeeds or throws, the storage cleanup below still runs.
            NotificationPoster(context).notify(id, builtNotification)
            Log.d("AlarmReceiver", "\u2705 Notification shown successfully")
        } catch (e: SecurityException) {
            Log.e("AlarmReceiver", "\u274c SecurityException showing notification: $e")
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "\u274c Error showing notification: $e")
        }

        // Remove the executed alarm from storage
        try {
            val sharedPreferences = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
            // A missing key yields "{}", which parses to an empty map; a stored JSON null parses
            // to null, which becomes an empty LinkedHashMap so that remove and toJson still work.
            val alarmsJson = sharedPreferences.getString("scheduled_alarms", "{}")

            val gson = Gson()
            @Suppress("UNCHECKED_CAST")
            val scheduledAlarms = gson.fromJson(alarmsJson, MapTypeHolder().type) as MutableMap<Any?, Any?>?
                ?: LinkedHashMap()

            // Remove executed alarm
            scheduledAlarms.remove(id)

            // The whole map is serialised again and saved with apply(), which writes
            // asynchronously; a parse error skips this write and leaves the stored JSON unchanged.
            val updatedJson = gson.toJson(scheduledAlarms)
            sharedPreferences.edit().putString("scheduled_alarms", updatedJson).apply()

            Log.d("AlarmReceiver", "\ud83d\uddd1\ufe0f Removed alarm $id from storage")
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "\u274c Error removing alarm from storage: $e")
        }
    }
}
