// Stand-in for a Flutter engine internal (platform views) under its short name: it keeps the flag
// that it is told.
package io.flutter.plugin.platform

class r_2 {
    @JvmField
    var flag: Boolean? = null

    fun f(flag: Boolean) {
        this.flag = flag
    }
}
