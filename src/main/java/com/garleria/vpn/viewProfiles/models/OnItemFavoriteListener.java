/*
 * Callback that ProfilesPresenter invokes with the row's ServerDetails when its favorite icon is
 * tapped.
 */
package com.garleria.vpn.viewProfiles.models;

import com.garleria.vpn.api.beans.ServerDetails;

public interface OnItemFavoriteListener {
    void onFavoriteClick(ServerDetails item);
}
