package com.hp.tis.ewo.global;

import java.io.UnsupportedEncodingException;

/**
 * This code class provides methods to encode/decode data to/from Hexadecimal format.
 *
 */
public class HexCodec
{
    private static final String HEX_UNITS = "0123456789ABCDEF";

    private static final String HEX_CHARSET = "UTF-8";

    /**
     * Given a String, will return the hexadecimal representation of its UTF-8 bytes
     *
     * @param input
     *            parameter is the String to encode
     * @return String converted in uppercase hexadecimal format
     */
    public static String toHexadecimal(String input)
    {
        byte[] bytes;
        try
        {
            bytes = input.getBytes(HEX_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Each byte gives two uppercase digits, high nibble first. The mask keeps the
            // sign-extended byte within 0..15. Example: "é" is UTF-8 C3 A9, giving "C3A9".
            hex.append(HEX_UNITS.charAt(bytes[i] >>> 4 & 0xf));
            hex.append(HEX_UNITS.charAt(bytes[i] & 0xf));
        }

        return hex.toString();
    }

    /**
     * Given an uppercase hexadecimal String, this method will return the decoded UTF-8 String
     *
     * @param input
     *            is the hexadecimal String to be decoded
     * @return decoded String
     */
    public static String fromHexadecimal(String input)
    {
        // A trailing odd character is ignored. Input must be uppercase: any other character gets
        // -1 from indexOf and raises no exception.
        byte[] chr = new byte[(input.length()) / 2];
        for (int i = 0; i < (input.length()) / 2; i++)
        {
            // Example: "C3" gives 12*16+3 = 195, stored as the byte -61.
            chr[i] =
                    (byte) (HEX_UNITS.indexOf(input.substring(i * 2, (i * 2) + 1)) * 16 + HEX_UNITS.indexOf(input.substring((i * 2) + 1,
                            (i * 2) + 2)));
        }
        try
        {
            return new String(chr, HEX_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
