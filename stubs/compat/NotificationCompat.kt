// Stand-ins for the notification compat helpers: each hands on to the platform's
// android.app.Notification.Builder or NotificationManager.
package compat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.net.Uri

object NotificationBuilders {
    @JvmStatic
    fun create(context: Context, channelId: String) = Notification.Builder(context, channelId)

    @JvmStatic
    fun setBadgeIconType(builder: Notification.Builder, icon: Int) = builder.setBadgeIconType(icon)

    @JvmStatic
    fun setSettingsText(builder: Notification.Builder, text: CharSequence?) = builder.setSettingsText(text)

    @JvmStatic
    fun setShortcutId(builder: Notification.Builder, shortcutId: String?) = builder.setShortcutId(shortcutId)

    @JvmStatic
    fun setTimeoutAfter(builder: Notification.Builder, durationMs: Long) = builder.setTimeoutAfter(durationMs)

    @JvmStatic
    fun setGroupAlertBehavior(builder: Notification.Builder, behavior: Int) =
        builder.setGroupAlertBehavior(behavior)
}

object BuilderOptions {
    @JvmStatic
    fun setLocalOnly(builder: Notification.Builder, localOnly: Boolean) = builder.setLocalOnly(localOnly)

    @JvmStatic
    fun setGroup(builder: Notification.Builder, groupKey: String?) = builder.setGroup(groupKey)

    @JvmStatic
    fun setSortKey(builder: Notification.Builder, sortKey: String?) = builder.setSortKey(sortKey)

    @JvmStatic
    fun setGroupSummary(builder: Notification.Builder, isGroupSummary: Boolean) =
        builder.setGroupSummary(isGroupSummary)
}

@Suppress("DEPRECATION")
object BuilderSettings {
    @JvmStatic
    fun setCategory(builder: Notification.Builder, category: String?) = builder.setCategory(category)

    @JvmStatic
    fun setColor(builder: Notification.Builder, argb: Int) = builder.setColor(argb)

    @JvmStatic
    fun setVisibility(builder: Notification.Builder, visibility: Int) = builder.setVisibility(visibility)

    @JvmStatic
    fun setPublicVersion(builder: Notification.Builder, notification: Notification?) =
        builder.setPublicVersion(notification)

    @JvmStatic
    fun setSound(builder: Notification.Builder, sound: Uri?, audioAttributes: AudioAttributes?) =
        builder.setSound(sound, audioAttributes)

    @JvmStatic
    fun addPerson(builder: Notification.Builder, uri: String) = builder.addPerson(uri)
}

object IconSettings {
    @JvmStatic
    fun setLargeIcon(builder: Notification.Builder, icon: Icon?) = builder.setLargeIcon(icon)
}

object InputHistorySettings {
    @JvmStatic
    fun setRemoteInputHistory(builder: Notification.Builder, text: Array<CharSequence>?) =
        builder.setRemoteInputHistory(text)
}

object Api29Settings {
    @JvmStatic
    fun setAllowSystemGeneratedContextualActions(builder: Notification.Builder, allowed: Boolean) =
        builder.setAllowSystemGeneratedContextualActions(allowed)

    @JvmStatic
    fun setBubbleMetadata(builder: Notification.Builder, data: Notification.BubbleMetadata?) =
        builder.setBubbleMetadata(data)
}

class NotificationPoster(private val context: Context) {
    fun notify(id: Int, notification: Notification) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
