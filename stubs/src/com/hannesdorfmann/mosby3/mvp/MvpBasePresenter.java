package com.hannesdorfmann.mosby3.mvp;

import java.lang.ref.WeakReference;

/**
 * Stand-in for Mosby 3's MvpBasePresenter (its mvp artifact is built on the old support library,
 * not AndroidX): keeps the attached view weakly and runs actions on it while it is attached.
 */
public class MvpBasePresenter<V extends MvpView> implements MvpPresenter<V> {

    public interface ViewAction<V> {
        void run(V view);
    }

    private WeakReference<V> viewRef;

    @Override
    public void attachView(V view) {
        viewRef = new WeakReference<>(view);
    }

    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public boolean isViewAttached() {
        return getView() != null;
    }

    protected final void ifViewAttached(boolean throwIfNoViewAttached, ViewAction<V> action) {
        V view = getView();
        if (view != null) {
            action.run(view);
        } else if (throwIfNoViewAttached) {
            throw new IllegalStateException("No View attached to Presenter");
        }
    }

    protected final void ifViewAttached(ViewAction<V> action) {
        ifViewAttached(false, action);
    }

    @Override
    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        detachView();
    }

    @Override
    public void destroy() {
        detachView();
    }
}
