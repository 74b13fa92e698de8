/*
 * Robolectric tests of the app's MaxiCode reader against ZXing's own, plus span iteration and the
 * delayed profile install. Symbols are built in the test: message lays out codewords for a mode,
 * and symbol adds Reed-Solomon error codewords and paints each bit on the 30 by 33 module grid
 * from MaxiCodeUtil.BIT_NUMBERS. Both readers must decode the result alike.
 */
package uz.jizzax.sayohat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.iterable.TextIterable;
import app.text.TextSpan;
import barcode.maxicode.MaxiCodeReader;
import parser.MaxiCodeUtil;

/** The MaxiCode reader, text iteration, the profile install start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Codeword values for shift to set B, latch to set B, numeric shift and padding.
     */
    private static final int SHIFT_B = 59, LATCH_B = 63, NS = 31, PAD = 33;

    /** Codewords of set A for the text. */
    private static int[] a(String text) {
        int[] w = new int[text.length()];
        // A character missing from set A gives -1.
        for (int i = 0; i < w.length; i++) w[i] = MaxiCodeUtil.SETS[0].indexOf(text.charAt(i));
        return w;
    }

    private static void setBits(int[] words, byte[] bits, int value) {
        for (int i = 0; i < bits.length; i++) {
            // Bit numbers are 1-based and listed most significant first; bit 7 (b = 6) is the top
            // bit, mask 32, of codeword 1.
            int b = bits[i] - 1;
            // Bits are only set, never cleared, so the target bits must start at zero.
            if ((value >> (bits.length - 1 - i) & 1) != 0) words[b / 6] |= 1 << (5 - b % 6);
        }
    }

    /** A pure symbol of the 144 codewords: error codewords added, modules placed by BIT_NUMBERS. */
    private static BinaryBitmap symbol(int[] words, int... damaged) {
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = new int[20];
        System.arraycopy(words, 0, primary, 0, 10);
        // Primary message: 10 data codewords plus 10 error codewords.
        rs.encode(primary, 10);
        System.arraycopy(primary, 0, words, 0, 20);
        for (int half = 0; half < 2; half++) {
            int[] block = new int[62];
            // Secondary codewords interleave: half 0 takes 20, 22, 24 and so on, half 1 takes 21,
            // 23 and so on, and each half gets 42 data and 20 error codewords.
            for (int i = 0; i < 42; i++) block[i] = words[20 + half + 2 * i];
            rs.encode(block, 20);
            for (int i = 0; i < 62; i++) words[20 + half + 2 * i] = block[i];
        }
        // XOR with 0x15 flips three bits of each listed codeword, making one error apiece.
        for (int d : damaged) words[d] ^= 0x15;
        // 10 pixels per module on a 30 by 33 grid.
        int m = 10, w = 30 * m, h = 33 * m;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = MaxiCodeUtil.BIT_NUMBERS[y][x];
                // -1 marks a module that is always dark, while any other negative number stays
                // light.
                if (bit == -1 || bit >= 0 && (words[bit / 6] >> (5 - bit % 6) & 1) != 0) {
                    // Odd rows shift right by half a module, 5 px, which gives the hexagonal
                    // offset.
                    for (int py = y * m; py < y * m + m; py++)
                        for (int px0 = x * m + (y & 1) * m / 2; px0 < x * m + (y & 1) * m / 2 + m; px0++)
                            px[py * w + px0] = 0xFF000000;
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    private static int[] message(int mode, int[] text) {
        int[] words = new int[144];
        // Padding fills from the first data word: 1 for mode 4, 20 otherwise.
        java.util.Arrays.fill(words, mode == 4 ? 1 : 20, 144, PAD);
        words[0] = mode;
        // Text runs through codewords 1 to 9, then jumps to 20, skipping the primary error
        // codewords 10 to 19.
        for (int i = 0, k = mode == 4 ? 1 : 20; i < text.length; i++, k = k == 9 ? 20 : k + 1) words[k] = text[i];
        return words;
    }

    @Test public void maxiCodeMode4MessageWithShiftsLatchesAndNumbers() throws Exception {
        // Shift B then 1 gives 'a'; NS then 0,0,0,31,42 packs nine digits, 31×64+42 with leading
        // zeros; latch B then 15, 11 gives "ok".
        int[] text = concat(a("JIZZAX"), new int[]{SHIFT_B, 1, NS, 0, 0, 0, 31, 42}, a(" 2026"),
                new int[]{LATCH_B, 15, 11});
        int[] words = message(4, text);
        String expected = "JIZZAXa000002026 2026ok";
        // ZXing's own reader and the app's reader must agree on the same symbol.
        assertEquals(expected, new com.google.zxing.maxicode.MaxiCodeReader().decode(symbol(words.clone())).getText());
        Result r = new MaxiCodeReader().decode(symbol(words.clone()));
        assertEquals(expected, r.getText());
        assertEquals("4", r.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));

        // Five errors: codeword 3 in the primary, 26 and 60 in even half 0, and 25 and 101 in odd
        // half 1.
        Result fixed = new MaxiCodeReader().decode(symbol(words.clone(), 3, 25, 26, 60, 101));
        assertEquals(expected, fixed.getText());
        assertEquals(5, fixed.getResultMetadata().get(ResultMetadataType.ERRORS_CORRECTED));
    }

    @Test public void maxiCodeMode2CarriesPostcodeCountryAndService() throws Exception {
        int[] words = message(2, a("JIZZAX SAYOHAT"));
        setBits(words, MaxiCodeUtil.POSTCODE_2_BITS, 130100);
        // The postcode length 6 is stored apart from its value.
        setBits(words, MaxiCodeUtil.POSTCODE_2_LENGTH_BITS, 6);
        setBits(words, MaxiCodeUtil.COUNTRY_BYTES, 860);
        setBits(words, MaxiCodeUtil.SERVICE_CLASS_BYTES, 1);
        // Fields are joined by group separators, with the service class padded to three digits.
        String expected = "130100\u001D860\u001D001\u001DJIZZAX SAYOHAT";
        assertEquals(expected, new com.google.zxing.maxicode.MaxiCodeReader().decode(symbol(words.clone())).getText());
        assertEquals(expected, new MaxiCodeReader().decode(symbol(words.clone())).getText());
    }

    @Test public void maxiCodeBlankImageIsNotFound() {
        int[] white = new int[100 * 100];
        java.util.Arrays.fill(white, 0xFFFFFFFF);
        // An all-white image gives NotFoundException rather than a result.
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader()
                .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(100, 100, white)))));
    }

    private static int[] concat(int[]... parts) {
        return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
    }

    @Test public void textIterableGivesTheSpansCharacters() {
        StringBuilder sb = new StringBuilder();
        // Span 1 to 4 of "Jizzax" excludes its end, giving characters 1, 2 and 3.
        for (Object c : new TextIterable(new TextSpan("Jizzax", 1, 4, null))) sb.append(c);
        assertEquals("izz", sb.toString());
    }

    @Test public void profileInstallRunsFiveToSixSecondsAfterStart() throws Exception {
        Start.launch();
        // Through 4999 ms the tag has logged nothing, and one more second brings exactly one
        // entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }
}
