// Stand-in for EmojiCompat's metadata reader under its short name: finds the emoji metadata, the
// 'Emji' entry of the font's OpenType 'meta' table.
package U1

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MetadataReader {
    private const val META_TAG = 0x6d657461 // "meta"
    private const val EMJI_TAG = 0x456d6a69 // "Emji"

    /** The bytes of the 'Emji' entry; throws when the font has none. */
    @JvmStatic
    fun read(buffer: ByteBuffer): ByteBuffer {
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        val numTables = font.getShort(4).toInt() and 0xffff
        for (table in 0 until numTables) {
            val record = 12 + 16 * table
            if (font.getInt(record) != META_TAG) continue
            val meta = font.getInt(record + 8)
            for (entry in 0 until font.getInt(meta + 12)) {
                val dataMap = meta + 16 + 12 * entry
                if (font.getInt(dataMap) != EMJI_TAG) continue
                val offset = meta + font.getInt(dataMap + 4)
                font.limit(offset + font.getInt(dataMap + 8))
                font.position(offset)
                return font.slice()
            }
        }
        throw IOException("Cannot read metadata.")
    }
}
