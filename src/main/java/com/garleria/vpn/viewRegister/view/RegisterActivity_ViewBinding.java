/*
 * Binds the register screen's widgets into RegisterActivity fields, sends clicks on three of them
 * to its onClick, and undoes all of it in unbind. Each view is looked up by id under source, and
 * the required lookups throw if a view is missing or has the wrong type, so the layout must
 * contain every id listed here. The three clickable views are also kept in the view7f0a... fields,
 * because unbind needs them to remove the listeners after the activity's own fields are nulled. A
 * binding can be unbound only once.
 */
package com.garleria.vpn.viewRegister.view;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garleria.vpn.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class RegisterActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and a null here is how a second unbind call is detected.
   */
  private RegisterActivity target;

  private View view7f0a0095;

  private View view7f0a034a;

  private View view7f0a0351;

  public RegisterActivity_ViewBinding(RegisterActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", TextInputEditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", TextInputEditText.class);
    target.etConfirmPassword = Utils.findRequiredViewAsType(source, R.id.etConfirmPassword, "field 'etConfirmPassword'", TextInputEditText.class);
    // One lookup serves both the field and the click handler, and the description names both so
    // that a missing-view error says which uses needed it.
    view = Utils.findRequiredView(source, R.id.btnRegisterSignIn, "field 'btnRegisterSignIn' and method 'onClick'");
    target.btnRegisterSignIn = Utils.castView(view, R.id.btnRegisterSignIn, "field 'btnRegisterSignIn'", Button.class);
    view7f0a0095 = view;
    // The debouncing listener collapses rapid repeat taps, so one burst of taps does not call
    // onClick several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtSignIn, "field 'txtSignIn' and method 'onClick'");
    target.txtSignIn = Utils.castView(view, R.id.txtSignIn, "field 'txtSignIn'", Button.class);
    view7f0a0351 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtForgotPsw, "field 'txtForgotPsw' and method 'onClick'");
    target.txtForgotPsw = Utils.castView(view, R.id.txtForgotPsw, "field 'txtForgotPsw'", Button.class);
    view7f0a034a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.text_input_layout_email = Utils.findRequiredViewAsType(source, R.id.text_input_layout_email, "field 'text_input_layout_email'", TextInputLayout.class);
    target.text_input_layout_password = Utils.findRequiredViewAsType(source, R.id.text_input_layout_password, "field 'text_input_layout_password'", TextInputLayout.class);
    target.text_input_layout_conf_pass = Utils.findRequiredViewAsType(source, R.id.text_input_layout_conf_pass, "field 'text_input_layout_conf_pass'", TextInputLayout.class);
    target.inlineProgress = Utils.findRequiredViewAsType(source, R.id.inlineProgress, "field 'inlineProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    RegisterActivity target = this.target;
    // A second unbind throws instead of passing silently, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.etPassword = null;
    target.etConfirmPassword = null;
    target.btnRegisterSignIn = null;
    target.txtSignIn = null;
    target.txtForgotPsw = null;
    target.text_input_layout_email = null;
    target.text_input_layout_password = null;
    target.text_input_layout_conf_pass = null;
    target.inlineProgress = null;

    // Listeners are removed through the stored views rather than through target's fields, which
    // were nulled just above.
    view7f0a0095.setOnClickListener(null);
    view7f0a0095 = null;
    view7f0a0351.setOnClickListener(null);
    view7f0a0351 = null;
    view7f0a034a.setOnClickListener(null);
    view7f0a034a = null;
  }
}
