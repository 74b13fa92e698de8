/*
 * Stores a String as its CharSequence text, together with start and end positions and a
 * ChoiceGroup. The constructor keeps the arguments without checks, so nothing ties start and end
 * to the text's length.
 */
package app.text;

public final class TextSpan {
    public final CharSequence text;
    public final int start;
    public final int end;
    public final ChoiceGroup options;
    public TextSpan(
        String text,
        int start,
        int end,
        ChoiceGroup options
    ) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.options = options;
    }
}
