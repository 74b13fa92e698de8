/*
 * Lazily creates the JsBridge for the holder's activity and returns that same instance on every
 * later get.
 */
package base;

import app.nearby.ActivityHolder;
import app.nearby.JsBridge;

/** The activity's one JsBridge, made on the first call. */
public final class BridgeProvider {
    public final ActivityHolder holder;
    public JsBridge bridge;
    public BridgeProvider(ActivityHolder holder) { this.holder = holder; }
    public JsBridge get() {
        if (bridge == null) bridge = new JsBridge(holder.activity);
        return bridge;
    }
}
