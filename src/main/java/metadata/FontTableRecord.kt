package metadata

import java.nio.ByteBuffer

/** Where the emoji metadata table of a font starts, as CompatHelper.readFontMetadata finds it. */
class FontTableRecord {
    var buffer: ByteBuffer? = null
    var tableStart: Int = 0
    var tableOffset: Int = 0
    var value: Short = 0
}
