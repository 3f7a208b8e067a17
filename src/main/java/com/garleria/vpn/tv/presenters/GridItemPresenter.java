/*
 * Leanback presenter that builds fixed-size, focusable image cards and binds every item to the
 * same settings icon, ignoring the item itself. Card size comes from dimension resources, and the
 * padding is derived from the card width.
 */
package com.garleria.vpn.tv.presenters;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.garleria.vpn.R;
import com.garleria.vpn.tv.MainFragment;

public class GridItemPresenter extends Presenter {
    private final MainFragment mainFragment;

    public GridItemPresenter(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView view = new ImageView(parent.getContext());

        Resources r = parent.getResources();
        int width = r.getDimensionPixelSize(R.dimen.card_width);
        int height = r.getDimensionPixelSize(R.dimen.card_height);

        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // The card is focusable in both modes, so it can take focus in a Leanback row under D-pad
        // navigation and also in touch mode.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.default_background));

        // Each side gets a fifth of the width, so a 200 px card gets 40 px of padding on every
        // side, leaving 120 px of width for the icon.
        int padding = width / 5;
        view.setPadding(padding, padding, padding, padding);

        return new Presenter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((ImageView) viewHolder.view).setImageResource(R.drawable.settings);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
