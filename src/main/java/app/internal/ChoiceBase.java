/*
 * Declares an empty abstract base class with no fields or methods.
 */
package app.internal;

public abstract class ChoiceBase {}
