package com.zalrebex.teamchat;

import android.app.Activity;
import android.view.View;

import com.zalrebex.teamchatsdk.GetStartedActivity;
import com.zalrebex.teamchatsdk.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startsFromLauncherAndOffersSignInByEmailOrPhone() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        splash.findViewById(R.id.get_start).performClick();
        GetStartedActivity getStarted = next(splash, GetStartedActivity.class);
        assertEquals(View.VISIBLE, getStarted.findViewById(R.id.get_started_with_email).getVisibility());
        assertEquals(View.VISIBLE, getStarted.findViewById(R.id.get_started_with_phone).getVisibility());
        assertTrue(getStarted.findViewById(R.id.login_selection_layout).isShown());
    }
}
