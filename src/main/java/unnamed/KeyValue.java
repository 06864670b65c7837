/*
 * Holds one named setting whose name and value are each stored as a UTF string, passed through
 * StringDecoder on read and StringCodec.encode on write, in that field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeyValue {
    public String name;
    public String value;

    public KeyValue(DataInputStream input) throws IOException {
        this.name = StringDecoder.decode(input.readUTF());
        this.value = StringDecoder.decode(input.readUTF());
    }

    public final void write(DataOutputStream output) throws IOException {
        output.writeUTF(StringCodec.encode(this.name));
        output.writeUTF(StringCodec.encode(this.value));
    }
}
