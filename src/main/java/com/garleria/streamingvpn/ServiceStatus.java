/*
 * Lifecycle states that BelkaVpnService publishes through setStatus.
 */
package com.garleria.streamingvpn;

public enum ServiceStatus
{
    STARTED, STOPPED, FAILED, PENDING, DESTROYED, REVOKED;
}
