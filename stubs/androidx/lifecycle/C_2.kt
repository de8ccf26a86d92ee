// Stand-in for androidx.lifecycle's process lifecycle owner under its short name: d counts the
// started activities, e the resumed ones, g and h tell whether pause and stop were sent, and j is
// its registry.
package androidx.lifecycle

class C_2 : LifecycleOwner {
    @JvmField
    var d = 0
    @JvmField
    var e = 0
    @JvmField
    var g = true
    @JvmField
    var h = true
    @JvmField
    val j = Registry(this)

    override val lifecycle: Lifecycle
        get() = j

    class Registry(private val owner: LifecycleOwner) : Lifecycle() {
        private val observers = ArrayList<LifecycleObserver>()
        override var currentState = State.INITIALIZED

        override fun addObserver(observer: LifecycleObserver) {
            observers.add(observer)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }

        /** Dispatches [event]: moves the state and tells the observers. */
        fun e(event: Event) {
            currentState = event.targetState
            observers.toList().forEach { (it as? LifecycleEventObserver)?.onStateChanged(owner, event) }
        }
    }
}
