/*
 * Enumerates the six status values a service can report.
 */
package com.sdk.streamingvpn;

public enum ServiceStatus {
    STARTED,
    STOPPED,
    FAILED,
    PENDING,
    DESTROYED,
    REVOKED
}
