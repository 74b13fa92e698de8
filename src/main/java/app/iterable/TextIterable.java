package app.iterable;

import app.text.CharSequenceIterator;
import app.text.TextSpan;

import java.util.Iterator;

/**
 * An Iterable wrapper around a TextSpan.
 *
 * @see java.lang.Iterable
 * @see app.text.CharSequenceIterator
 */
public final class TextIterable implements Iterable {
    // The TextSpan that this TextIterable wraps
    public final TextSpan source;
    
    /**
     * Constructs a TextIterable object, with a TextSpan to be wrapped by this object.
     *
     * @param source The TextSpan to be wrapped by this TextIterable object.
     */
    public TextIterable(TextSpan source) { this.source = source; }
    /**
     * Returns an iterator over the TextSpan that this object wraps.
     *
     * @return A CharSequenceIterator over the wrapped TextSpan.
     * @see app.text.CharSequenceIterator
     */
    @Override public final Iterator iterator() { return new CharSequenceIterator(source); }}
