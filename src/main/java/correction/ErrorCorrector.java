/*
 * Copies one codeword block, or every parts-th codeword of it, into an int array, runs ZXing's
 * Reed-Solomon decoder over the MaxiCode GF(64) field, and writes the values back to the same byte
 * positions. A decode failure surfaces as ZXing's ChecksumException.
 */
package correction;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

/** Reed-Solomon correction of a MaxiCode codeword block over GF(64). */
public final class ErrorCorrector {
    /** How many interleaved parts a block of modes 1 and 2 is split into. */
    public final int parts;
    public final ReedSolomonDecoder rs = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);

    public ErrorCorrector(int parts) { this.parts = parts; }

    /**
     * Corrects the block in place: mode 0 takes every codeword, modes 1 and 2 the even and the odd
     * positions. Returns how many codewords were corrected.
     */
    public int correctErrors(byte[] codewords, int start, int dataCount, int ecCount, int mode)
            throws ChecksumException {
        int step = mode == 0 ? 1 : parts;
        int first = start + (mode == 0 ? 0 : mode - 1);
        // With parts 2, a block of 84 data and 40 error codewords splits into halves of 62 words,
        // each checked with 40/2 = 20 error codewords; mode 1 starts at start, mode 2 at start +
        // 1.
        int[] block = new int[(dataCount + ecCount) / step];
        // Masking with 0x3F keeps the 6-bit symbol and drops the byte's sign extension.
        for (int i = 0; i < block.length; i++) block[i] = codewords[first + i * step] & 0x3F;
        int corrected;
        try {
            corrected = rs.decodeWithECCount(block, ecCount / step);
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
        for (int i = 0; i < block.length; i++) codewords[first + i * step] = (byte) block[i];
        return corrected;
    }
}
