/*
 * Yields a TextSpan's characters one at a time as boxed chars, and throws NoSuchElementException
 * once index reaches span.end.
 */
package app.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The characters of a TextSpan, from its start to its end. */
public final class CharSequenceIterator implements Iterator<Character> {
    public final TextSpan span;
    /**
     * The cursor is public and starts at span.start, so moving it from outside changes what next
     * returns.
     */
    public int index;
    public CharSequenceIterator(TextSpan span) { this.span = span; this.index = span.start; }
    @Override public boolean hasNext() { return index < span.end; }
    @Override public Character next() {
        if (!hasNext()) throw new NoSuchElementException();
        return span.text.charAt(index++);
    }
}
