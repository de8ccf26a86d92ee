package com.pelrenor.mind

import callFromDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startConfiguresChannelAndPrivacyPlugin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

        assertEquals("native_alarms", activity.methodChannel.name)
        assertSame(messenger, activity.methodChannel.messenger)
        assertNotNull(activity.alarmRestorer)
        val reply = messenger.callFromDart("privacy_plugin", "getBuildConfigString", mapOf("key" to "APPLICATION_ID"))
        assertEquals("com.pelrenor.mind", reply.value)
    }
}
