/*
 * MVP view contract for showing and dismissing a loading indicator.
 */
package com.garleria.vpn.models;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface MvpViewLoaders extends MvpView {
    void onShowLoaders();
    void onDismissLoader();
}
