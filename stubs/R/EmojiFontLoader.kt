// Stand-in for EmojiCompat's font request loader. The font provider is a device service, so the
// fetch stands in for it with the font file that the loader was given.
package R

import a.LoadCallback

import android.content.Context

import java.io.File

class EmojiFontLoader(
    @JvmField val context: Context,
    private val fontFile: File,
    @JvmField var loadCallback: LoadCallback?
) {
    @JvmField
    val lock = Any()

    /** Status 0 when the font file can be read, else 1, the provider's "font not found". */
    fun fetchFonts() = FontResult(if (fontFile.canRead()) 0 else 1, fontFile.path)

    fun cleanUp() {
        synchronized(lock) {
            loadCallback = null
        }
    }

    class FontResult(@JvmField val statusCode: Int, @JvmField val path: String)
}
