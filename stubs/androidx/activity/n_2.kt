// Stand-in for a dispatcher of androidx.activity under its short name: it holds a pending runnable.
package androidx.activity

class n_2 {
    @JvmField
    var pendingRunnable: Runnable? = null
}
