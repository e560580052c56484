/*
 * Generates pseudo-random bytes with SHA-1: each 20-byte output block is the hash state after
 * compressing a prepared block that ends in a 64-bit counter and a 0x80 marker. transform is the
 * shared working array, with the message schedule in words 0 to 79, a byte count in word 81 and
 * the five hash words in 82 to 86. nextBytes needs state 1 or 2, finishes the padding once after
 * seeding, then hashes one block per 20 bytes requested, with sha1Transform as the compression
 * step.
 */
package app.core.util;

public class Sha1Prng {

    //maskTopBit
    public final static int[] HEAD_MASK = { 0x80000000, 0x00800000, 0x00008000,
            0x00000080 };

    /**
     * Indexed by offset, the count of bytes already used in the counter's first word. With offset
     * 1 the counter's top three bytes (>>>40) fill that word, the next four (SHIFT_LOW, >>>8) fill
     * the next, and its last byte (SHIFT_TAIL, <<24) leads the third word beside HEAD_MASK[1], the
     * 0x80 marker at byte 1.
     */
    public final static int[] SHIFT_HIGH = { 0, 40, 48, 56 };

    public final static int[] SHIFT_LOW = { 0, 8, 16, 24 };

    public final static int[] SHIFT_TAIL = { 0, 24, 16, 8 };

    /** 0 - unseeded; 1 - just seeded; 2 - used */
    public transient int state;

    /** Contains the input/output values from the SHA1 function */
    public transient int[] transform = new int[87];

    /** This is used to count the number of bytes used */
    public transient long byteCount;

    /** Holder for hashed output */
    public transient byte[] output;

    /**
     * Position of the next unused byte in output; 20 - out of output data
     */
    public transient int outputPosition;

    /** Used for the next value */
    public transient long counter;

    /** Holder for deep copies */
    public transient int[] copies;

    /**
     * Starts from SHA-1's initial hash values with nothing counted; outputPosition 20 marks output
     * empty. copies holds 5 saved hash words, a 16-word second block at 5 to 20, and 16 saved
     * block words at 21 to 36.
     */
    public Sha1Prng() {
        this.transform[82] = 0x67452301;
        this.transform[83] = 0xefcdab89;
        this.transform[84] = 0x98badcfe;
        this.transform[85] = 0x10325476;
        this.transform[86] = 0xc3d2e1f0;
        this.byteCount = 0;
        this.copies = new int[16 + 21];
        this.output = new byte[20];
        this.outputPosition = 20;
        this.counter = 0;
        this.state = 0;
    }
    /**
     * Keeps the low 4 - offset bytes of the shifted counter so bytes already in the word survive
     * the |=.
     */
    public static final int CLEAR_MASK[] = {0xffffffff,0x00ffffff,0x0000ffff,0x000000ff};

