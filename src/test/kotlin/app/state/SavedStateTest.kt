/*
 * Checks that SavedStateProvider registers itself under the Restarter key and saves its class
 * names. Also checks that RegistryStartStopObserver changes StateRegistry.isStarted only on start
 * and stop.
 */
package app.state

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.Lifecycle
import com.pichillilorenzo.flutter_inappwebview_android.in_app_browser.InAppBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateTest {
    @Test
    fun providerRegistersAndSavesClassNamesInInsertionOrder() {
        val registry = StateRegistry()
        val provider = SavedStateProvider(registry)
        @Suppress("UNCHECKED_CAST")
        (provider.target as LinkedHashSet<String>).addAll(listOf("b.Second", "a.First", "b.Second"))

        assertSame(provider, registry.savers["androidx.savedstate.Restarter"])
        assertEquals(listOf("b.Second", "a.First"), provider.saveState().getStringArrayList("classes_to_restore"))
        // A provider built around an InAppBrowserActivity saves an empty bundle.
        assertTrue(SavedStateProvider(InAppBrowserActivity()).saveState().isEmpty)
    }

    @Test
    fun observerFollowsStartAndStopOnly() {
        val owner = ProcessLifecycleOwner()
        val registry = StateRegistry()
        val observer = RegistryStartStopObserver(registry)

        observer.onStateChanged(owner, Lifecycle.Event.ON_START)
        // ON_RESUME here, and ON_DESTROY below, leave the flag as the preceding start or stop set
        // it.
        observer.onStateChanged(owner, Lifecycle.Event.ON_RESUME)
        assertTrue(registry.isStarted)
        observer.onStateChanged(owner, Lifecycle.Event.ON_STOP)
        observer.onStateChanged(owner, Lifecycle.Event.ON_DESTROY)
        assertFalse(registry.isStarted)
    }
}
