/*
 * Launch router: a user flagged as logged in through TinyDB's Core.PREF_LOGGED goes to
 * MainActivity, a TV device as judged by VersionUtils goes to RegisterActivity, and any other
 * device goes to LoginActivity. The activity then finishes, so Back does not return here.
 */
package com.garleria.vpn.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garleria.vpn.Core;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewLogin.view.LoginActivity;
import com.garleria.vpn.viewMain.view.MainActivity;
import com.garleria.vpn.viewRegister.view.RegisterActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SplashActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TinyDB tinyDB = new TinyDB(getApplicationContext());
		// The logged-in check comes first, so a logged-in TV device still opens MainActivity.
		Intent intent = tinyDB.getBoolean(Core.PREF_LOGGED)
				? new Intent(this, MainActivity.class)
				: (VersionUtils.isFireTV() || VersionUtils.isAndroidTV()) ? new Intent(this, RegisterActivity.class)
				: new Intent(this, LoginActivity.class);

		startActivity(intent);
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}
}
