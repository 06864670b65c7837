/*
 * Turns a string of byte-valued characters into text. Each pair of characters becomes one 16-bit
 * char, with the first as the high byte.
 */
package unnamed;

/**
 * 十六进制辅助方法（StringDecoder 用）
 */
public final class HexCodec {

    /** 十六进制字符转 0..15，其他字符为 0 */
    static int nibble(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return 0;
    }

    /** 每两个字符（高字节、低字节）合成一个字符，忽略末尾单个字符 */
    static String decode(String bytes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i + 1 < bytes.length(); i += 2) {
            // The low character is OR-ed in unmasked, so each input character is expected to be
            // below 256; for example 0x12 and 0x34 give 0x1234.
            text.append((char) ((bytes.charAt(i) << 8) | bytes.charAt(i + 1)));
        }
        return text.toString();
    }
}
