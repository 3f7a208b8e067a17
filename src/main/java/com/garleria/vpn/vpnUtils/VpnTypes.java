/*
 * Source codes stored with each StatusPull status and switched on at boot to pick the VPN to
 * restart.
 */
package com.garleria.vpn.vpnUtils;

public class VpnTypes {
    public  static  final String OVPN = "1";
    public  static  final String SOCKS5 = "2";
    public  static  final String STREAMING = "3";
    public  static  final String WG = "4";
}
