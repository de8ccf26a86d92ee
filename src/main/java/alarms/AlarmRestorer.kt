/*
 * Re-registers with AlarmManager each stored alarm still in the future, as an exact wakeup
 * broadcast to AlarmReceiver. It reads the id-keyed JSON map that the app keeps in shared
 * preferences.
 */
package alarms

import jsontype.MapTypeHolder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.pelrenor.mind.AlarmReceiver

class AlarmRestorer(private val context: Context) {
    /** Schedules again every stored alarm whose time is still ahead, then clears the restore flag. */
    fun restoreAlarms() {
        val sharedPreferences = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
        val alarmsJson = sharedPreferences.getString("scheduled_alarms", "{}")
        @Suppress("UNCHECKED_CAST")
        val scheduledAlarms = Gson().fromJson(alarmsJson, MapTypeHolder().type)
            as Map<Int, Map<String, JsonElement>>? ?: emptyMap()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()

        // The id is both the intent extra and the PendingIntent request code, so restoring twice
        // replaces the earlier alarm instead of adding a second one.
        for ((id, alarm) in scheduledAlarms) {
            val time = alarm["time"]?.asLong ?: continue
            // Alarms at or before now are dropped, not fired late.
            if (time <= now) continue
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("id", id)
                putExtra("title", alarm["title"]?.asString)
                putExtra("body", alarm["body"]?.asString)
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        }

        // The flag is cleared even when nothing was scheduled.
        sharedPreferences.edit().putBoolean("restore_alarms_needed", false).apply()
    }
}
