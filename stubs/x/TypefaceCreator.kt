// Stand-in for the typeface compat helper under its short name: makes the Typeface from a fetched
// font file.
package x

import R.EmojiFontLoader

import android.content.Context
import android.graphics.Typeface

class TypefaceCreator {
    /** The typeface of the first result's file in [style]; null when it can't be made. */
    fun create(context: Context, results: Array<EmojiFontLoader.FontResult>, style: Int): Typeface? =
        try {
            Typeface.create(Typeface.createFromFile(results[0].path), style)
        } catch (e: RuntimeException) {
            null
        }

    companion object {
        @JvmField
        val impl = TypefaceCreator()
    }
}
