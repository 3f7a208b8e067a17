/*
 * Shows a three-page onboarding pager whose dots, title and description follow the selected page,
 * and opens registration from the start button. The titles and descriptions come from two string
 * arrays indexed by page position, so each array needs at least three entries. While the screen is
 * visible, a main-thread handler moves the pager forward every 3000 ms and wraps from the last
 * page back to the first. The first touch on the pager or onStop ends that chain. On Android TV
 * devices that are not Fire TV, the screen is locked to landscape.
 */
package com.garleria.vpn.viewLogin.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garleria.vpn.R;
import com.garleria.vpn.scviewpager.DotsView;
import com.garleria.vpn.scviewpager.SCViewPagerAdapter;
import com.garleria.vpn.utils.VersionUtils;
import com.garleria.vpn.viewRegister.view.RegisterActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LoginActivity extends AppCompatActivity {

    /**
     * This value sets the number of dots and adapter pages. startPagerScroll compares against page
     * index 2 instead of using this constant, so a change here also needs a change there.
     */
    private static final int NUM_PAGES = 3;

    @BindView(R.id.dotsview_main)
    DotsView mDotsView;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.startBtn)
    Button startBtn;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.txtDescription)
    TextView txtDescription;

    String[] guideTitles;
    String[] guideDescriptions;

    Unbinder unbinder;
    @BindView(R.id.txtPurchased)
    TextView txtPurchased;
    /**
     * Set on the first touch and never reset. After that, the runs posted by later onStart calls
     * return without scrolling.
     */
    boolean isTouchedOnce = false;
    /**
     * Uses the main looper so the posted runnable can change the ViewPager directly.
     */
    private final Handler pagerHandler = new Handler(Looper.getMainLooper());

    private SCViewPagerAdapter mPageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        unbinder = ButterKnife.bind(this);
        mDotsView.setDotRessource(R.drawable.dot_selected, R.drawable.dot_unselected);
        mDotsView.setNumberOfPage(NUM_PAGES);

        mPageAdapter = new SCViewPagerAdapter(getSupportFragmentManager());
        mPageAdapter.setNumberOfPage(NUM_PAGES);
        mPageAdapter.setFragmentBackgroundColor(0);
        mViewPager.setAdapter(mPageAdapter);
        // The listener only records that a touch happened. Swipes still reach the pager because it
        // returns false.
        mViewPager.setOnTouchListener((this::onTouch));

        guideTitles = getResources().getStringArray(R.array.guide_title);
        guideDescriptions = getResources().getStringArray(R.array.guide_description);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // onPageSelected fires for user swipes and for the animated setCurrentItem calls,
                // so the dots and text stay in step with both.
                mDotsView.selectDot(position);
                txtTitle.setText(guideTitles[position]);
                txtDescription.setText(guideDescriptions[position]);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // When both checks pass, the orientation request runs after the pager is set up.
        if (VersionUtils.isAndroidTV() && !VersionUtils.isFireTV())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Automatic scrolling starts each time the screen becomes visible, and stops in onStop.
        startPagerScroll();
    }

    @Override
    protected void onStop() {
        // Removing every pending callback stops the chain while the screen is hidden. Without
        // this, the next onStart would begin a second chain alongside the first and pages would
        // advance twice as often.
        pagerHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    // Any touch on the pager stops the automatic page scrolling
    private boolean onTouch(View view, MotionEvent motionEvent) {
        isTouchedOnce = true;
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @OnClick({R.id.startBtn, R.id.txtRestore})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startBtn:
                // This screen is not finished, so Back from registration returns here.
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    /**
     * Each run re-posts itself 3000 ms later, giving pages 0, 1, 2, 0, and so on. The chain ends
     * at the first run after a touch, or when the screen stops.
     */
    private void startPagerScroll() {
        pagerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isTouchedOnce)return;
                // For example, from page 2 the pager animates back to 0, and from page 1 it goes
                // to 2. Each branch then schedules the next run.
                if (mViewPager.getCurrentItem() == 2) {
                    mViewPager.setCurrentItem(0, true);
                    startPagerScroll();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                    startPagerScroll();
                }
            }
        }, 3000);
    }
}
