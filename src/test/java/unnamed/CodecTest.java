package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {

    @Test
    public void encodeDecodeRoundTrip() {
        String text = "player1 充值失败，联网失败\u00ff\u0100\uffff\u0000";
        String encoded = StringCodec.encode(text);
        assertEquals(6 * text.length(), encoded.length());
        assertEquals(text, StringDecoder.decode(encoded));
        assertEquals("-1", StringDecoder.decode(encoded.substring(1)));
    }
}
