/*
 * Record store filter that accepts a record when its first four bytes, read as a big-endian int,
 * equal the id given at construction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * int记录过滤器
 */
public final class IntRecordFilter implements RecordFilter {

    private int expectedId;

    public IntRecordFilter(int expectedId) {
        this.expectedId = expectedId;
    }

    public final boolean matches(byte[] candidate) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(
                    candidate);
            DataInputStream din = new DataInputStream(bin);
            // A record shorter than four bytes makes readInt throw EOFException, which is an
            // IOException. It is printed, and the record is treated as not matching.
            int id = din.readInt();
            din.close();

            if (id == expectedId) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
