package vpn.sdk.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import vpn.sdk.core.util.ServiceWrapper;

/**
 * Stand-in for the streaming VPN SDK's configuration: the session's country, key and user, and
 * the tunnel's address, MTU, apps, DNS and routes, from properties (defaults below) once loaded.
 */
public final class VpnConfig {

    private static VpnConfig instance = new VpnConfig(new Properties());

    private final Properties properties;
    private String country;
    private String apiKey;
    private String userId;
    private boolean online;
    private ServiceWrapper serviceWrapper;

    private VpnConfig(Properties properties) {
        this.properties = properties;
    }

    public static void load(Properties properties) {
        instance = new VpnConfig(properties);
    }

    public static VpnConfig getInstance() {
        return instance;
    }

    public void init(ContentResolver resolver, Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        online = network != null && network.isConnected();
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    String getApiKey() {
        return apiKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** Null without a network. */
    public AddressRange getInterfaceAddress() {
        return online ? AddressRange.parse(properties.getProperty("address", "10.111.0.2/32")) : null;
    }

    public int getMtu() {
        return Integer.parseInt(properties.getProperty("mtu", "1500"));
    }

    public Iterable<String> getAllowedApps() {
        return split(properties.getProperty("apps", ""));
    }

    public Iterable<InetAddress> getDnsServers() throws UnknownHostException {
        List<InetAddress> servers = new ArrayList<>();
        for (String dns : split(properties.getProperty("dns", "10.111.0.1"))) {
            servers.add(InetAddress.getByName(dns));
        }
        return servers;
    }

    public AddressRange[] getRoutes() {
        List<AddressRange> routes = new ArrayList<>();
        for (String route : split(properties.getProperty("routes", "0.0.0.0/0"))) {
            routes.add(AddressRange.parse(route));
        }
        return routes.toArray(new AddressRange[0]);
    }

    public void setServiceWrapper(ServiceWrapper serviceWrapper) {
        this.serviceWrapper = serviceWrapper;
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
