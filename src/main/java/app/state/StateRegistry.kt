package app.state

class StateRegistry {
    @JvmField
    val savers = LinkedHashMap<String, StateSaver>()

    /** Set on ON_START and cleared on ON_STOP by RegistryStartStopObserver. */
    @JvmField
    var isStarted = false

    /**
     * A key that is registered again replaces its saver. It keeps its first position in the order.
     */
    fun register(key: String, saver: StateSaver) {
        savers[key] = saver
    }
}
