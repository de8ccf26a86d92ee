// Stand-in for EmojiCompat's metadata loader callback under its short name; the library's caller
// hands in the implementation.
package a

import M.EmojiMetadataRepo

import android.content.Context

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

abstract class LoadCallback {
    abstract fun onLoaded(repo: EmojiMetadataRepo)

    abstract fun onFailed(throwable: Throwable?)

    companion object {
        /** The font file mapped read-only; null when it can't be opened. */
        @JvmStatic
        fun mapFile(context: Context, path: String): MappedByteBuffer? = try {
            RandomAccessFile(path, "r").channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
        } catch (e: IOException) {
            null
        }
    }
}
