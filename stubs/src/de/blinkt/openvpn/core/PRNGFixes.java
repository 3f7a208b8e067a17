package de.blinkt.openvpn.core;

/**
 * Stand-in for ics-openvpn's PRNGFixes, which patches old Android random generators; the JVM's
 * SecureRandom needs no fix.
 */
public final class PRNGFixes {
    public static void apply() {
    }
}
