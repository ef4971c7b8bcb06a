/*
 * Shows a swipeable tour of six images in a ViewPager with a circle page indicator, inside the
 * drawer-based base activity. The page listener marks the tour completed once the last page is
 * selected. onDestroy reports that flag in a "Tour visited" analytics event, together with the
 * user's email and organization.
 */
package com.zalrebex.teamchatsdk;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.zalrebex.teamchatsdk.adapter.TourPagerAdapter;
import com.zalrebex.teamchatsdk.analytics.AnalyticsTrackingHelper;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.utility.DebugUtility;

import org.json.JSONException;
import org.json.JSONObject;

import garvevia.CirclePageIndicator;

public class TourActivityOnNavigation extends BaseActivity {

    private ViewPager mPager;
    /**
     * The array order sets the page order, and its length decides which page counts as the last
     * one.
     */
    public static final Integer[] mImageResourceIds = {R.drawable.tour_screen1,
            R.drawable.tour_screen2, R.drawable.tour_screen3, R.drawable.tour_screen4,
            R.drawable.tour_screen5, R.drawable.tour_screen6};
    /**
     * Only ever set to true, so reaching the last page once counts as success even if the user
     * swipes back.
     */
    private boolean mTourCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.tour_layout);
        setTitle(" ");
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        setHomeButtonEnable(true);
        setTitleBgColor(mResources.getColor(android.R.color.white));

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("unread_count")) {
                int unreadMessageCount = intent.getIntExtra("unread_count", 0);
                // The unread count is used only when the launching intent supplies it.
                setUnreadMessageCount(unreadMessageCount);
            }
        }
        // Hides the login-only buttons of the shared tour layout and sizes the indicator padding
        // before the pager is filled.
        setUpActivity();
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new TourPagerAdapter(this, mImageResourceIds));
        final CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_pager_indicator);
        circlePageIndicator.setViewPager(mPager);
        // Each pager callback is forwarded to the indicator, so its dots follow the swipes while
        // this listener also watches for the last page.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                circlePageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                circlePageIndicator.onPageSelected(position);
                // With six images this fires at position 5.
                if (position == mImageResourceIds.length - 1) {
                    mTourCompleted = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                circlePageIndicator.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, no options menu is shown and the title background changes from
        // the white set in onCreate to the primary color.
        if (menu != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            setTitleBgColor(mResources.getColor(R.color.colorPrimary));
            // Returning false here means no menu is shown while the drawer is open.
            return false;
        }
        setTitleBgColor(mResources.getColor(android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    private void setUpActivity() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        final CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circle_pager_indicator);
        // Padding scales with screen width against a 1080-pixel base, using integer division: on a
        // 720-pixel screen the top is 720*20/1080 = 13 and the bottom is 720*80/1080 = 53.
        circlePageIndicator.setPadding(0, width * 20 / 1080, 0, width * 80 / 1080);
        Button btn_ServerConfiguration = (Button) findViewById(R.id.server_configuration);
        btn_ServerConfiguration.setVisibility(View.GONE);
        Button btn_GetStart = (Button) findViewById(R.id.get_start);
        btn_GetStart.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JSONObject properties = new JSONObject();
        try {
            properties.put("email", CurrentUserInfo.currentUserEmailAddress(this));
            properties.put("Org", CurrentUserInfo.currentUserOrganization(context));
            // "Success" is reported only if the last page was selected at some point before the
            // activity was destroyed.
            properties.put("Success status", mTourCompleted ? "Success" : "Failure");

            AnalyticsTrackingHelper.TrackEvent(this, "Tour visited", properties, false);
        } catch (JSONException e) {
            DebugUtility.printStackTrace(e);
        }
    }
}
