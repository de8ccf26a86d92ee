/*
 * Boots MainActivity the way a launcher would and listens as Dart on the alarm channel. It then
 * fires a native alarm broadcast and feeds the resulting notification's tap intent back into the
 * live activity.
 */
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.pelrenor.mind.AlarmReceiver
import com.pelrenor.mind.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric, as the launcher does, then lets an alarm fire and
 * taps its notification; prints what reaches the Dart side. Not a test: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).create()
        val messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        // Registered after create but before start, so events the activity sends while starting or
        // resuming are printed.
        messenger.listenFromDart("native_alarms") { call, _ ->
            println("Dart side got on native_alarms: ${call.method} ${call.arguments}")
        }
        controller.start().resume().visible()
        val version = messenger.callFromDart("privacy_plugin", "getBuildConfigString", mapOf("key" to "VERSION_NAME"))
        println("Started MainActivity; privacy_plugin answers VERSION_NAME = ${version.value}")

        val context = RuntimeEnvironment.getApplication()
        context.sendBroadcast(
            Intent(context, AlarmReceiver::class.java).putExtra("id", 7).putExtra("title", "Bedtime").putExtra("body", "Wind down")
        )
        // The broadcast is only queued; idling the main looper runs AlarmReceiver before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() throws unless the alarm posted exactly one notification.
        val notification = shadowOf(manager).allNotifications.single()
        println("Alarm fired; notification: ${notification.extras.getString("android.title")}")
        // Goes through onNewIntent of the running activity rather than a fresh launch.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
    }
}
