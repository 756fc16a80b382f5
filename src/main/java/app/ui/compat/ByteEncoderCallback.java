package app.ui.compat;

import kotlin.jvm.functions.Function1;

/** Formats one byte as two lowercase hex digits, for joinToString over a byte array. */
public final class ByteEncoderCallback implements Function1<Byte, CharSequence> {
    public final int kind;

    public ByteEncoderCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Byte value) {
        return String.format("%02x", value & 0xff);
    }
}
