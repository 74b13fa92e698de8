/*
 * Decodes a MaxiCode symbol from the whole black-and-white image without locating finder patterns.
 * It takes the bounding box of all dark pixels, samples a 33-row by 30-column offset grid inside
 * it, and maps grid modules to 144 six-bit codewords through MaxiCodeUtil.BIT_NUMBERS. The first
 * block is error-corrected, and the mode is read from it. The mode then decides how the rest is
 * corrected and how many datawords are kept. Datawords are turned into text, with postcode,
 * country and service fields placed in front for modes 2 and 3.
 */
package barcode.maxicode;

import correction.ErrorCorrector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import parser.MaxiCodeUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public final class MaxiCodeReader implements Reader {
    public static final ResultPoint[] EMPTY = new ResultPoint[0];

    public final ErrorCorrector decoder = new ErrorCorrector(2);

    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public void reset() {}

    @Override
    public Result decode(BinaryBitmap image, Map hints)
            throws ChecksumException, FormatException, NotFoundException {
        // The box search below reads the packed 32-bit row words directly, so blank words are
        // skipped without testing each pixel.
        BitMatrix matrix = image.getBlackMatrix();

        // smallest rectangle that holds every set bit: {left, top, width, height}
        int left = matrix.getWidth();
        int top = matrix.getHeight();
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < matrix.getHeight(); y++) {
            int[] row = matrix.getRow(y, null).getBitArray();
            for (int x32 = 0; x32 < matrix.getRowSize(); x32++) {
                int theBits = row[x32];
                if (theBits != 0) {
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    // Bit i of a row word is pixel x + i. Each word is scanned only when it could
                    // move the left or right edge.
                    int x = x32 * 32;
                    if (x < left) {
                        int bit = 0;
                        // This finds the lowest set bit, and it ends because theBits is non-zero.
                        // For theBits = 8, shifting left by 31, 30 and 29 overflows to 0, and a
                        // shift of 28 does not, so bit = 3.
                        while ((theBits << (31 - bit)) == 0) {
                            bit++;
                        }
                        if (x + bit < left) {
                            left = x + bit;
                        }
                    }
                    if (x + 31 > right) {
                        int bit = 31;
                        // This finds the highest set bit by counting down from 31 until the
                        // unsigned shift leaves something.
                        while ((theBits >>> bit) == 0) {
                            bit--;
                        }
                        if (x + bit > right) {
                            right = x + bit;
                        }
                    }
                }
            }
        }
        // If no pixel is set, right stays -1 and left stays the width, so the box is null and
        // nothing is reported.
        int[] box = right >= left && bottom >= top
                ? new int[]{left, top, right - left + 1, bottom - top + 1}
                : null;
        if (box == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int[] bits = readBits(matrix, box);

        // grid bits -> codeword bits, six bits per codeword
        byte[] codewords = new byte[144];
        for (int y = 0; y < 33; y++) {
            int[] bitNumberRow = MaxiCodeUtil.BIT_NUMBERS[y];
            for (int x = 0; x < 30; x++) {
                int bit = bitNumberRow[x];
                // A negative BIT_NUMBERS entry marks a module that holds no codeword bit. Bits go
                // in most significant first, so bit 13 sets mask 0x10 in codeword 2.
                if (bit >= 0 && (bits[y] >>> x & 1) != 0) {
                    codewords[bit / 6] |= (byte) (1 << (5 - bit % 6));
                }
            }
        }

        // The primary block is corrected before the mode is read, because the mode sits in the low
        // four bits of codeword 0.
        int errors = decoder.correctErrors(codewords, 0, 10, 10, 0);

        int mode = codewords[0] & 0x0F;

        byte[] datawords;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                // Both passes cover the secondary codewords from index 20 and differ only in their
                // last argument. Their corrected counts add to the primary count.
                errors += decoder.correctErrors(codewords, 20, 84, 40, 1);
                errors += decoder.correctErrors(codewords, 20, 84, 40, 2);
                datawords = new byte[94];
                break;
            case 5:
                errors += decoder.correctErrors(codewords, 20, 68, 56, 1);
                errors += decoder.correctErrors(codewords, 20, 68, 56, 2);
                datawords = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        // Codewords 10 to 19 are left out of the datawords. Datawords hold the first ten codewords
        // followed by the secondary ones, 10 + 84 = 94 for modes 2 to 4 and 10 + 68 = 78 for mode
        // 5.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

        StringBuilder result = new StringBuilder(144);

        switch (mode) {
            case 2:
            case 3:
                String postcode;
                if (mode == 2) {
                    int pcInteger = MaxiCodeUtil.getInt(datawords, MaxiCodeUtil.POSTCODE_2_BITS);
                    int postCodeLength = MaxiCodeUtil.getInt(datawords, MaxiCodeUtil.POSTCODE_2_LENGTH_BITS);
                    // The length picks how many zero characters the DecimalFormat pattern gets,
                    // which left-pads the number. With a length of 5 and a value of 1234, the
                    // postcode is "01234". Lengths above 10 cannot be cut from the ten-zero
                    // pattern.
                    if (postCodeLength > 10) {
                        throw FormatException.getFormatInstance();
                    }
                    postcode = new DecimalFormat("0000000000".substring(0, postCodeLength)).format(pcInteger);
                } else {
                    StringBuilder postcodeBuffer = new StringBuilder(6);
                    for (int i = 0; i < 6; i++) {
                        int charValue = MaxiCodeUtil.getInt(datawords, MaxiCodeUtil.POSTCODE_3_BYTES[i]);
                        // Each of the six postcode characters is an index into the first character
                        // set.
                        postcodeBuffer.append(MaxiCodeUtil.SETS[0].charAt(charValue));
                    }
                    postcode = postcodeBuffer.toString();
                }
                NumberFormat threeDigits = new DecimalFormat("000");
                String countryCode = threeDigits.format(MaxiCodeUtil.getInt(datawords, MaxiCodeUtil.COUNTRY_BYTES));
                String serviceCode = threeDigits.format(MaxiCodeUtil.getInt(datawords, MaxiCodeUtil.SERVICE_CLASS_BYTES));
                result.append(MaxiCodeUtil.getMessage(datawords, 10, 84));
                // Postcode, country and service are joined with group separators (0x1D). When the
                // message opens with the seven-character structured header, they are inserted at
                // index 9, two characters after it.
                if (!result.toString().startsWith("[)>\u001E01\u001D")) {
                    result.insert(0, postcode + (char) 0x1D + countryCode + (char) 0x1D + serviceCode + (char) 0x1D);
                } else {
                    result.insert(9, postcode + (char) 0x1D + countryCode + (char) 0x1D + serviceCode + (char) 0x1D);
                }
                break;
            case 4:
                // Modes 4 and 5 have no primary fields, so the message starts at dataword 1 and
                // runs to the end of the dataword array.
                result.append(MaxiCodeUtil.getMessage(datawords, 1, 93));
                break;
            case 5:
                result.append(MaxiCodeUtil.getMessage(datawords, 1, 77));
                break;
        }

        // The raw bytes are the corrected datawords. No result points are given. The mode is
        // reported as the error-correction level.
        Result decoded = new Result(result.toString(), datawords, EMPTY, BarcodeFormat.MAXICODE);
        decoded.putMetadata(ResultMetadataType.ERRORS_CORRECTED, errors);
        decoded.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, String.valueOf(mode));
        return decoded;
    }

    // samples the 30x33 grid inside the box; odd rows are shifted by half a module
    private static int[] readBits(BitMatrix matrix, int[] box) {
        int left = box[0];
        int top = box[1];
        int width = box[2];
        int height = box[3];

        int[] bits = new int[33];

        for (int y = 0; y < 33; y++) {
            // The sample is taken at the centre of each row band and clamped to the box. With a
            // height of 66, row 0 samples (0 + 33) / 33 = 1.
            int iy = top + Math.min((y * height + height / 2) / 33, height - 1);
            for (int x = 0; x < 30; x++) {
                // Adding width / 2 for odd rows moves the sample by half a column. With a width of
                // 60, column 0 samples 1 on even rows and 2 on odd rows. Thirty columns fit in one
                // int, with bit x holding column x.
                int ix = left + Math.min((x * width + width / 2 + (y & 0x01) * width / 2) / 30, width - 1);
                if (matrix.get(ix, iy)) {
                    bits[y] |= 1 << x;
                }
            }
        }

        return bits;
    }
}
