/*
 * Single-method callback that receives data in a java.nio Buffer.
 */
package com.sdk.streamingvpn.consumers;

import java.nio.Buffer;

public interface TCPDataConsumer {
    void consume(Buffer buffer);
}
