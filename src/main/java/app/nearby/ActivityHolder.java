/*
 * Wraps a single MainActivity reference in an immutable holder object.
 */
package app.nearby;

import uz.jizzax.sayohat.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;
    public ActivityHolder(MainActivity activity) { this.activity = activity; }
}
