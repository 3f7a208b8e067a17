package com.garleria.vpn.models;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that is the view of the presenter of the item it shows.
 */
public abstract class MvpViewHolder<P extends BasePresenter> extends RecyclerView.ViewHolder {

    protected P presenter;

    public MvpViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public void bindPresenter(P presenter) {
        this.presenter = presenter;
        presenter.bindView(this);
    }

    public void unbindPresenter() {
        if (presenter != null) {
            presenter.unbindView();
        }
        presenter = null;
    }
}
