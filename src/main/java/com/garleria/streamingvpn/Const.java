/*
 * Intent extra keys shared by VpnManager and BelkaVpnService, plus timing and charset constants.
 */
package com.garleria.streamingvpn;

import java.nio.charset.Charset;

public class Const {
    public static final String USER_ID = "USER_ID";
    public static final String API_KEY = "API_KEY";
    public static final String COUNTRY_TO_SET = "COUNTRY_TO_SET";

    /**
     * 24h, in milliseconds
     */
    public static final int MAX_CACHE_TIMEOUT = 86400 * 1000;
    /**
     * 30 * 1000 = 30000; the success interval below is twice this.
     */
    public static final int RELOAD_CONFIG_AFTER_FAILURE = 30 * 1000;
    public static final int RELOAD_CONFIG_AFTER_SUCCESS = 60 * 1000;
    /**
     * 40 * 500 = 20000, the same value as READ_TIMEOUT.
     */
    public static final int CONNECT_TIMEOUT = 40 * 500;
    public static final int READ_TIMEOUT = 40 * 500;
    public static final Charset UTF8;

    static {
        UTF8 = Charset.forName("UTF8");
    }
}
