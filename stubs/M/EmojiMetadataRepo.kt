// Stand-in for EmojiCompat's metadata repo under its short name: the emoji typeface and its metadata.
package M

import android.graphics.Typeface

import java.nio.ByteBuffer

class EmojiMetadataRepo(@JvmField val typeface: Typeface, @JvmField val metadataList: ByteBuffer)
