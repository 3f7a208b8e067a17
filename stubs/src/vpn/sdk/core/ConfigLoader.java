package vpn.sdk.core;

import io.reactivex.Single;

/**
 * Stand-in for the streaming VPN SDK's config download: a session can start once its key and
 * user are set.
 */
public final class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return instance;
    }

    public Single<Boolean> loadConfig() {
        VpnConfig config = VpnConfig.getInstance();
        return Single.just(config.getApiKey() != null && config.getUserId() != null);
    }
}
