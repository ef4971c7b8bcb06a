package com.zalrebex.teamchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalrebex.teamchat.config.EnvironmentConfig;
import com.zalrebex.teamchatsdk.R;
import com.zalrebex.teamchatsdk.TourActivityOnNavigation;
import com.zalrebex.teamchatsdk.adapter.EnviornmentConfigListAdapter;
import com.zalrebex.teamchatsdk.adapter.TourPagerAdapter;
import com.zalrebex.teamchatsdk.config.Config;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppUtility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import garvevia.CirclePageIndicator;

/**
 * The app's start. It registers the app with the SDK (ID and key from config.json) and gives it
 * the chosen environment's host. A stored session goes straight to the chat list; otherwise the
 * tour is shown with "Get started" (sign-in) and, when config.json allows it, the server choice.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EnvironmentConfig config = EnvironmentConfig.currentConfiguration(this);
        Teamchat.initializeWithAppID(config.getAppId(), config.getApiKey(), this, new Teamchat.TeamchatCompletionHandler() {
            @Override
            public void onTeamchatCompletion(boolean success, String error, String message) {
                if (!success) {
                    AppUtility.showAlert(SplashActivity.this, getString(R.string.app_name), error);
                    return;
                }
                // Only now is an app ID saved, so the host set while config.json was first read
                // was ignored.
                Teamchat.setHostURL(config.getBaseURL(SplashActivity.this), SplashActivity.this);
                if (Teamchat.hasActiveSession(SplashActivity.this) || CurrentUserInfo.currentUserInfo(SplashActivity.this) != null) {
                    startSession();
                } else {
                    showTour(config);
                }
            }
        });
    }

    private void startSession() {
        Teamchat.initWithCompletionHandler(new Teamchat.TeamchatStartCompletionHandler() {
            @Override
            public void onTeamchatStartCompletionHandler(boolean success, String error, String message) {
                if (success) {
                    Teamchat.showRoomList(SplashActivity.this);
                    finish();
                } else {
                    showTour(EnvironmentConfig.currentConfiguration(SplashActivity.this));
                }
            }
        }, this);
    }

    private void showTour(final EnvironmentConfig config) {
        setContentView(R.layout.tour_layout);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TourPagerAdapter(this, TourActivityOnNavigation.mImageResourceIds));
        ((CirclePageIndicator) findViewById(R.id.circle_pager_indicator)).setViewPager(pager);

        findViewById(R.id.get_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Teamchat.login(SplashActivity.this, new Teamchat.LoginCompletionHandler() {
                    @Override
                    public void onLoginCompletion(boolean success, String error) {
                        if (success) {
                            startSession();
                        } else {
                            AppUtility.showAlert(SplashActivity.this, getString(R.string.app_name), error);
                        }
                    }
                });
            }
        });

        View serverConfiguration = findViewById(R.id.server_configuration);
        serverConfiguration.setVisibility(config.isDisplayEnvironmentSelection() ? View.VISIBLE : View.GONE);
        serverConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnvironments(config);
            }
        });
    }

    /**
     * Lists the environments of config.json with their base URLs, the current one ticked.
     * Choosing one makes it current (and the SDK's host).
     */
    private void showEnvironments(final EnvironmentConfig config) {
        final ArrayList<Config> environments = new ArrayList<Config>();
        JSONObject environmentsInfo = config.getEnvironments();
        Iterator<String> names = environmentsInfo.keys();
        while (names.hasNext()) {
            String name = names.next();
            environments.add(new Config(name, environmentsInfo.optJSONObject(name).optString("baseURL"),
                    name.equals(config.getCurrentEnvironment())));
        }
        new AlertDialog.Builder(this)
                .setAdapter(new EnviornmentConfigListAdapter(this, environments), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        config.setCurrentEnvironment(SplashActivity.this, environments.get(which).getConfigName());
                    }
                })
                .show();
    }
}
