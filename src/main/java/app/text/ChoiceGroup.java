/*
 * Holds an item list and a required flag as public final fields, and it stores the given list
 * reference without checks.
 */
package app.text;

import app.internal.ChoiceBase;

import java.util.List;

public final class ChoiceGroup extends ChoiceBase {
    public final List items;
    public final boolean required;
    public ChoiceGroup(
            List items,
            boolean required
    ) {
        this.items = items;
        this.required = required;}}
