/*
 * Binds the login screen's views to LoginActivity fields and sends clicks on the start button and
 * on the restore text to the activity's onClick, using ButterKnife's Utils lookups. The
 * one-argument constructor binds against the window's decor view, and the two-argument one does
 * the lookups. unbind undoes the binding: it nulls every bound field and detaches both click
 * listeners, and a second call throws.
 */
package com.garleria.vpn.viewLogin.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garleria.vpn.R;
import com.garleria.vpn.scviewpager.DotsView;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Kept so unbind can detach the listener from the same view that got it.
   */
  private View viewStartBtn;

  /**
   * txtRestore gets no activity field, so this reference is the only way unbind can reach its
   * listener.
   */
  private View viewTxtRestore;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Looks up views in the activity's window, so the content view must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.mDotsView = Utils.findRequiredViewAsType(source, R.id.dotsview_main, "field 'mDotsView'", DotsView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    // findRequiredView throws if source holds no view with this id, and the description names both
    // the field and the method in that error.
    view = Utils.findRequiredView(source, R.id.startBtn, "field 'startBtn' and method 'onClick'");
    target.startBtn = Utils.castView(view, R.id.startBtn, "field 'startBtn'", Button.class);
    viewStartBtn = view;
    // Both bound views call the same onClick with the clicked view, so the activity has to tell
    // them apart by that view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txtDescription, "field 'txtDescription'", TextView.class);
    target.txtPurchased = Utils.findRequiredViewAsType(source, R.id.txtPurchased, "field 'txtPurchased'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txtRestore, "method 'onClick'");
    viewTxtRestore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // target is cleared straight after this check, so a second unbind fails here instead of
    // nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDotsView = null;
    target.mViewPager = null;
    target.startBtn = null;
    target.txtTitle = null;
    target.txtDescription = null;
    target.txtPurchased = null;

    // Detaching the listeners drops the anonymous classes that hold the activity, so the views no
    // longer keep it reachable.
    viewStartBtn.setOnClickListener(null);
    viewStartBtn = null;
    viewTxtRestore.setOnClickListener(null);
    viewTxtRestore = null;
  }
}
