/*
 * Row operations ProfilesPresenter calls to render a server: text, ping color, country image
 * request, speed icon resource, and the visibility and selected state of the ping, speed and
 * favorite widgets.
 */
package com.garleria.vpn.viewProfiles.models;

import com.facebook.imagepipeline.request.ImageRequest;

public interface ProfilesView {

    void setTitle(String tital);

    void setPing(String ping);

    void setPingColor(int color);

    void setCountry(ImageRequest request);

    void setSpeed(int speedIcon);

    void hideSpeedTest();

    void showSpeedTest();

    void showFavorite();

    void hideFavorite();

    void favoriteLocation(boolean favorite);
}
