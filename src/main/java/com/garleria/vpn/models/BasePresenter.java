package com.garleria.vpn.models;

import java.lang.ref.WeakReference;

/**
 * Presenter of one list item: its model, and the row view it is bound to while that row shows.
 */
public abstract class BasePresenter<M, V> {

    protected M model;
    private WeakReference<V> view;

    public void setModel(M model) {
        this.model = model;
        if (view() != null) {
            updateView();
        }
    }

    public void bindView(V view) {
        this.view = new WeakReference<>(view);
        if (model != null) {
            updateView();
        }
    }

    public void unbindView() {
        this.view = null;
    }

    /** Null while no row is bound. */
    protected V view() {
        return view == null ? null : view.get();
    }

    protected abstract void updateView();
}
