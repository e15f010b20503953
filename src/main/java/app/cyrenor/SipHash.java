/*
 * Computes a 64-bit SipHash-style hash of a byte array or string under a fixed 128-bit key, with
 * two compression rounds per 8-byte block and four finalization rounds. hash reads the input as
 * little-endian 64-bit words through u8to64_le, mixes each into four state words with a lambda
 * running the shared round body, and folds the state into one long. All state is local to each
 * call; calls share only the static key words.
 */
package app.cyrenor;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public final class SipHash {

    private static final byte[]
            /**
             * Used when a hash is requested for <code>null</code>.
             */
            EMPTY = new byte[0]
            ,

            /**
             * 16-byte key.
             */
            DEFAULT_KEY = new byte[16];

    // Static fields initialize in textual order, so DEFAULT_KEY must stay declared above these
    // two, which split it into little-endian words from bytes 0 to 7 and bytes 8 to 15.
    private static final long
            K0 = u8to64_le(SipHash.DEFAULT_KEY, 0),
            K1 = u8to64_le(SipHash.DEFAULT_KEY, 8);


    // Shape of the round lambda in hash; taking a Round lets one body serve both round counts.
    @SuppressWarnings("unused")
    private interface SipRound {
        void run(Round r);
    }


    private enum Round {
        COMPRESSION(2), FINALIZATION(4);

        private final int rounds;

        Round(int rounds)
        {
            this.rounds = rounds;
        }
    }


    // A null string hashes the same as an empty one; other strings are encoded with the platform
    // default charset, so the result depends on that charset.
    @SuppressWarnings("unused")
    public static long hash_str(String str)
    {
        if (str == null)
            return SipHash.hash(null);
        else
            return SipHash.hash(str.getBytes());
    }


    public static long hash(byte[] data)
    {
        if (data == null)
            data = SipHash.EMPTY;

        // The state words sit in one-element arrays because the lambda may only capture
        // effectively final variables, and the arrays let it update them in place. offset is the
        // length rounded down to a multiple of 8 and off the leftover byte count: 13 bytes give
        // offset 8 and off 5. Only the low byte of the length survives the shift into b: 300 bytes
        // leave 44 in its top byte.
        @SuppressWarnings("DuplicateExpressions")
        long
                v0[] = {8317987319222330741L},
                v1[] = {7237128888997146477L},
                v2[] = {7816392313619706465L},
                v3[] = {8387220255154660723L},

                offset = data.length - data.length % 8,
                off = data.length & 7,
                b = ((long) data.length) << 56;

        v3[0] ^= K1;
        v2[0] ^= K0;
        v1[0] ^= K1;
        v0[0] ^= K0;

        // Runs r.rounds rounds of the same add, rotate and XOR sequence on the captured state.
        SipRound sipRound = (r) -> {
            for (int i = 0; i < r.rounds; ++i) {
                v0[0] += v1[0];
                v1[0] = rotl(v1[0], 13);
                v1[0] ^= v0[0];
                v0[0] = rotl(v0[0], 32);
                v2[0] += v3[0];
                v3[0] = rotl(v3[0], 16);
                v3[0] ^= v2[0];
                v0[0] += v3[0];
                v3[0] = rotl(v3[0], 21);
                v3[0] ^= v0[0];
                v2[0] += v1[0];
                v1[0] = rotl(v1[0], 17);
                v1[0] ^= v2[0];
                v2[0] = rotl(v2[0], 32);
            }
        };

        // Each full block is XORed into v3 before its rounds and into v0 after them.
        for (int i = 0; i < offset; i += 8) {
            long m = u8to64_le(data, i);
            v3[0] ^= m;

            sipRound.run(Round.COMPRESSION);

            v0[0] ^= m;
        }

        // Packs the tail bytes little-endian below the length byte: with off 5, i=5 puts the first
        // tail byte at shift 0 and i=1 puts the last byte at shift 32.
        for (int i = 1; i <= off; ++i)
            b |= ((long) (data[data.length - i] & 0xff)) << (8 * (off - i));

        v3[0] ^= b;

        sipRound.run(Round.COMPRESSION);

        v0[0] ^= b;
        v2[0] ^= 0xff;

        sipRound.run(Round.FINALIZATION);

        return v0[0] ^ v1[0] ^ v2[0] ^ v3[0];
    }


    // The 0xff masks stop negative bytes from sign-extending across the long; offset+7 must still
    // lie inside p.
    private static long u8to64_le(byte[] p, int offset)
    {
        return ((long) (p[offset + 0] & 0xff)) |
                ((long) (p[offset + 1] & 0xff) << 8) |
                ((long) (p[offset + 2] & 0xff) << 16) |
                ((long) (p[offset + 3] & 0xff) << 24) |
                ((long) (p[offset + 4] & 0xff) << 32) |
                ((long) (p[offset + 5] & 0xff) << 40) |
                ((long) (p[offset + 6] & 0xff) << 48) |
                ((long) (p[offset + 7] & 0xff) << 56);
    }


    // Rotates x left by b bits; the rounds pass 13, 16, 17, 21 and 32.
    private static long rotl(long x, int b)
    {
        return (x >>> (64 - b)) | (x << b);
    }


    private SipHash()
    {
        // disable
    }
}