    public synchronized void nextBytes(byte[] bytes) {

        if (bytes == null) {
            throw new NullPointerException("bytes == null");
        }

        int temp = 0;
        if (this.transform[81] != 0) {
            // Word index for the counter from the byte count: 20 bytes gives (20 + 7) >> 2 = 6;
            // zero is kept apart because the formula would give 1.
            temp = (this.transform[81] + 7) >> 2;
        }
        if (this.state == 0) {
            throw new IllegalStateException("No seed supplied!");
        }
        // First call after seeding: saves the hash words, zeroes words temp + 3 to 17, and writes
        // the bit length, 8 per counted byte plus 64 for the counter, so 20 bytes gives 224. Under
        // 48 bytes it goes in words 14 and 15; otherwise in copies[19..20], the last two words of
        // the second block.
        if (this.state == 1) {
            System.arraycopy(this.transform, 82, this.copies, 0, 5);
            for (int i = temp + 3; i < 18; ++i) {
                this.transform[i] = 0;
            }
            final long bits = (8 * this.byteCount) + 64;

            if (transform[81] < 48) {
                this.transform[14] = (int) (bits >>> 32);
                this.transform[15] = (int) (bits & 0xffffffffl);
            }
            else {
                this.copies[19] = (int) (bits >>> 32);
                this.copies[20] = (int) (bits & 0xffffffffl);
            }
            this.outputPosition = 20;
        }
        this.state = 2;
        if (bytes.length == 0) {
            return;
        }
        int position = 0;
        // Leftover hash bytes go first: after a 30-byte request outputPosition is 10, so a
        // following 5-byte request takes output[10..14] without hashing.
        int pending =
                (20 - this.outputPosition) < (bytes.length - position) ? (20 - this.outputPosition)
                        : (bytes.length - position);
        if (pending > 0) {
            System
                    .arraycopy(this.output, this.outputPosition, bytes, position,
                            pending);
            this.outputPosition += pending;
            position += pending;
        }
        if (position >= bytes.length) {
            return;
        }
        final int offset = (transform[81] & 3);

        do {
            if (offset == 0) {
                this.transform[temp] = (int) (this.counter >>> 32);
                this.transform[temp + 1] = (int) (this.counter & 0xffffffffl);
                this.transform[temp + 2] = HEAD_MASK[0];
            }
            else {
                this.transform[temp] |= (CLEAR_MASK[offset] & (this.counter >>> SHIFT_HIGH[offset]));
                this.transform[temp + 1] = (int) ((this.counter >>> SHIFT_LOW[offset]) & 0xffffffffl);
                this.transform[temp + 2] = (int) ((this.counter << SHIFT_TAIL[offset]) | HEAD_MASK[offset]);
            }

            // sha1Transform overwrites words 16 to 79, so words 16 and 17 are moved to the start
            // of the second block beforehand.
            if (this.transform[81] > 48) {
                this.copies[5] = this.transform[16];
                this.copies[6] = this.transform[17];
            }
            sha1Transform(transform);
            // Over 48 bytes, block words 0 to 15 are parked in copies[21..36] while the second
            // block is hashed into the same state, then put back.
            if (this.transform[81] > 48) {
                System.arraycopy(this.transform, 0, this.copies, 21, 16);
                System.arraycopy(this.copies, 5, this.transform, 0, 16);
                sha1Transform(this.transform);
                System.arraycopy(this.copies, 21, this.transform, 0, 16);
            }
            ++this.counter;
            // Hash words go out big-endian, four bytes each, filling all 20 output bytes.
            for (int m = 0, n = 0; m < 5; ++m) {
                final int r = this.transform[82 + m];
                this.output[n++] = (byte) (r >>> 24);
                this.output[n++] = (byte) (r >>> 16);
                this.output[n++] = (byte) (r >>> 8);
                this.output[n++] = (byte) r;
            }

            this.outputPosition = 0;
            pending = (20) < (bytes.length - position) ? 20 : (bytes.length - position);
            if (pending > 0) {
                System.arraycopy(this.output, 0, bytes, position, pending);
                position += pending;
                this.outputPosition += pending;
            }
        } while (position < bytes.length);
    }

    /**
     * Compresses w[0..15] into the hash words w[82..86] using SHA-1's standard constants and round
     * functions; it expands the schedule into w[16..79] in place, so callers must save anything
     * they keep there.
     */
    public static void sha1Transform(final int[] w) {
        int a = w[82];
        int b = w[83];
        int c = w[84];
        int d = w[85];
        int e = w[86];
        int i;

        for (i = 16; i < 80; ++i) {
            final int value = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (value << 1) | (value >>> 31);
        }

        for (i = 0; i < 20; ++i) {
            final int temp = r0(w, i, a, b, c, d, e);
            e = d;
            d = c;
            c = rol(b, 30);
            b = a;
            a = temp;
        }

        for (i = 20; i < 40; ++i) {
            final int temp = r1(w, i, a, b, c, d, e);
            e = d;
            d = c;
            c = rol(b, 30);
            b = a;
            a = temp;
        }

        for (i = 40; i < 60; ++i) {
            final int temp = r2(w, i, a, b, c, d, e);
            e = d;
            d = c;
            c = rol(b, 30);
            b = a;
            a = temp;
        }
        for (i = 60; i < 80; ++i) {
            final int temp = r3(w, i, a, b, c, d, e);
            e = d;
            d = c;
            c = rol(b, 30);
            b = a;
            a = temp;
        }
        w[82] += a;
        w[83] += b;
        w[84] += c;
        w[85] += d;
        w[86] += e;
    }

    private final static int rol(final int value, final int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    /**
     * r0 uses the choose function, r2 majority, r1 and r3 parity; each returns e + constant + w[i]
     * + rol(a, 5) + f.
     */
    private final static int r0(final int[] w, final int i, final int a, final int b, final int c, final int d, final int e) {
        return e + (0x5a827999 + w[i] + rol(a, 5) + ((b & c) | (~b & d)));
    }

    private final static int r1(final int[] w, final int i, final int a, final int b, final int c, final int d, final int e) {
        return e + (0x6ed9eba1 + w[i] + rol(a, 5) + (b ^ c ^ d));
    }

    private final static int r2(final int[] w, final int i, final int a, final int b, final int c, final int d, final int e) {
        return e + ((0x8f1bbcdc + w[i]) + rol(a, 5) + ((b & c) | (b & d) | (c & d)));
    }

    private final static int r3(final int[] w, final int i, final int a, final int b, final int c, final int d, final int e) {
        return e + ((0xca62c1d6 + w[i]) + rol(a, 5) + (b ^ c ^ d));
    }

}
