/*
 * Runs one of two background jobs, chosen by kind: a single notification-permission request
 * through a JsBridge's activity, or an endless polling loop on a Yaqin. The loop wakes every three
 * minutes and rereads its settings from shared preferences. When the feature is enabled, it
 * fetches a JSON list of entries from the configured server. An entry is posted as a notification
 * only if it is absent from the "yaqin_tarix" preferences and lies within its radius of the last
 * known location, and it is recorded there so later cycles skip it. Interruption ends the loop;
 * other failures skip to the next cycle.
 */
package app.nearby

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import app.text.TextUtils
import helpers.AppUtils
import uz.jizzax.sayohat.R
import uz.jizzax.sayohat.Yaqin

/**
 * A kind of 0 selects the permission request. Any other value runs the polling loop and requires
 * target to be a Yaqin, or the cast below throws.
 */
class NearbyOvenWatcher(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        if (kind == 0) {
            // Asks for the notification permission (request code 4).
            val b = target as JsBridge
            b.activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4)
            return
        }
        val s = target as Yaqin
        // Tandirdan chiqdi ogohlantirishi (ovqat).
        while (true) {
            // These are declared outside the try so the second block can use them. Both catch
            // branches leave the iteration, so they are always assigned when that block runs.
            val myLoc: Location
            val arr: JSONArray
            val n: Int
            try {
                // Sleeping first means the first check comes three minutes after start, and every
                // continue waits a full period again.
                Thread.sleep(180000L)
                val set = JSONObject(
                    s.getSharedPreferences("sozlama", Context.MODE_PRIVATE)
                        .getString("yaqin_sozlama", "{}") ?: "{}"
                )
                val loc = s.lastLocation
                if (!set.optBoolean("ovqat", false)) continue
                if (loc == null) continue
                if (s.isQuietHours()) continue
                myLoc = loc
                val server = set.optString("server", "")
                if (server.isBlank()) continue
                val c = URL("$server/api/tandir").openConnection() as HttpURLConnection
                c.connectTimeout = 8000
                c.readTimeout = 8000
                val t = try {
                    BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
                } finally {
                    c.disconnect()
                }
                // A body without a "tandir" array throws here and is caught below, which skips
                // this cycle.
                arr = JSONObject(t).getJSONArray("tandir")
                n = arr.length()
            } catch (e: InterruptedException) {
                // An interruption during the sleep or the request returns from run, stopping the
                // watcher for good.
                return
            } catch (e: Exception) {
                continue
            }
            try {
                for (i in 0 until n) {
                    val o = arr.getJSONObject(i)
                    val key = "t" + o.getInt("id")
                    if (s.getSharedPreferences("yaqin_tarix", Context.MODE_PRIVATE)
                            .contains(key)
                    ) continue
                    val m = FloatArray(1)
                    Location.distanceBetween(
                        myLoc.latitude, myLoc.longitude,
                        o.getDouble("lat"), o.getDouble("lon"), m
                    )
                    // The radius is in kilometres. The default 2.0 allows up to 2000 m, so an
                    // entry 2300 m away is skipped.
                    if (m[0] > o.optDouble("radius", 2.0) * 1000) continue
                    // The key is stored before the notification is built, so an exception later in
                    // this iteration still leaves the entry marked as seen.
                    s.getSharedPreferences("yaqin_tarix", Context.MODE_PRIVATE).edit()
                        .putLong(key, System.currentTimeMillis()).apply()
                    val f = m[0]
                    // Under a kilometre: rounded to tens of metres; otherwise kilometres with one decimal.
                    val dist = if (f < 1000.0f) {
                        "${(f / 10).roundToInt() * 10} m"
                    } else {
                        // For example, 347 m gives 35 tens, shown as "350 m", while 1234 m gives
                        // "1.2 km" before normalizing. String.format uses the default locale.
                        TextUtils.normalize(String.format("%.1f km", f / 1000))
                    }
                    // Uses "joy_id", falling back to "bid" when "joy_id" is absent.
                    val bid = o.optString("joy_id", o.optString("bid"))
                    val nb = Notification.Builder(s, "yaqin")
                        .setSmallIcon(R.drawable.belgi_kichik)
                        .setContentTitle(
                            AppUtils.localized(
                                s,
                                "Issiq"
                            ) + " " + o.getString("taom").lowercase(Locale.ROOT) + " — "
                                    + dist + " " + AppUtils.localized(s, "narida")
                        )
                        .setContentText(
                            o.getString("nom") + " · " +
                                    AppUtils.localized(s, "hozir tandirdan chiqdi")
                        )
                        .setAutoCancel(true)
                        .setContentIntent(
                            s.buildContentIntent(
                                key.hashCode(),
                                "Ovqat-Joy.dc.html?id=$bid"
                            )
                        )
                        .build()
                    // The key's hash serves as both the notification id and the pending-intent
                    // request code, so different entries normally get separate notifications and
                    // tap targets. A null manager skips posting.
                    s.getSystemService(NotificationManager::class.java)
                        ?.notify(key.hashCode(), nb)
                }
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                continue
            }
        }
    }
}
