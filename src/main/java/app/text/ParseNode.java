package app.text;

/**
 * Abstract with no members of its own; everything comes from AppUtils.
 */
public abstract class ParseNode extends AppUtils {}
