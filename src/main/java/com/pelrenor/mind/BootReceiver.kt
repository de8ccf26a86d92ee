/*
 * On boot or app replacement, records in flutter_prefs that alarms need restoring and then tries
 * to restore them at once through AlarmRestorer.
 */
package com.pelrenor.mind

import alarms.AlarmRestorer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // Flag that the alarms need restoring
                val sharedPreferences = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
                // The flag is written before restoring, so if restoreAlarms throws, MainActivity's
                // start-up check still finds the flag and tries again; this receiver never clears
                // it.
                sharedPreferences.edit().putBoolean("restore_alarms_needed", true).apply()

                // Try to restore alarms right away
                try {
                    val alarmRestorer = AlarmRestorer(context)
                    alarmRestorer.restoreAlarms()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
