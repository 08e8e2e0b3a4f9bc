package alneza;

import com.ionspin.kotlin.crypto.util.LibsodiumRandom;

/** Random backed by libsodium's CSPRNG. */
public final class SecureRandom implements Random {
    private SecureRandom() {}

    static public final SecureRandom INSTANCE = new SecureRandom();

    @Override
    public byte[] bytes_NTtOWj4(int count) {
        return LibsodiumRandom.INSTANCE.buf_NTtOWj4(count);
    }

    @Override
    public double nextDouble() {
        // Eight bytes give 64 bits, of which only the top 53 are kept below.
        final byte[] buf = bytes_NTtOWj4(8);
        long bits = 0L;
        int i = 0;
        for (final byte b : buf) {
            // Bytes are packed little-endian; the 0xFF mask stops sign extension, so byte -1 adds
            // 255 in its slot, not all ones.
            bits |= ((long) b & 0xFFL) << (i * 8);
            i++;
        }
        // Top 53 random bits scaled into [0, 1)
        return (bits >>> 11) / (double) (1L << 53);
    }

    @Override
    public int nextInt(int bound) {
        return LibsodiumRandom.INSTANCE.uniform_IKrLr70(bound);
    }
}
