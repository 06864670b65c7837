/*
 * A label, URL and version record that can be built from a URL alone, with version 1 and no label,
 * or read back from a stream. Text passes through StringDecoder on read and StringCodec on write,
 * and both sides must keep the same field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Profile {
    public String label;
    public String url;
    public int version;

    public Profile(String url) {
        this.url = url;
        this.version = 1;
    }

    public Profile(DataInputStream dis) throws IOException {
        label = StringDecoder.decode(dis.readUTF());
        url = StringDecoder.decode(dis.readUTF());
        version = dis.readInt();
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(StringCodec.encode(label));
        stream.writeUTF(StringCodec.encode(url));
        stream.writeInt(version);
    }
}
