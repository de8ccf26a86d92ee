// Stand-in for a library's font prefetch holder under its short name: it loads the default font
// ahead of use and keeps it.
package d1

import android.graphics.Typeface

class FontPrefetchHolder {
    @JvmField
    val helper = Helper()

    class Helper {
        @JvmField
        val manager = FontManager()
    }

    class FontManager {
        @JvmField
        var defaultFont: Typeface? = null

        fun prefetchDefaultFontManager() {
            defaultFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }
}
