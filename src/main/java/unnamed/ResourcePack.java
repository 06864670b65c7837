/*
 * Loads a packed resource file into memory and hands out its entries by name. The constructor
 * reads the whole file once: parseIndex turns the index into parallel arrays of keys, lengths and
 * offsets, and the entries follow back to back in one data block. get copies an entry's bytes out
 * of that block and, when they start with the four HEADER bytes, unpacks the rest with decompress.
 * After release clears the arrays, get can no longer be used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack {
    /**
     * entryKeys, entryLengths and entryOffsets are parallel arrays indexed by entry number.
     */
    private byte[][] entryKeys;
    private short[] entryLengths;
    public int[] entryOffsets;
    public byte[] data;
    private int indexLength;
    private int entryCount;
    private int totalLength;
    /**
     * Marks an entry as compressed; HEADER_ALT differs only in its last byte and marks an entry
     * that get returns as stored.
     */
    public static final byte[] HEADER = new byte[]{10, 11, 12, 33};
    public static final byte[] HEADER_ALT = new byte[]{10, 11, 12, 46};

    public ResourcePack(String path) {
        try {
            // Any failure, including a missing resource, leaves the pack empty instead of
            // throwing.
            InputStream resource = "o".getClass().getResourceAsStream(path);
            this.load(resource);
            resource.close();
        } catch (Exception e) {
        }

    }

    // Layout: total length, index length, entry count, index, then entry data.
    private void load(InputStream input) {
        if (input != null) {
            try {
                byte[] header = new byte[4];
                input.read(header);
                this.totalLength = GameCanvas.readInt(header);
                input.read(header);
                this.indexLength = GameCanvas.readInt(header);
                input.read(header);
                this.entryCount = GameCanvas.readInt(header);
                byte[] index = new byte[this.indexLength];
                input.read(index);
                this.parseIndex(index);
                // The data block is whatever follows the 12 header bytes and the index: a total of
                // 1000 with an index of 88 gives 900 bytes.
                this.data = new byte[this.totalLength - this.indexLength - 12];
                input.read(this.data);
            } catch (IOException e) {
            }

        }
    }

    public final void release() {
        this.entryKeys = null;
        this.entryLengths = null;
        this.entryOffsets = null;
        this.data = null;
        System.gc();
    }

    public final byte[] get(String name) {
        int entry = this.findEntry(name);
        // The entry's bytes are copied out, so the caller gets its own array.
        byte[] bytes = new byte[this.entryLengths[entry]];
        System.arraycopy(this.data, this.entryOffsets[entry], bytes, 0, bytes.length);
        int kind = 0;
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            byte[] header = new byte[4];
            input.read(header);

            // kind ends as 0 when all four bytes equal HEADER, 2 when the first three match and
            // the fourth equals HEADER_ALT's, and 1 otherwise.
            for(int index = 2; index >= 0; --index) {
                if (header[index] != HEADER[index]) {
                    kind = 1;
                }
            }

            if (kind == 0 && header[3] != HEADER[3]) {
                if (header[3] == HEADER_ALT[3]) {
                    kind = 2;
                } else {
                    kind = 1;
                }
            }

            // Only entries with the compressed header are unpacked.
            if (kind == 0) {
                // The stream is already past the four header bytes, so only the packed body is
                // decoded; kinds 1 and 2 return the copied bytes with their header.
                decompress(input, output, 0);
                bytes = output.toByteArray();
            }

            return bytes;
        } catch (Exception e) {
        }

        // If decoding throws, the raw copied bytes are returned.
        return bytes;
    }

    // LZSS decoding with a 4 KB sliding window.
    private static int decompress(ByteArrayInputStream input, ByteArrayOutputStream output, int mode) {
        int state = 0;
        int copied = 0;
        int matchLength = 0;
        int matchOffset = 0;
        // Writes start at 4078, that is 4096 minus 18, so back-references made before the window
        // fills read zeros.
        byte[] window = new byte[4113];
        int written = 0;
        int position = 4078;
        int flags = 0;

        while (true) {
            // Copies a back-reference one byte per pass into both the window and the output,
            // masking with 0xfff so offsets wrap around the window.
            if (state == 2 && copied <= matchLength) {
                byte value = window[matchOffset + copied & 0xfff];
                window[position++] = value;
                output.write(value);
                position &= 0xfff;
                copied++;
                written++;
                continue;
            }

            // flags keeps the current flag byte in its low eight bits with ones above it; each
            // shift exposes the next flag, and after eight shifts bit 8 becomes zero, so a new
            // flag byte is read.
            if (((flags >>>= 1) & 0x100) == 0) {
                int read;
                if ((read = input.read()) == -1) {
                    break;
                }

                flags = read | 0xff00;
            }

            // A set flag bit means one literal byte, written to the output and into the window.
            if ((flags & 1) == 1) {
                int read;
                if ((read = input.read()) != -1) {
                    window[position++] = (byte) read;
                    position &= 0xfff;
                    output.write((byte) read);
                    written++;
                    state = 1;
                    continue;
                }
            } else {
                int low;
                int high;
                if ((low = input.read()) != -1 && (high = input.read()) != -1) {
                    // A clear bit means a two-byte reference: the offset is the first byte plus
                    // the second byte's high nibble moved up to bits 8 to 11, and the length is
                    // the low nibble plus 2. Bytes 0x34 and 0xA5 give offset 0xA34 and length 7,
                    // and since copying runs while copied <= matchLength, 8 bytes come out.
                    matchOffset = low | (high & 0xf0) << 4;
                    matchLength = (high & 0xf) + 2;
                    copied = 0;
                    state = 2;
                    continue;
                }
            }

            break;
        }

        // get ignores this count; it is -1 when nothing was written.
        return written == 0 ? -1 : written;
    }

    private int findEntry(String name) {
        // The name is trimmed and compared as bytes in the platform's default encoding.
        byte[] bytes = name.trim().getBytes();

        // Returns the first matching entry in index order, or -1 when none matches.
        for(int index = 0; index < this.entryOffsets.length; ++index) {
            if (this.keyMatches(index, bytes)) {
                return index;
            }
        }

        return -1;
    }

    // Compares the name without its first character against the stored key.
    private boolean keyMatches(int entry, byte[] name) {
        // The stored key must be one byte shorter than the name, so for the name /a.png (6 bytes)
        // only the 5-byte key a.png matches.
        if (name.length - 1 != this.entryKeys[entry].length) {
            return false;
        } else {
            for(int index = 1; index < name.length; ++index) {
                if (name[index] != this.entryKeys[entry][index - 1]) {
                    return false;
                }
            }

            return true;
        }
    }

    // Each index line is a 4-byte length followed by the key, ended by a carriage return.
    private void parseIndex(byte[] index) {
        this.entryKeys = new byte[this.entryCount][];
        this.entryOffsets = new int[this.entryCount];
        this.entryLengths = new short[this.entryCount];
        int lineStart = 0;
        int entry = 0;
        int offset = 0;

        for(int position = 0; position < index.length; ++position) {
            // A line ends at a byte 13 or at the final index byte, and is used only when more than
            // four bytes come before that end, so lines with an empty key are skipped.
            if ((index[position] == 13 || position == index.length - 1) && position - lineStart - 4 > 0) {
                // The length is read big-endian from the line's first four bytes and kept as a
                // short, so only its low 16 bits count.
                this.entryLengths[entry] = (short)(index[lineStart] << 24 | index[lineStart + 1] << 16 | index[lineStart + 2] << 8 | index[lineStart + 3] & 255);
                // Offsets are running sums of the lengths in index order: lengths 10, 20 and 5
                // give offsets 0, 10 and 30.
                this.entryOffsets[entry] = offset;
                offset += this.entryLengths[entry];
                int keyLength = position - lineStart - 4;
                this.entryKeys[entry] = new byte[keyLength];

                for(int keyIndex = 0; keyIndex < keyLength; ++keyIndex) {
                    this.entryKeys[entry][keyIndex] = index[lineStart + 4 + keyIndex];
                }

                // The next line starts just after the terminating byte, which is never part of a
                // key.
                lineStart = position + 1;
                ++entry;
            }
        }

    }
}
