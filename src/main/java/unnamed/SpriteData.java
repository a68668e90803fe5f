/*
 * Parses one image record. The record holds an unsigned width byte, a signed header length byte, a
 * tagged header, and then frameCount rows of width bytes each. All fields are reset at the start
 * of read, and any exception is logged rather than thrown, so after a failure rows may be null or
 * only partly filled.
 */
package unnamed;

import java.io.DataInputStream;

public class SpriteData {

    public byte[][] rows;
    public byte[] data;
    public int width;
    public int frameCount;
    public int transparentIndex;
    public int originY;
    public int frameHeight;
    public byte format;
    public int paddingX;
    public int paddingY;
    public int dataOffset;

    public void read(DataInputStream stream, int length) {
        this.rows = null;
        this.data = null;
        this.width = 0;
        this.frameCount = 0;
        // A value of -1 marks the transparent index, padding and data offset as absent from the
        // header.
        this.transparentIndex = -1;
        this.originY = 0;
        this.frameHeight = 0;
        this.format = 0;
        this.paddingX = -1;
        this.paddingY = -1;
        this.dataOffset = -1;

        try {
            this.width = stream.readUnsignedByte();
            // The byte is signed, so a header longer than 127 bytes reads as negative and is
            // skipped as if it were empty.
            byte headerLength = stream.readByte();
            if (headerLength > 0) {
                this.data = new byte[headerLength];
                stream.readFully(this.data);
                int pos = 0;

                // the header is a sequence of tagged entries
                while (pos < headerLength) {
                    // Tags 0 and 4 carry one byte, and tags 1, 2 and 3 carry two 4-byte ints. Tag
                    // 5 records where the remaining header bytes start and ends parsing. Any other
                    // tag consumes only its own byte.
                    byte tag = this.data[pos];
                    ++pos;
                    switch (tag) {
                        case 0:
                            this.transparentIndex = Bytes.readByte(this.data, pos);
                            ++pos;
                            break;
                        case 1:
                            this.originY = Bytes.readInt(this.data, pos);
                            pos += 4;
                            this.frameHeight = Bytes.readInt(this.data, pos);
                            pos += 4;
                            this.format = 1;
                            break;
                        case 2:
                            this.originY = Bytes.readInt(this.data, pos);
                            pos += 4;
                            this.frameHeight = Bytes.readInt(this.data, pos);
                            pos += 4;
                            this.format = 2;
                            break;
                        case 3:
                            this.paddingX = Bytes.readInt(this.data, pos);
                            pos += 4;
                            this.paddingY = Bytes.readInt(this.data, pos);
                            pos += 4;
                            break;
                        case 4:
                            this.frameCount = this.data[pos];
                            ++pos;
                            break;
                        case 5:
                            this.dataOffset = pos;
                            pos = headerLength;
                    }
                }
            }

            if (this.frameCount == 0) {
                if (length <= 0) {
                    throw new Exception("length not specified and no height in user data!");
                }

                // Without a count in the header, the row count comes from the total length minus
                // one byte and the header. For example, a length of 97 with no header and a width
                // of 16 gives 96 / 16 = 6 rows. A width of 0 throws here, and the error is logged.
                this.frameCount = (length - 1 - headerLength) / this.width;
            }

            this.rows = new byte[this.frameCount][this.width];

            for (int row = 0; row < this.frameCount; ++row) {
                stream.readFully(this.rows[row]);
            }
        } catch (Exception e) {
            Log.showError("error reading image - " + e);
        }

    }
}
