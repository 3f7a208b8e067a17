package vpn.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.garleria.streamingvpn.Tunnel;

import io.reactivex.Single;

/**
 * Stand-in for the streaming VPN SDK's store of the last tunnel, in its own preferences file; an
 * empty tunnel when none was saved.
 */
public final class TunnelStore {
    private final SharedPreferences prefs;

    private TunnelStore(Context context) {
        prefs = context.getSharedPreferences("vpn.sdk.core.TunnelStore", Context.MODE_PRIVATE);
    }

    public static TunnelStore getInstance(Context context) {
        return new TunnelStore(context);
    }

    public Single<Tunnel> getLastTunnel() {
        return Single.fromCallable(() -> new Tunnel(prefs.getString("userId", ""), prefs.getString("country", "")));
    }

    public void saveTunnel(String userId, String country) {
        prefs.edit().putString("userId", userId).putString("country", country).apply();
    }
}
