package com.hannesdorfmann.mosby3.mvp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for Mosby 3's MvpActivity on AndroidX: the presenter is created and the view attached
 * in onCreate, and both are released in onDestroy.
 */
public abstract class MvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends AppCompatActivity implements MvpView {

    private P presenter;

    public abstract P createPresenter();

    public P getPresenter() {
        return presenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        presenter.attachView((V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        presenter.destroy();
    }
}
