/*
 * Shows the current user's referral code in upper case and sends taps on the share button, the
 * code text and the refresh button through one click handler. If there is no current user,
 * onCreate finishes the screen and returns before the screen-open event is logged.
 * ButterKnife.bind needs the views from setContentView, so that call has to come first.
 */
package com.garleria.vpn.viewInviteFriends.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garleria.vpn.Core;
import com.garleria.vpn.R;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.utils.EventLogger;
import com.garleria.vpn.utils.UserManagement;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class InviteCodeActivity extends AppCompatActivity {

    @BindView(R.id.btnShare)
    Button btnShare;
    @BindView(R.id.txtInviteCode)
    TextView txtInviteCode;
    @BindView(R.id.btnRefresh)
    Button btnRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);
        ButterKnife.bind(this);

        UserBean currentUser = UserManagement.getCurrentUser();

        if (currentUser == null) {
            finish();
            return;
        }
        // A null ref_code leaves the text that the layout sets.
        if (currentUser.ref_code != null)
            txtInviteCode.setText(currentUser.ref_code.toUpperCase());

        EventLogger.openScreen("InviteCode Activity");

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump sends layout inflation for this screen through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @OnClick({R.id.btnShare, R.id.txtInviteCode,R.id.btnRefresh})
    public void onClick(View view) {
        // The cast works for all three ids because Button extends TextView, so the logged name is
        // the view's visible text.
        EventLogger.buttonClicked(((TextView) view).getText().toString());
        switch (view.getId()) {
            // Refresh only closes the screen.
            case R.id.btnRefresh:
                finish();
                break;
            case R.id.btnShare:
                Core.openShare(this);
                break;
            case R.id.txtInviteCode:
                // The toast is shown after the copy call returns.
                Core.copyInviteCode(this);
                Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
