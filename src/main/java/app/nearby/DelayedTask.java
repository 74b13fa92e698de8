/*
 * Runs one of two deferred actions chosen by kind, and it casts target and payload according to
 * that kind. Kind 0 expects a JsBridge and an Intent and starts the Intent from the bridge's
 * MainActivity. Any other kind expects a Context in payload and schedules a ProfileInstallTask on
 * the main looper. A kind paired with the wrong argument types fails with a ClassCastException
 * when run.
 */
package app.nearby;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import app.profile.ProfileInstallTask;
import uz.jizzax.sayohat.MainActivity;

/**
 * Ikki xil vazifa: 0 — intent bo'yicha ilovani ochadi, boshqasi — profil
 * o'rnatishni ushlagich (handler) orqali kechiktirib ishga tushiradi.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public DelayedTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JsBridge bridge = (JsBridge) target;
                MainActivity activity = bridge.activity;
                Intent i = (Intent) payload;
                try {
                    activity.startActivity(i);
                } catch (Exception e) {
                    // telefonda mos ilova topilmasa
                    activity.dispatchEvent("xato", "ilova topilmadi");}
            break;
            default:
                Handler handler;
                if (Build.VERSION.SDK_INT >= 28) {
                    // From API 28 an asynchronous handler is used, so the posted task is not held
                    // back by synchronization barriers. Older versions use a plain main-looper
                    // handler.
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());}
                int delay = new Random()
                    .nextInt(1000); // 0 dan 1000 gacha tasodifiy kechikish, millisekund
                Context context = (Context) payload;
                // nextInt(1000) yields 0 to 999, so the total delay lies between 5000 and 5999 ms.
                // For example, a draw of 250 posts the task after 5250 ms.
                handler.postDelayed(new ProfileInstallTask(context, 0), delay + 5000);
                break;}}}
