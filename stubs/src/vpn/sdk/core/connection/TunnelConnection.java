package vpn.sdk.core.connection;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import vpn.sdk.core.service.ServiceHost;
import vpn.sdk.core.util.LogFactory;

/**
 * Stand-in for the streaming VPN SDK's packet relay, a device's part: it reads what the tun device
 * gives and holds the session until stop().
 */
public final class TunnelConnection {
    private final FileInputStream in;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public TunnelConnection(ServiceHost host, FileInputStream in, FileOutputStream out) {
        this.in = in;
    }

    public void run() throws IOException, InterruptedException {
        byte[] packet = new byte[32767];
        long bytes = 0;
        int read;
        while (stopped.getCount() > 0 && (read = in.read(packet)) >= 0) {
            bytes += read;
        }
        LogFactory.getLogger(TunnelConnection.class).info("tun input ended after " + bytes + " bytes");
        stopped.await();
    }

    public void stop() {
        stopped.countDown();
    }
}
