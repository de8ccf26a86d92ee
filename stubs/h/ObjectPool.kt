// Stand-in for a library's object pool under its short name: the objects that it keeps.
package h

class ObjectPool {
    @JvmField
    val kept = ArrayList<Any>()

    companion object {
        @JvmStatic
        fun clear(pool: ObjectPool) = pool.kept.clear()
    }
}
