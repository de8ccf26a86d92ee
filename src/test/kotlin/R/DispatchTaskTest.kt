/*
 * Runs DispatchTask, built from an int kind and a target object, and checks the effect each kind
 * has on its target. Kind 0 loads the emoji metadata of a font written by fontWithMeta and reports
 * to a Recorder, and kind 1 reports connection types. Kinds 2 to 4 act on an activity menu, a
 * pending runnable and an ObjectPool, and kind 5 drives ProcessLifecycleOwner. Kinds 6 to 9 cover
 * the rest, including a target of the wrong type.
 */
package R

import M.EmojiMetadataRepo
import W0.NetworkCallbackHolder
import a.LoadCallback
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Menu
import androidx.activity.n_2
import androidx.fragment.app.v_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.state.RegistryStartStopObserver
import app.state.StateRegistry
import com.appsflyer.AFLogger
import d1.FontPrefetchHolder
import h.ObjectPool
import i1.ResourceHolder
import io.flutter.plugin.platform.r_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Keeps whichever of the two LoadCallback results arrives, so a test can check that the other
     * one stayed null.
     */
    private class Recorder : LoadCallback() {
        var repo: EmojiMetadataRepo? = null
        var failure: Throwable? = null

        override fun onLoaded(repo: EmojiMetadataRepo) {
            this.repo = repo
        }

        override fun onFailed(throwable: Throwable?) {
            failure = throwable
        }
    }

    /** A font file whose one table is an OpenType 'meta' table holding [entries] (tag to data). */
    private fun fontWithMeta(vararg entries: Pair<String, ByteArray>): File {
        // The meta table is a 16-byte header whose fourth int is the entry count, then one 12-byte
        // record per entry (tag, offset from the table start, length), then the data in entry
        // order. For "dlng" with 1 byte and "Emji" with 5, the header is 40 bytes, the table is 46
        // bytes and the data sits at offsets 40 and 41.
        val header = 16 + 12 * entries.size
        val meta = ByteBuffer.allocate(header + entries.sumOf { it.second.size })
        meta.putInt(1).putInt(0).putInt(0).putInt(entries.size)
        var offset = header
        for ((tag, data) in entries) {
            // Each tag has to be four ASCII characters to keep its record at 12 bytes.
            meta.put(tag.toByteArray()).putInt(offset).putInt(data.size)
            offset += data.size
        }
        entries.forEach { meta.put(it.second) }
        // The font wraps the table in a 12-byte header, whose short at byte 4 is the table count
        // of 1, and a single 16-byte table record, so the table starts at offset 28; the example
        // above gives a 74-byte file.
        val font = ByteBuffer.allocate(28 + meta.capacity())
        font.putInt(0x00010000).putShort(1).putShort(0).putShort(0).putShort(0)
        font.put("meta".toByteArray()).putInt(0).putInt(28).putInt(meta.capacity()).put(meta.array())
        return File.createTempFile("emoji", ".ttf").apply { writeBytes(font.array()) }
    }

    private fun loadFont(file: File) = Recorder().also { DispatchTask(0, EmojiFontLoader(context, file, it)).run() }

    @Test
    fun kind0LoadsTheEmojiMetadataOfTheFont() {
        val metadata = byteArrayOf(1, 2, 3, 4, 5)
        val callback = Recorder()
        val loader = EmojiFontLoader(context, fontWithMeta("dlng" to byteArrayOf(9), "Emji" to metadata), callback)

        DispatchTask(0, loader).run()

        val repo = callback.repo!!
        assertNotNull(repo.typeface)
        // Only the five Emji bytes come back, not the dlng byte just before them, so the returned
        // buffer is bounded to that one entry.
        assertArrayEquals(metadata, ByteArray(repo.metadataList.remaining()).also { repo.metadataList.get(it) })
        assertNull(loader.loadCallback)
    }

    @Test
    fun kind0ReportsAnUnreadableFileOrAFontWithoutEmojiMetadata() {
        val unreadable = loadFont(File(context.cacheDir, "missing.ttf"))
        // A missing file makes fetchFonts answer status 1, and that code appears in the failure
        // message.
        assertEquals("fetchFonts result is not OK. (1)", unreadable.failure?.message)
        assertNull(unreadable.repo)

        val noEmoji = loadFont(fontWithMeta("dlng" to byteArrayOf(9)))
        assertNotNull(noEmoji.failure)
        assertNull(noEmoji.repo)
    }

    @Test
    fun kind1ReportsTheActiveNetworksConnectionTypes() {
        val results = ArrayList<List<String>>()
        val holder = NetworkCallbackHolder(context, object : NetworkCallbackHolder.Callback {
            override fun onResult(types: List<String>) {
                results.add(types)
            }
        })
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The active network gets Wi-Fi and VPN transports; the report lists them in the mapper's
        // own order.
        connectivity.setNetworkCapabilities(holder.connectivity.value.activeNetwork, capabilities)

        DispatchTask(1, holder).run()
        // Without active network info, the second run reports "none".
        connectivity.setActiveNetworkInfo(null)
        DispatchTask(1, holder).run()

        assertEquals(listOf(listOf("wifi", "vpn"), listOf("none")), results)
    }

    @Test
    fun kinds2To4InvalidateTheMenuRunThePendingRunnableAndEmptyThePool() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val menusBefore = activity.menus
        DispatchTask(2, v_2(activity)).run()
        // The menu rebuild is posted, so it only shows up after the looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(menusBefore + 1, activity.menus)

        var runs = 0
        val dispatcher = n_2().apply { pendingRunnable = Runnable { runs++ } }
        DispatchTask(3, dispatcher).run()
        // The second run finds no runnable left, so the count stays at 1.
        DispatchTask(3, dispatcher).run()
        assertEquals(1, runs)
        assertNull(dispatcher.pendingRunnable)

        val pool = ObjectPool().apply { kept.add("kept") }
        DispatchTask(4, pool).run()
        assertTrue(pool.kept.isEmpty())
    }

    @Test
    fun kind5DispatchesPauseThenStopToTheObservers() {
        val registry = StateRegistry().apply { isStarted = true }
        val events = ArrayList<Lifecycle.Event>()
        val owner = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false }
        owner.lifecycle.addObserver(RegistryStartStopObserver(registry))
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> events.add(event) })

        DispatchTask(5, owner).run()

        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events)
        assertFalse(registry.isStarted)
        assertTrue(owner.stopSent)
        assertEquals(Lifecycle.State.CREATED, owner.lifecycle.currentState)

        // With startedCounter at 1 no stop goes out: the state stays STARTED and stopSent stays
        // false.
        val stillStarted = ProcessLifecycleOwner().apply { pauseSent = false; stopSent = false; startedCounter = 1 }
        DispatchTask(5, stillStarted).run()
        assertEquals(Lifecycle.State.STARTED, stillStarted.lifecycle.currentState)
        assertFalse(stillStarted.stopSent)
    }

    @Test
    fun kinds6To8AndTheTypeCheck() {
        var logger: Any? = null
        // Kind 6 hands AFLogger to a function target.
        DispatchTask(6, { it: Any? -> logger = it }).run()
        assertSame(AFLogger, logger)

        val fonts = FontPrefetchHolder()
        DispatchTask(7, fonts).run()
        assertNotNull(fonts.helper.manager.defaultFont)

        val platform = r_2()
        DispatchTask(8, platform).run()
        assertEquals(false, platform.flag)

        DispatchTask(9, ResourceHolder()).run()
        // Kind 9 casts its target, so any other type fails at run time with ClassCastException.
        assertTrue(runCatching { DispatchTask(9, "not a holder").run() }.exceptionOrNull() is ClassCastException)
    }
}

/**
 * Counts onCreateOptionsMenu calls, which makes an invalidated menu observable.
 */
class MenuActivity : Activity() {
    var menus = 0

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menus++
        return true
    }
}
