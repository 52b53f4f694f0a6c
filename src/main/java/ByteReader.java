/**
 * Holds a byte array, the count of its usable bytes, and a read offset that starts at zero.
 */
final class ByteReader {

    protected int length;
    protected byte[] data;
    protected int offset;

    protected ByteReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
        this.offset = 0;
    }
}
