/*
 * Turns a string into hex digits mixed with random decimal digits, so encoding the same text twice
 * gives different output. encode first widens each character into a high and a low character, then
 * writes each of those as two hex digits plus one random digit. ConfigStore and KeyValue pass
 * stored strings through it before writeUTF.
 */
package unnamed;

import java.util.Random;

public final class StringCodec {
    public static String encode(String text) {
        // null and empty input come back unchanged.
        if (text == null) {
            return null;
        } else if (text.length() == 0) {
            return "";
        } else {
            // Widen every character to a high byte and a low byte.
            int length = text.length();
            if (length == 0) {
                text = "";
            } else {
                String wide = "";

                for(int index = 0; index < length; ++index) {
                    String ch = text.substring(index, index + 1);
                    int code = ch.hashCode();
                    // A one-character string's hashCode is that character's code, so 'A' (65)
                    // becomes char 0 then 'A', and code 0x4E2D becomes 0x4E then 0x2D.
                    if (code > 255) {
                        wide = wide + (char)(code >> 8) + (char)(code & 255);
                    } else {
                        wide = wide + (char)0 + ch;
                    }
                }

                text = wide;
            }

            length = text.length();
            String result = "";
            Random random = new Random();

            // Write each byte as two hex digits with a random digit mixed in at a rotating position.
            for(int index = 0; index < length; ++index) {
                // After widening every character is below 256, so it splits into two hex digits:
                // 0x4E gives 4 and e.
                String high = Integer.toHexString(text.substring(index, index + 1).hashCode() >> 4);
                String low = Integer.toHexString(text.substring(index, index + 1).hashCode() & 15);
                String randomText = Integer.toString(random.nextInt());
                String noise = randomText.substring(randomText.length() - 1, randomText.length());
                // The noise digit goes first, in the middle or last depending on index mod 3, so
                // every widened character takes exactly three output characters.
                if (index % 3 == 0) {
                    result = result + noise + high + low;
                } else if (index % 3 == 1) {
                    result = result + high + noise + low;
                } else {
                    result = result + high + low + noise;
                }
            }

            return result;
        }
    }
}
