/*
 * Kotlin function object that takes a Number's low byte and returns it as hex. For example, 10
 * gives "0a", 300 gives "2c", and -1 gives "ff", because a Byte formats as unsigned.
 */
package app.download;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Formats a byte as two lowercase hex digits.
public final class HexByteFormatter extends Lambda implements Function1 {
    public final int kind;

    public HexByteFormatter(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object byteValue) {
        if (this.kind == 0) {
            return String.format("%02x", ((Number) byteValue).byteValue());
        }
        return String.format("%02x", ((Number) byteValue).byteValue());
    }

    /**
     * Both shared instances have arity 1 and differ only in kind.
     */
    public static final HexByteFormatter HEX_FORMATTER = new HexByteFormatter(1, 0);
    public static final HexByteFormatter HEX_FORMATTER_WIDE = new HexByteFormatter(1, 1);
}
