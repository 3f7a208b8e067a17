/*
 * Stores a time in TinyDB and returns whichever is later, the stored time or the device clock.
 * cacheCurrentTime runs CallableRequest on a thread pool to read a server Date header, and falls
 * back to the device clock on failure or after five seconds.
 */
package com.garleria.vpn.utils

import android.content.Context

import com.garleria.vpn.TinyDB

import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import timber.log.Timber

class TimeManager(val context: Context) {

    val executor: ExecutorService = Executors.newCachedThreadPool(Executors.defaultThreadFactory())

    fun cacheCurrentTime() {
        var time: Long = System.currentTimeMillis()

        try {
            // Waits at most 5 seconds, even though the request's own timeouts are 20 seconds each;
            // any failure or timeout keeps the device time.
            time = executor.submit(CallableRequest()).get(5, TimeUnit.SECONDS)
        }
        catch (e: Exception) {
            Timber.e(e)
        }
        TinyDB(context).putLong("cur_time_pref", time)
    }

    fun currentTime(): Long {
        // Takes the later of the cached and device times: a cached 1,000,000 against a local
        // 900,000 returns 1,000,000.
        return Math.max(TinyDB(context).getLong("cur_time_pref", System.currentTimeMillis()), System.currentTimeMillis())
    }

    // Reads the server time from the "Date" header of a HEAD request
    class CallableRequest : Callable<Long> {
        override fun call(): Long {
            val url: URL = URL("https://www.google.com")
            val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
            var result: Long? = null

            connection.setConnectTimeout(20000)
            connection.setReadTimeout(20000)
            connection.setRequestMethod("HEAD")
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();
            if (connection.getResponseCode() == 200) {
                // A missing or unparsable header falls back to the device clock; without a 200
                // reply, result stays null and the call throws.
                result = connection.getHeaderFieldDate("Date", System.currentTimeMillis());
            }
            return result!!;
        }
    }
}
