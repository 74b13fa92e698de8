/*
 * Declares an empty abstract subclass of AppUtils that adds no members of its own.
 */
package app.text;

import helpers.AppUtils;

public abstract class ParseNode extends AppUtils {}
