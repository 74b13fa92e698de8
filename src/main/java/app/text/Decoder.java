/*
 * Declares an empty abstract subtype of DecoderBase that adds no members of its own.
 */
package app.text;

import app.util.DecoderBase;

public abstract class Decoder extends DecoderBase {}
