/*
 * Fills InviteCodeActivity's three view fields from the layout and connects each view to the
 * activity's onClick through a debouncing listener. The one-argument constructor searches the
 * window's decor view, so it works only after the content view is set. unbind clears the fields
 * and the stored views' listeners, and it can succeed only once. A second call throws
 * IllegalStateException.
 */
package com.garleria.vpn.viewInviteFriends.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garleria.vpn.R;

public class InviteCodeActivity_ViewBinding implements Unbinder {
  private InviteCodeActivity target;

  /**
   * The bound views are kept here only so that unbind can remove their click listeners.
   */
  private View view7f0a0097;

  private View view7f0a034c;

  private View view7f0a0094;

  public InviteCodeActivity_ViewBinding(InviteCodeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InviteCodeActivity_ViewBinding(final InviteCodeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the source view, and the message names
    // the field and method that expected it.
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onClick'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", Button.class);
    view7f0a0097 = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, and then
    // calls the activity's single onClick with the view that was clicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtInviteCode, "field 'txtInviteCode' and method 'onClick'");
    target.txtInviteCode = Utils.castView(view, R.id.txtInviteCode, "field 'txtInviteCode'", TextView.class);
    view7f0a034c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRefresh, "field 'btnRefresh' and method 'onClick'");
    target.btnRefresh = Utils.castView(view, R.id.btnRefresh, "field 'btnRefresh'", Button.class);
    view7f0a0094 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    InviteCodeActivity target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnShare = null;
    target.txtInviteCode = null;
    target.btnRefresh = null;

    view7f0a0097.setOnClickListener(null);
    view7f0a0097 = null;
    view7f0a034c.setOnClickListener(null);
    view7f0a034c = null;
    view7f0a0094.setOnClickListener(null);
    view7f0a0094 = null;
  }
}
