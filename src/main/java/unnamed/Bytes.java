/*
 * Static helpers read and write signed and unsigned values of one, two, three or four bytes at an
 * offset, with the most significant byte first.
 */
package unnamed;

// Big-endian reads and writes of numbers in byte arrays.
public final class Bytes {

    private Bytes() {
    }

    public static int readByte(byte[] data, int pos) {
        // Sign-extends, so byte 0xFF reads as -1.
        return data[pos];
    }

    public static int readUnsignedByte(byte[] data, int pos) {
        // Masking keeps the range 0 to 255, so 0xFF reads as 255.
        return data[pos] & 255;
    }

    public static int readShort(byte[] data, int pos) {
        // The short cast sign-extends: bytes 0xFF 0xFE give -2.
        return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
    }

    public static int readInt(byte[] data, int pos) {
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    public static void writeShort(byte[] data, int pos, int value) {
        // Only the low 16 bits are stored; higher bits are dropped.
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    public static void writeMedium(byte[] data, int pos, int value) {
        // Stores the low 24 bits in three bytes.
        data[pos] = (byte) (value >> 16);
        data[pos + 1] = (byte) (value >> 8);
        data[pos + 2] = (byte) value;
    }

    public static void writeInt(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }
}
