/*
 * Callback that ProfilesPresenter invokes with the row's ServerDetails when a row is clicked.
 */
package com.garleria.vpn.viewProfiles.models;

import com.garleria.vpn.api.beans.ServerDetails;

public interface OnItemClickListener {
    void onItemClick(ServerDetails item);
}
