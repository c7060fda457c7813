package com.normevik;

import java.util.HexFormat;

/** Hexadecimal en minúsculas para hashes (sha256 de replays y partes). */
public final class HexEncoding {
    private static final HexFormat LOWER = HexFormat.of();

    private HexEncoding() {
    }

    /** Two lower-case hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0". */
    public static String format(byte[] bytes) {
        return LOWER.formatHex(bytes);
    }
}
