/*
 * Names IP protocols. Ordinals 0 to 19 follow the IANA protocol numbers (TCP is 6, UDP is 17), and
 * NON_SUPPORTED comes last with ordinal 20.
 */
package com.sdk.streamingvpn.core;

public enum IPProtocol {
    IP,
    ICMP ,
    IGMP ,
    GGP  ,
    IP_ENCAP ,
    ST2 ,
    TCP ,
    CBT ,
    EGP  ,
    IGP  ,
    BBN_RCC_MON ,
    NVP_II ,
    PUP  ,
    ARGUS ,
    EMCON ,
    XNET  ,
    CHAOS  ,
    UDP  ,
    MUX  ,
    DCN_MEAS ,
    NON_SUPPORTED;
}
