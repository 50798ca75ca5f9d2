package unnamed;

/**
 * Unpacks a packed pak entry. The packed stream is a list of tokens: a byte c below 128
 * is followed by c + 1 literal bytes; a byte c of 128 or more copies (c & 127) + 3 bytes
 * from the given distance back in the output, the distance being the next two bytes
 * (big-endian).
 */
public final class Decompressor {
    public static byte[] decode(byte[] src, int offset, int unpackedSize) {
        byte[] out = new byte[unpackedSize];
        int pos = 0;
        while (pos < unpackedSize) {
            int c = src[offset++] & 0xFF;
            if (c < 128) {
                System.arraycopy(src, offset, out, pos, c + 1);
                offset += c + 1;
                pos += c + 1;
            } else {
                int from = pos - (((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF));
                offset += 2;
                for (int n = (c & 127) + 3; n > 0; n--) {
                    out[pos++] = out[from++];
                }
            }
        }
        return out;
    }
}
