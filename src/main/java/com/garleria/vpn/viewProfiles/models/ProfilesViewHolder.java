/*
 * Implements ProfilesView on one row. It looks up its widgets once in the constructor and routes
 * clicks to the presenter the base holder supplies. On TV the whole row takes the click; elsewhere
 * only linMain does, and only when the layout has it. Taps on the favorite icon go to
 * onItemFavoriteListener, read at tap time, so the value the adapter assigns after construction is
 * the one used. Most setters skip a widget the inflated layout lacks, while setCountry and
 * setSpeed catch and print any exception instead.
 */
package com.garleria.vpn.viewProfiles.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garleria.vpn.R;
import com.garleria.vpn.models.MvpViewHolder;
import com.garleria.vpn.utils.VersionUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

public class ProfilesViewHolder extends MvpViewHolder<ProfilesPresenter> implements ProfilesView {

    LinearLayout linRoot;
    TextView titleTextView;
    TextView pingTextView;
    SimpleDraweeView countryImg;
    ImageView speedImg;
    ImageView ivFavorite;
    /**
     * Looked up only on non-TV devices, so it stays null on TV.
     */
    LinearLayout linMain;

    OnItemClickListener itemClickListener;
    OnItemFavoriteListener onItemFavoriteListener;

    public ProfilesViewHolder(View view, OnItemClickListener itemClickListener) {
        super(view);
        linRoot = view.findViewById(R.id.linRoot);
        titleTextView = view.findViewById(R.id.title);
        pingTextView = view.findViewById(R.id.ping);
        countryImg = view.findViewById(R.id.countryImg);
        speedImg = view.findViewById(R.id.speedImg);
        ivFavorite = view.findViewById(R.id.ivFavorite);
        this.itemClickListener = itemClickListener;

        // Lets the row take focus both from key navigation and in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        if (VersionUtils.isAndroidTV() || VersionUtils.isFireTV()) {
            view.setOnClickListener(v -> {
                // The presenter is read when the click happens, so the click goes to whichever
                // presenter the holder holds at that moment.
                presenter.onItemClicked(this.itemClickListener);
            });
        }
        if (!VersionUtils.isAndroidTV() && !VersionUtils.isFireTV()) {
            linMain = view.findViewById(R.id.linMain);
            if (linMain != null) {
                linMain.setOnClickListener(v -> {
                    presenter.onItemClicked(this.itemClickListener);
                });
            }
        }
        if (ivFavorite != null) {
            ivFavorite.setOnClickListener(v -> {
                // The listener field is read at tap time because the adapter assigns it after this
                // constructor returns.
                presenter.onItemFavoriteClicked(onItemFavoriteListener);
            });
        }
    }

    @Override
    public void setTitle(String titleValue) {
        if (titleTextView != null) {
            titleTextView.setText(titleValue);
        }
    }

    @Override
    public void setPing(String ping) {
        if (pingTextView != null) {
            pingTextView.setText(ping);
        }
    }

    @Override
    public void setPingColor(int color) {
        if (pingTextView != null) {
            pingTextView.setTextColor(color);
        }
    }

    @Override
    public void setCountry(ImageRequest request) {
        try {
            // A missing countryImg or a failing request is caught and printed rather than thrown.
            countryImg.setImageRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSpeed(int speedIcon) {
        try {
            // speedIcon is a drawable resource id from ProfilesPresenter.updateSpeedIcon; a bad id
            // or a missing speedImg is caught and printed.
            speedImg.setImageDrawable(itemView.getResources().getDrawable(speedIcon));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideSpeedTest() {
        if (speedImg != null) {
            // GONE removes the widgets from layout, so the row does not keep empty space for them.
            speedImg.setVisibility(View.GONE);
        }
        if (pingTextView != null) {
            pingTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSpeedTest() {
        if (speedImg != null) {
            speedImg.setVisibility(View.VISIBLE);
        }
        if (pingTextView != null) {
            pingTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showFavorite() {
        if (ivFavorite != null) {
            ivFavorite.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFavorite() {
        if (ivFavorite != null) {
            ivFavorite.setVisibility(View.GONE);
        }
    }

    @Override
    public void favoriteLocation(boolean favorite) {
        if (ivFavorite != null) {
            // Favorite state is shown through the icon's selected state, not by swapping its
            // drawable.
            ivFavorite.setSelected(favorite);
        }
    }
}
