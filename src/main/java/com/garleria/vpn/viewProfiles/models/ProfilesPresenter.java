/*
 * Pushes one ServerDetails model into a ProfilesView. It sets the title, the country image, a
 * speed icon chosen from active_servers, the ping text and color, the favorite state, and whether
 * the speed and favorite widgets show. updateView redraws all of this and resets the ping color to
 * green, so ProfilesAdapter applies the latency color after calling it. The click handlers forward
 * the model to the listener passed in and do nothing when that listener is null.
 */
package com.garleria.vpn.viewProfiles.models;

import android.net.Uri;
import android.webkit.URLUtil;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.models.BasePresenter;
import com.garleria.vpn.utils.VersionUtils;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import timber.log.Timber;

public class ProfilesPresenter extends BasePresenter<ServerDetails, ProfilesView> {

    private ImageRequest imageRequest;

    @Override
    protected void updateView() {
        view().setTitle(model.title);
        updateLocationIcon();
        updateSpeedIcon();
        // Type "3", default and header rows never show ping or speed. TV hides them for every row
        // but, per the next check, still shows the favorite icon.
        if ((model.type != null && model.type.equalsIgnoreCase("3")) || model.isDefault || model.isHeader || VersionUtils.isAndroidTV() || VersionUtils.isFireTV()) {
            view().hideSpeedTest();
        } else {
            view().showSpeedTest();
        }
        if ((model.type != null && model.type.equalsIgnoreCase("3")) || model.isDefault || model.isHeader) {
            view().hideFavorite();
        } else {
            view().showFavorite();
        }
        view().favoriteLocation(model.isFavorite);
        // The ping is formatted from the stored int, so a row never pinged shows the model's
        // current value.
        setPing(String.valueOf(model.ping));
        setPingColor(AppObj.getGlobalContext().getResources().getColor(R.color.green));
    }

    public void setPing(String ping) {
        if (VersionUtils.isAndroidTV() || VersionUtils.isFireTV()) {
            // On TV a ping of 23 reads "ping: 23  ms"; elsewhere it reads "23  ms".
            ping = "ping: " + ping;
        }
        ping = ping + "  ms";
        // The null check lets a late ping result run when no view is attached.
        if (view() != null) {
            view().setPing(ping);
        }
    }

    public void setPingColor(int color) {
        if (view() != null) {
            view().setPingColor(color);
        }
    }

    private void updateSpeedIcon() {
        // 0 active servers gives the low icon, 1 gives good, and any other value, such as 2 or -1,
        // gives best.
        int speedIcon = (model.active_servers == 0) ? R.drawable.low : (model.active_servers == 1) ? R.drawable.good : R.drawable.best;
        view().setSpeed(speedIcon);
    }

    private void updateLocationIcon() {
        try {
            // A valid URL builds a fresh request on each update. A drawable name builds one only
            // while no request exists, so an earlier request is kept.
            if (URLUtil.isValidUrl(model.icon)) {
                imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(model.icon))
                        .setResizeOptions(ResizeOptions.forSquareSize(252))
                        .build();
            } else {
                int drawableId = Core.byNameIdDrawable(model.icon);
                if (imageRequest == null) {
                    imageRequest = ImageRequestBuilder.newBuilderWithResourceId(drawableId)
                            .setResizeOptions(ResizeOptions.forSquareSize(252))
                            .build();
                }
            }
        } catch (Exception e) {
            // Failures while resolving the icon are only logged, and any request built before is
            // still shown.
            Timber.e(e);
        }
        if (imageRequest != null) {
            view().setCountry(imageRequest);
        }
    }

    public void onItemClicked(OnItemClickListener clickListener) {
        if (clickListener != null) {
            clickListener.onItemClick(model);
        }
    }

    public void onItemFavoriteClicked(OnItemFavoriteListener onItemFavoriteListener) {
        if (onItemFavoriteListener != null) {
            onItemFavoriteListener.onFavoriteClick(model);
        }
    }
}
