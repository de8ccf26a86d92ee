// Stand-in for androidx.lifecycle's process lifecycle owner: it counts the started and the resumed
// activities, tells whether pause and stop were sent, and dispatches through its registry.
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    @JvmField
    var startedCounter = 0
    @JvmField
    var resumedCounter = 0
    @JvmField
    var pauseSent = true
    @JvmField
    var stopSent = true
    @JvmField
    val registry = Registry(this)

    override val lifecycle: Lifecycle
        get() = registry

    class Registry(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = ArrayList<LifecycleObserver>()
        override var currentState = State.INITIALIZED

        /**
         * Unlike LifecycleRegistry, this sends a new observer no catch-up events.
         */
        override fun addObserver(observer: LifecycleObserver) {
            observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        /** Dispatches [event]: moves the state and tells the observers. */
        fun handleLifecycleEvent(event: Event) {
            currentState = event.targetState
            observers.toList().forEach { (it as? LifecycleEventObserver)?.onStateChanged(owner, event) }
        }
    }
}
