package app.profile;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerCompat {
    /** An asynchronous Handler on that looper (API 28+). */
    public static Handler createAsync(Looper looper) { return Handler.createAsync(looper); }
}
