/*
 * Finds the device's local and public IPv4 addresses, guesses its router address and reads the
 * system DNS servers, caching results in static and instance fields. listenIpChange registers a
 * connectivity callback and starts a request at once. Later, each newly available network, and
 * each ipCheck call when no IP is saved or the last save is an hour old, runs ipRequestAndSave
 * unless a request is already in flight. That chain checks DNS resolution, fetches the public IP,
 * publishes it when it changed and records the IP and time. findLocalInetAddress underlies
 * findDefaultNetworkInterface and getRouterAddress and caches its answer for one minute.
 */
package com.sdk.streamingvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;

import com.sdk.streamingvpn.logger.LoggerFormatter;
import com.sdk.streamingvpn.logger.LoggerHelper;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import timber.log.Timber;

public class NetworkUtils {

    private static NetworkUtils instance;
    private static final Logger log = LoggerHelper.getLogger(Configurator.class);
    /**
     * Time in ms of the last successful save; starting at 0 makes ipAddressExpired report expired
     * before the first save.
     */
    private static long lastTimeIpCheck = 0;

    /**
     * Pool sized to the processor count, passed as a scheduler in ipRequestAndSave.
     */
    private Executor apiThreadPool = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors());
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static NetworkUtils getInstance(){
        if(instance == null){
            instance = new NetworkUtils();
        }
        return instance;
    }
    /**
     * Cache for findLocalInetAddress: the address, the interface it was on, and the time after
     * which it is no longer trusted. These fields are static, so every instance shares them.
     */
    private static final long lastAddressCacheTimeout = 1000 * 60;//ms = 1min
    private static NetworkInterface lastKnownAddressInterface = null;
    private static InetAddress lastKnownAddress = null;
    private static long lastKnownAddressExpiryTime = 0;

    /**
     * Per-instance state for getRouterAddress: the interface and address the router guess came
     * from, and the guess itself.
     */
    private NetworkInterface lastActiveInterface = null;
    private InetAddress lastAddress = null;
    private InetAddress lastRouterAddress = null;


    /**
     * Reads the net.dns1 to net.dns4 system properties by reflection on
     * android.os.SystemProperties, skipping null or empty values and resolving each with
     * InetAddress.getByName. A missing class or any other failure is logged, and the servers
     * gathered before it are returned, so the list may be empty but is never null.
     */
    public static ArrayList<InetAddress> getSystemDnsServers() {
        ArrayList<InetAddress> servers = new ArrayList<>();

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            String keys[] = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (String key : keys) {
                // get is a static method, so invoke is given a null target.
                String server = (String) get.invoke(null, key);
                if (server != null && !"".equals(server)) {
                    InetAddress address = InetAddress.getByName(server);
                    servers.add(address);
                }
            }
        } catch (ClassNotFoundException e) {
            log.warning("couldn't get DNS servers (not android?)");
        } catch (Exception e) {
            log.warning(LoggerFormatter.format("couldn't get DNS servers ", e).toString());
        }

        log.info("System DNS Servers:" + servers);
        return servers;
    }

    /**
     * Address set through setVpnAddr; findLocalInetAddress rejects exactly this address when
     * choosing a local one.
     */
    InetAddressWithMask vpnAddr;
    public void setVpnAddr(InetAddressWithMask vpnAddr){
        this.vpnAddr = vpnAddr;
    }

    /**
     * Starts a request only when the saved IP is empty or over an hour old, and isRunning shows no
     * request in flight.
     */
    public void ipCheck() {
        log.info("Checking ip changed");
        if(ipAddressExpired() || lastSavedIp.isEmpty()) {
            if (!isRunning) {
                ipRequestAndSave();
            }
        }
    }


    /**
     * Emits the WiFi-reported local address paired with the public address. The public address is
     * parsed from one endpoint's response body. When that yields null or empty, it is read from a
     * second endpoint's response header. If both fail, the Maybe errors with IOException. The work
     * runs on whatever thread subscribes.
     */
    public  Maybe<IPPair> findIpAddress(){
        return Maybe.create(new MaybeOnSubscribe<IPPair>() {
            @Override
            public void subscribe(final MaybeEmitter<IPPair> emitter) throws Exception {

                // Taken before the public lookup; it is the empty string when there is no context
                // or reading WiFi info throws.
                final String localIp = getLocalIpAddress();

                try {
                    String publicIp = NetworkDiagnostic.findIPAddressFromContent("https://p-geo.movetv.com/geo");
                    if(publicIp == null  || publicIp.isEmpty())
                        publicIp = NetworkDiagnostic.findIPAddressFromHeader("https://ipv4-c468-ord001-ix.1.oca.nflxvideo.net/");
                    if(publicIp != null  && !publicIp.isEmpty()){
                        emitter.onSuccess(new IPPair(localIp, publicIp));
                    }else{
                        emitter.onError(new IOException("Can't find IP"));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * WifiManager gives the IPv4 address as an int in little-endian byte order, so it is written
     * into a 4-byte little-endian buffer before conversion. For example, 0x0101A8C0 becomes bytes
     * C0 A8 01 01, which is 192.168.1.1. Any exception leaves the empty string.
     */
    private String getLocalIpAddress() {
        String localIp = "";
        if (VpnManager.getContext() != null) {
            try {
                WifiManager wm = (WifiManager) VpnManager.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int ip = wm.getConnectionInfo().getIpAddress();
                localIp = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array()).getHostAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localIp;
    }

    /**
     * Static state read by ipCheck, onAvailable and saveIp: the last IP the chain completed with,
     * and whether a chain is in flight. isRunning is set when a chain starts and cleared by both
     * the success consumer and the error consumer.
     */
    private static String lastSavedIp = "";
    private static boolean isRunning = false;



    /**
     * True when lastTimeIpCheck is more than 3600*1000 ms in the past. The logged age is in whole
     * hours by integer division, so an age of 5400000 ms logs 1 hour.
     */
    private boolean ipAddressExpired() {
        long lastTimeCache = lastTimeIpCheck;
        if (lastTimeCache < (System.currentTimeMillis() - 3600 * 1000L)) {//1hr
            log.warning(
                    "Cache is too old (" + (System.currentTimeMillis() - lastTimeCache) / (3600* 1000L)
                            + " hours) => discard old data");
            return true;
        } else {
            return false;
        }
    }


    /**
     * One callback object is kept so the same registration can be removed before re-registering
     * and in stopIpListen.
     */
    private ConnectivityManagerExt connectivityManagerExt;
    /**
     * Requests networks with any of the cellular, ethernet, WiFi or WiFi Aware transports. If a
     * callback was registered earlier, it is unregistered first so it is not registered twice. It
     * then runs a request at once, without checking isRunning.
     */
    public void listenIpChange(Context context) {

          final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          final  NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The builder can reject this transport with IllegalArgumentException; the request is
            // then built with the other three.
            try {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        if(connectivityManagerExt == null){
            connectivityManagerExt = new ConnectivityManagerExt();
        } else {
            try {
                connectivityManager.unregisterNetworkCallback(connectivityManagerExt);
            } catch (Exception  e){
                e.printStackTrace();
            }
        }

        connectivityManager.registerNetworkCallback(builder.build(), connectivityManagerExt);
        ipRequestAndSave();
    }

    /**
     * Unregisters the callback but keeps the object, so a later listenIpChange takes the
     * unregister-then-register path. Failures are logged, not thrown.
     */
    public void  stopIpListen( Context context){
        if(connectivityManagerExt != null ) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                connectivityManager.unregisterNetworkCallback(connectivityManagerExt);
            } catch (Exception e) {
                e.printStackTrace();
                Timber.e(e);
            }
        }
    }


    /**
     * Runs a request each time a matching network becomes available, unless one is already in
     * flight.
     */
    class ConnectivityManagerExt extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            log.info("Connection changed" + network + ", requesting ip");
            if (!isRunning) {
                ipRequestAndSave();
            }
        }
    }

    /**
     * checkInternetAvailable resolves a host, and its emitted boolean is not used; only a thrown
     * lookup stops the chain. findIpAddress then supplies the IP pair, saveIp publishes it, and
     * the success consumer records it on the main thread. DNS failures, a missing public IP or a
     * publish failure reach the error consumer, which logs and clears isRunning. lastSavedIp and
     * lastTimeIpCheck then keep their old values.
     */
    private void ipRequestAndSave() {
        log.info("Start ip address request");
        // Set before subscribing, so onAvailable and ipCheck skip new requests until a consumer
        // clears it.
        isRunning = true;
        NetworkUtils.checkInternetAvailable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMapMaybe(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return findIpAddress();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .flatMapMaybe(new Function<IPPair, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final IPPair ip) throws Exception {
                        log.info("Fetched ip: " + ip);
                        return saveIp(ip);
                    }
                })
                .subscribeOn(Schedulers.from(apiThreadPool))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String ipSaved) throws Exception {
                        // Set only on success, which restarts the one-hour window used by ipCheck.
                        lastTimeIpCheck = System.currentTimeMillis();
                        lastSavedIp = ipSaved;
                        isRunning = false;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Timber.e(throwable);
                        isRunning = false;
                    }
                });
    }

    /**
     * A null public IP is treated as the empty string. It is published only when it differs,
     * ignoring case, from lastSavedIp. Either way the IP is emitted so the caller records it, and
     * a publish exception becomes an error.
     */
    private Maybe<String> saveIp(final IPPair ip){
        return Maybe.create(new MaybeOnSubscribe<String>() {
            @Override
            public void subscribe(MaybeEmitter<String> emitter){
                try {
                    final String publicIp = ip.publicIp == null ? "" : ip.publicIp;
                    if(publicIp.equalsIgnoreCase(lastSavedIp)){
                        emitter.onSuccess(publicIp);
                        return;
                    }
                  NetworkDiagnostic.publishIp(publicIp);
                    emitter.onSuccess(publicIp);
                } catch (Exception e){
                    emitter.onError(e);
                }
                emitter.onComplete();
            }
        });
    }

    /**
     * Carries the two address strings from findIpAddress to saveIp; publicIp is the only field
     * later steps read.
     */
    class IPPair{
        public String localIp;
        public String publicIp;
        public IPPair(String locIp, String pubIp){
            localIp = locIp;
            publicIp = pubIp;
        }
    }

    /**
     * Emits whether the fixed URI's host resolves to at least one address with a non-empty text
     * form. Resolution happens on subscription. An unresolvable host makes getAllByName throw
     * UnknownHostException, which surfaces as an error rather than as false.
     */
    public static Observable checkInternetAvailable(){
        return Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                            URI uri = new URI("https://api.example");
                            InetAddress[] list=InetAddress.getAllByName(uri.getHost());
                            return list!=null && list.length > 0 && !"".equalsIgnoreCase(list[0].getHostAddress() ) ;
            }
        });
    }


    /**
     * Returns the cached address while it is under a minute old and still on the same interface.
     * Otherwise it scans interfaces for usable IPv4 addresses, skipping names starting with
     * p2p-wlan0 and the VPN address. Exactly one candidate is cached and returned. With none or
     * several, it connects a socket to port 80 on each resolved IPv4 address in turn and takes the
     * socket's local address. On total failure it returns the previous cached value, which may be
     * expired or null.
     */
    public InetAddress findLocalInetAddress(){
        try {
            long currentTime = System.currentTimeMillis();
            if((lastKnownAddress != null) && (lastKnownAddressExpiryTime > currentTime)){
                if((lastKnownAddressInterface != null)
                        && (lastKnownAddressInterface.equals(NetworkInterface.getByInetAddress(lastKnownAddress)))){
                    return lastKnownAddress;
                }
            }
            InetAddress rejectAddress = null;
            if(vpnAddr!=null){
                rejectAddress = vpnAddr.getAddress();
            }

            InetAddress localAddress = null;
            NetworkInterface activeInterface = null;
             Enumeration<NetworkInterface> interfaceEnumeration=NetworkInterface.getNetworkInterfaces();
            // Labelled so finding a second candidate can leave both loops at once.
            interfaceCheckLoop:
            while (interfaceEnumeration.hasMoreElements()) {

                NetworkInterface currentInterface = interfaceEnumeration.nextElement();

                String interfaceName = currentInterface.getName();
                if (interfaceName != null && interfaceName.startsWith("p2p-wlan0")) {
                    continue;
                }

                Enumeration<InetAddress> addressEnumeration = currentInterface.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress currentAddress = addressEnumeration.nextElement();

                    if (!currentAddress.isAnyLocalAddress() &&
                            !currentAddress.isLinkLocalAddress() &&
                            !currentAddress.isLoopbackAddress() &&
                            !currentAddress.isMulticastAddress()) {
                        // getAddress has 4 bytes for IPv4 and 16 for IPv6, so this test keeps IPv4
                        // only.
                        if(currentAddress.getAddress().length <= 4) { //we prefer IPv4 addresses only for now
                            if((rejectAddress == null) || (!currentAddress.equals(rejectAddress))) {
                                if(localAddress == null){ //first matching address
                                    localAddress = currentAddress;
                                    activeInterface = currentInterface;
                                } else {
                                    log.fine("Found more than one InetAddress: "
                                            + localAddress.getHostAddress() + " (" + activeInterface + ") and "
                                            + currentAddress.getHostAddress() + " (" + currentInterface + "), will try connection");
                                    // Two candidates make the choice ambiguous; clearing it sends
                                    // control to the socket probe below.
                                    localAddress = null; // Better re-check it the hard way...
                                    break interfaceCheckLoop;
                                }
                            }
                        }
                    }
                }
            }

            if (localAddress != null) {
                log.fine("Found one good local address: "
                        + localAddress.getHostAddress());
                lastKnownAddressInterface = activeInterface;
                lastKnownAddressExpiryTime = currentTime + lastAddressCacheTimeout;
                lastKnownAddress = localAddress;
                return lastKnownAddress;
            } else {
                log.fine("Coudldn't find good single address, will try connection");
            }

            // Each probe uses 20-second connect and read timeouts. An IOException moves on to the
            // next address, and finally closes the socket whether or not it connected.
            InetAddress[] addresses=InetAddress.getAllByName("www.google.com");
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    Socket socket = null;
                    try {
                        socket = new Socket();
                        socket.setSoTimeout(20000);
                        socket.connect(new InetSocketAddress(address, 80), 20000);
                        lastKnownAddress = socket.getLocalAddress();
                        lastKnownAddressInterface = NetworkInterface.getByInetAddress(lastKnownAddress);
                        lastKnownAddressExpiryTime = currentTime + lastAddressCacheTimeout;
                        return lastKnownAddress;
                    } catch (IOException ignored) {
                        // ignore - try next address
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                                // nothing to do here
                            }
                        }
                    }
                } // else ignore - IPv6 not yet supported
            }
        } catch (Exception e)
        {
            log.log(Level.WARNING, "{0}", LoggerFormatter.format(e));
        }
        // Reached when every probe fails or an exception was logged; returns whatever was cached
        // before, even if expired.
        return lastKnownAddress;
    }

    /**
     * Exceptions from the lookup are logged and give the empty string, so callers get "" rather
     * than an exception when no country is found.
     */
    public String getActualCountry() throws Exception {
        String countryCode = "";
        try {
            countryCode  = NetworkDiagnostic.findCountryCodeFromContent("http://api-global.netflix.com/apps/applefuji/config?v=2.0&device_type=NFAPPL-03-&application_v=5.1.0&application_name=AppleTV&certification_version=0&routing=redirect", null);
        } catch (Exception e){
            log.warning(LoggerFormatter.format("Couldn't find local country ", e).toString());
        }
        return countryCode;
    }

    /**
     * Maps findLocalInetAddress's result to its interface; returns null when there is no address
     * or the lookup throws SocketException.
     */
    public NetworkInterface findDefaultNetworkInterface() {
        InetAddress localAddress = findLocalInetAddress();
        if (localAddress == null) {
            return null;
        }
        try {
            return NetworkInterface.getByInetAddress(localAddress);
        } catch (SocketException e) {
            log.log(Level.WARNING, "{0}", LoggerFormatter.format(e));
            return null;
        }
    }

    /**
     * Returns the first non-loopback, non-multicast IPv4 address in the interface's enumeration
     * order, or null if there is none. Unlike findLocalInetAddress, it keeps link-local addresses.
     * The interface must not be null.
     */
    public InetAddress findFirstIPv4Address(NetworkInterface networkInterface) {
        InetAddress firstIPv4Address = null;
        Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
        while (addressEnumeration.hasMoreElements()) {

            InetAddress address = addressEnumeration.nextElement();

            if (address instanceof Inet4Address &&
                    !address.isLoopbackAddress() &&
                    !address.isMulticastAddress()) {
                firstIPv4Address = address;
                break;
            }
        }
        return firstIPv4Address;
    }


    public InetAddress getRouterAddress() {
        try {
            if((lastActiveInterface == null) || (lastAddress == null)
                    || (!lastActiveInterface.equals(NetworkInterface.getByInetAddress(lastAddress)))){ //address/interface changed

                //determine current active interface and address
                InetAddress localAddress = findLocalInetAddress();
                if(localAddress == null){
                    return null;
                }
                NetworkInterface activeInterface = NetworkInterface.getByInetAddress(localAddress);
                if(activeInterface == null){
                    return null;
                }
                lastActiveInterface = activeInterface;
                lastAddress = localAddress;
                lastRouterAddress = null; // force router lookup
            }

            if(lastRouterAddress == null){
                byte[] addressBytes = lastAddress.getAddress();
                // Index 3 relies on a 4-byte address. The interface scan keeps only IPv4
                // addresses, and the socket probe connects only to IPv4 targets.
                addressBytes[3] = 1; //set last byte of IPv4 address to '1' -> most likely router address

                lastRouterAddress = InetAddress.getByAddress(addressBytes);
            }

            return lastRouterAddress;
        } catch (UnknownHostException | SocketException e) {
            log.log(Level.WARNING, "{0}", LoggerFormatter.format(e));
            return null;
        }
    }

}
