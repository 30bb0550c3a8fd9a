package com.hp.tis.ewo.global;

import java.nio.charset.StandardCharsets;

/**
 * Turns a client token into the text that is sent to the server.
 */
public class TokenCrypter {

    /**
     * The token bytes in uppercase hexadecimal format (see HexCodec).
     */
    public static String encode(byte[] token) {
        // The bytes are decoded as UTF-8 first, so invalid sequences become replacement characters
        // before the hex step.
        return HexCodec.toHexadecimal(new String(token, StandardCharsets.UTF_8));
    }
}
