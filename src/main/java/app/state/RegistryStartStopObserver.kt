/*
 * Mirrors a lifecycle's started state onto a StateRegistry: ON_START sets its isStarted flag true,
 * ON_STOP sets it false, and any other event leaves the flag unchanged.
 */
package app.state

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

public class RegistryStartStopObserver : LifecycleEventObserver {
    @JvmField
    val registry: StateRegistry

    public constructor(registry: StateRegistry) {
        this.registry = registry
    }

    public override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            registry.isStarted = true
            return
        }
        if (event == Lifecycle.Event.ON_STOP) {
            registry.isStarted = false
        }
    }
}
