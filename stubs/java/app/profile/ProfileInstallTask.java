// Stand-in for the baseline-profile writer of Android's runtime, which no served package brings:
// it only logs that it ran.
package app.profile;

import android.content.Context;
import android.util.Log;

public final class ProfileInstallTask implements Runnable {
    public final Context context;
    public final int kind;
    public ProfileInstallTask(Context context, int kind) { this.context = context; this.kind = kind; }
    @Override public void run() { Log.i("ProfileInstaller", "profile install ran (stand-in)"); }
}
