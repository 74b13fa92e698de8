package app.text;

import java.nio.charset.Charset;

/**
 * A utility class that holds references to commonly-used character sets.
 *
 * @see java.nio.charset.Charset
 */
public abstract class Charsets {
    /**
     * Static constants representing widely-used character encodings.
     */
    public static final Charset
    UTF_8 = Charset.forName("UTF-8"),
    UTF_16 = Charset.forName("UTF-16"),
    UTF_16BE = Charset.forName("UTF-16BE"),
    UTF_16LE = Charset.forName("UTF-16LE"),
    US_ASCII = Charset.forName("US-ASCII"),
    ISO_8859_1 = Charset.forName("ISO-8859-1");
}
