/*
 * Holds one account record that is read from and written to a binary data stream in a fixed field
 * order. Text fields pass through StringDecoder on read and StringCodec on write, while numbers
 * travel as raw ints and one long. The stream carries no field tags, so the constructor and write
 * must list the fields in the same order; changing one side makes every later field misread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AccountInfo {
    public String accountName;
    public String password;
    public String sessionKey;
    public String region;
    public int serial;
    public String nickname;
    private String secret;
    public int coins;
    public String avatar;
    public int balance;
    public String orderNo;
    private long expireTime;
    
    /**
     * Reads twelve fields in sequence; a stream that ends early makes a DataInputStream read throw
     * IOException, and no object is built.
     */
    public AccountInfo(DataInputStream din) throws IOException {
        accountName = StringDecoder.decode(din.readUTF());
        password = StringDecoder.decode(din.readUTF());
        sessionKey = StringDecoder.decode(din.readUTF());
        region = StringDecoder.decode(din.readUTF());
        serial = din.readInt();
        nickname = StringDecoder.decode(din.readUTF());
        expireTime = din.readLong();
        secret = StringDecoder.decode(din.readUTF());
        coins = din.readInt();
        avatar = StringDecoder.decode(din.readUTF());
        balance = din.readInt();
        orderNo = StringDecoder.decode(din.readUTF());
    }

    public final void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(StringCodec.encode(accountName));
        stream.writeUTF(StringCodec.encode(password));
        stream.writeUTF(StringCodec.encode(sessionKey));
        stream.writeUTF(StringCodec.encode(region));
        stream.writeInt(serial);
        stream.writeUTF(StringCodec.encode(nickname));
        stream.writeLong(expireTime);
        stream.writeUTF(StringCodec.encode(secret));
        stream.writeInt(coins);
        stream.writeUTF(StringCodec.encode(avatar));
        stream.writeInt(balance);
        stream.writeUTF(StringCodec.encode(orderNo));
    }

    /**
     * Compares the stored expiry against the current clock in milliseconds. For example, an
     * expireTime of 1000 counts as expired once the clock reads 1001, and a value equal to the
     * current time does not.
     */
    public final boolean isExpired() {
        System.out.println(expireTime + "<" + System.currentTimeMillis() + "?");
        if (expireTime < System.currentTimeMillis())
            return true;
        else
            return false;
    }

}
