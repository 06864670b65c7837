package unnamed;

import java.util.Random;

public final class StringCodec {
    public static String encode(String text) {
        if (text == null) {
            return null;
        } else if (text.length() == 0) {
            return "";
        } else {
            // Widen every character to a high byte and a low byte.
            String source = text;
            int length = text.length();
            if (length == 0) {
                text = "";
            } else {
                String wide = "";

                for(int index = 0; index < length; ++index) {
                    String ch = source.substring(index, index + 1);
                    int code;
                    if ((code = ch.hashCode()) > 255) {
                        wide = new StringBuffer().append(wide).append(String.valueOf((char)(code >> 8))).append(String.valueOf((char)(code & 255))).toString();
                    } else {
                        wide = new StringBuffer().append(wide).append(String.valueOf((char)0)).append(ch).toString();
                    }
                }

                text = wide;
            }

            source = text;
            length = text.length();
            String result = "";
            Random random = new Random();

            // Write each byte as two hex digits with a random digit mixed in at a rotating position.
            for(int index = 0; index < length; ++index) {
                String high = Integer.toHexString(source.substring(index, index + 1).hashCode() >> 4);
                String low = Integer.toHexString(source.substring(index, index + 1).hashCode() & 15);
                String randomText = Integer.toString(random.nextInt());
                String noise = randomText.substring(randomText.length() - 1, randomText.length());
                if (index % 3 == 0) {
                    result = new StringBuffer().append(result).append(noise).append(high).append(low).toString();
                } else if (index % 3 == 1) {
                    result = new StringBuffer().append(result).append(high).append(noise).append(low).toString();
                } else {
                    result = new StringBuffer().append(result).append(high).append(low).append(noise).toString();
                }
            }

            return result;
        }
    }
}
