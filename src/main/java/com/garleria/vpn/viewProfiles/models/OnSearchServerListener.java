/*
 * Single-method callback that receives one search string through onSearchServer.
 */
package com.garleria.vpn.viewProfiles.models;

public interface OnSearchServerListener {
    void onSearchServer(String items);
}
