/*
 * Base screen for the SDK's activities. It builds a shell with a toolbar, a navigation drawer and
 * a main container, and subclasses inflate their own content into that container with addLayout,
 * which also builds the loading overlay. Tapping a drawer row starts another screen and passes
 * along the unread count. The home button either opens the drawer or acts as back. Static flags
 * set in onStop and cleared in onResume tell a real return from the background apart from an
 * in-app switch; a real return shows the co-branding splash and flushes pending messages, uploads
 * and acknowledgements. A global layout listener watches height changes to detect the soft
 * keyboard.
 */
package com.zalrebex.teamchatsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.teamchatsdk.app.TeamchatApplication;
import com.zalrebex.teamchatsdk.applock.PassCodeBaseActivity;
import com.zalrebex.teamchatsdk.dao.CurrentUserInfo;
import com.zalrebex.teamchatsdk.dao.ModelManager;
import com.zalrebex.teamchatsdk.sdk.Teamchat;
import com.zalrebex.teamchatsdk.utility.AppUtility;
import com.zalrebex.teamchatsdk.utility.Constants;

public class BaseActivity extends PassCodeBaseActivity implements View.OnClickListener {

    /**
     * Created in setProgressBar, so it stays null until addLayout has run. Until then showProgress
     * does nothing.
     */
    private AnimationDrawable mProgressBarAnimation;
	protected FrameLayout mMainContainer;
	private RelativeLayout mSettingsLayout = null, mAboutLayout = null,
			mTourLayout = null, mInviteLayout = null,mChatsRoomLayout = null,mPublicGroupLayout = null,mProfileLayout=null;
	/**
	 * Set by launchingOtherApplication so that coming back from another app does not count as a
	 * return from the background. Every onResume and onDestroy clears it.
	 */
	public static boolean LAUNCHING_OTHER_APPLICATION = false;
	/**
	 * Holds the most recently created instance; finishActivity acts on it.
	 */
	protected static Activity activity = null;
	/**
	 * Forwarded as the "unread_count" extra to every screen started from the drawer.
	 */
	private int mUnreadMessageCount;
	private TextView mUnreadMessageCountTextView;
	/**
	 * The splash flag is read once in onCreate. mIsHomeEnable decides whether hideProgress unlocks
	 * the drawer again.
	 */
	private boolean showCoBrandingSplashScreen,mIsHomeEnable;
	private RelativeLayout mCoBrandingScreen;
	/*
	 * Navigation Drawer Code
	 */
	private ActionBar mActionBar;
	protected DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar mToolbar;
	protected RelativeLayout mProgressLayout;
	protected Resources mResources;
	protected Context context = null;
	/**
	 * True from onResume until onDestroy, and read and written only through the synchronized
	 * accessors. onPause does not clear it.
	 */
	protected boolean mIsRunning;
	private boolean mIsKeyboardListenersAttached;
	/**
	 * Kept so that onDrawerClosed can put the screen title back after the drawer showed the menu
	 * title.
	 */
	private String mTitle;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shell layout must be set before any findViewById below. setUpView must run before
		// setOnClicks, because setOnClicks dereferences the row layouts that setUpView looks up.
		setContentView(R.layout.navigation_drawer_layout);
		context=this;
		activity = this;
		mResources = getResources();
		mMainContainer = (FrameLayout) findViewById(R.id.main_container_layout);
		setupNavigationDrawer();
		setUpView();
		setOnClicks();
		
		CurrentUserInfo currentUserInfo = CurrentUserInfo.currentUserInfo(this);
		// If there is no user info the flag stays false, so no splash view is looked up and
		// showCoBrandingScreen does nothing.
		if(currentUserInfo != null)
			showCoBrandingSplashScreen = currentUserInfo.showCoBrandingSplashScreen();
		if (showCoBrandingSplashScreen) {
			mCoBrandingScreen = (RelativeLayout) findViewById(R.id.co_branding_screen);
			AppUtility.setUpCoBrandingSplashScreen(this,false);
		}
		
		Teamchat.TeamchatCompletionHandler mTeamchatCompletionHandler = new Teamchat.TeamchatCompletionHandler() {
			
			@Override
			public void onTeamchatCompletion(boolean isSuccessful, String requestId,
					String responseText) {
			}
		};

	}

	public void hideSoftKeyboard(){
	    // With no focused view there is no window token to hide the keyboard from, so the call is
	    // skipped.
	    if(getCurrentFocus()!=null){
	    	InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    	inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
	    }
	}

	protected void addLayout(int resourceId) {
		// The view is inflated without a root and appended to the container, so each call adds one
		// more child on top of the earlier ones.
		mMainContainer.addView(getLayoutInflater().inflate(resourceId, null,
				false));
		setProgressBar();
	}
	
	private void setProgressBar() {
		// Looked up only after the content has been added. Until this runs, mProgressLayout is
		// null.
		mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

		mProgressLayout.setBackgroundColor(mResources
				.getColor(R.color.progress_bg_color));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Being clickable lets the overlay take touches, so views underneath cannot be tapped
		// while it shows.
		mProgressLayout.setClickable(true);
		ImageView imageView = new ImageView(BaseActivity.this);
		imageView.setBackgroundResource(R.drawable.progress_bar_animator);
		mProgressBarAnimation = (AnimationDrawable) imageView.getBackground();
		// Loops the frame animation until hideProgress stops it.
		mProgressBarAnimation.setOneShot(false);

		mProgressLayout.addView(imageView, params);
		mProgressLayout.setVisibility(View.GONE);
	}

	public void showProgress() {
		// Does nothing if addLayout was never called, because the animation is still null.
		if (mProgressBarAnimation != null) {
			if (!mProgressBarAnimation.isRunning()) {
				mProgressBarAnimation.start();
			}
			mProgressLayout.setVisibility(View.VISIBLE);
			// The drawer stays locked closed while loading. hideProgress unlocks it only on
			// screens where home was enabled.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
		}
	}

	public void hideProgress() {
		if (mProgressBarAnimation != null && mProgressBarAnimation.isRunning()) {
			mProgressBarAnimation.stop();
		}

		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
		}
		// When home is not enabled the drawer stays locked, which matches the else branch of
		// setHomeButtonEnable.
		if(mIsHomeEnable)
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	/*
	 * Navigation Drawer Code
	 */
	private void setupNavigationDrawer() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
		      setSupportActionBar(mToolbar);
		      mActionBar = getSupportActionBar();
		      if (Constants.NAVIGATION_DRAWER) {
		    	  mToolbar.setTitleTextColor(mResources
		    			  .getColor(R.color.color_green_text));

		      }
		      // The back icon is the default. A drawer toggle created later may replace it when it
		      // syncs.
		      mToolbar.setNavigationIcon(R.drawable.ic_back);
		    }
		mDrawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.drawer_color));
	}
	
	/*
	 * Navigation Drawer Code
	 */
	protected void setHomeButtonEnable(boolean isEnales) {
		// Stored before the null check, so hideProgress uses the flag even when there is no action
		// bar.
		mIsHomeEnable= isEnales;
	    if (mActionBar != null) {
	      // Drawer mode needs both the argument and the global constant; otherwise the screen gets
	      // an up arrow and a locked drawer.
	      if (isEnales && Constants.NAVIGATION_DRAWER) {
	        mActionBar.setHomeButtonEnabled(true);
	        setDrawerLayout();
	      }
	      else {
	        mActionBar.setDisplayHomeAsUpEnabled(true);
	        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	        mToolbar.setNavigationIcon(R.drawable.ic_back);
	      }
	    }
	}

	private void setDrawerLayout() {
		
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.drawer_color));
		setDrawerToggle();
	}
	private void setDrawerToggle() {
	    // A new toggle is built on each call of setHomeButtonEnable(true) and then registered as
	    // the drawer listener.
	    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.navigation_drawer_close) {
	    	// Tracks whether the drawer is open, for onDrawerStateChanged to read.
	    	boolean drawerOpen;
	    	@Override
	        public void onDrawerClosed(View drawerView) {
	          super.onDrawerClosed(drawerView);
	          mToolbar.setTitle(mTitle);
	          drawerOpen = false;
	          invalidateOptionsMenu();
	        }
	        
	        @Override
	        public void onDrawerOpened(View drawerView) {
	          super.onDrawerOpened(drawerView);
	          mToolbar.setTitle(getString(R.string.menu));
	          drawerOpen = true;
	          invalidateOptionsMenu();
	        }
	      
	            @Override
	             public void onDrawerStateChanged(int newState) {
	                  super.onDrawerStateChanged(newState);
	                 
	            // Only AboutActivity gets this icon handling.
	            if( BaseActivity.this instanceof AboutActivity){
	            	
	            	
	                 if (newState == DrawerLayout.STATE_DRAGGING) {
	                       mDrawerToggle.syncState();
	                 }

	                 else if (newState == DrawerLayout.STATE_IDLE)
	                 {
	                       // When the drawer settles open, the indicator becomes a tinted back
	                       // arrow. When it settles closed, syncState restores the toggle's own
	                       // indicator.
	                       if (drawerOpen)
	                       {
	                    	   Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
	                         upArrow.setColorFilter(getResources().getColor(R.color.getstarted_btn_bg), PorterDuff.Mode.SRC_ATOP);
	                         mActionBar.setHomeAsUpIndicator(upArrow);
	                       }
	                       else
	                       {
	                         mDrawerToggle.syncState();
	                       }
	                       }
	                 }
	              
	             }
	        
	        
	      };
	      // Replaces any listener set earlier, so only the latest toggle receives drawer events.
	      mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	protected void setTitle(String title) {
		// Saved for onDrawerClosed. Without an action bar, the window title is set to the menu
		// string and not to the given title.
		mTitle = title;
	   
	    	if (mActionBar != null) {
		    		mActionBar.setTitle(title);
				}
	      else {
	    	  super.setTitle(getString(R.string.menu));
	      }
	    
	  
		// Also highlights the drawer row that matches the current screen.
		setDrawerItemBackground();
	}
	
	private void setDrawerItemBackground() {
		// Each check is separate and uses instanceof, so a subclass of one of these screens
		// highlights that screen's row too.
		if(BaseActivity.this instanceof ChatRoomsListActivity){
			mChatsRoomLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}
		if(BaseActivity.this instanceof OpenGroupsActivity){
			mPublicGroupLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}
		if(BaseActivity.this instanceof ViewMyProfileActivity){
			mProfileLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}
		if(BaseActivity.this instanceof SettingsActivity){
			mSettingsLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}
		if(BaseActivity.this instanceof InviteActivity){
			mInviteLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}if(BaseActivity.this instanceof AboutActivity){
			mAboutLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}if(BaseActivity.this instanceof TourActivityOnNavigation){
			mTourLayout.setBackgroundColor(getResources().getColor(R.color.drawer_selected_bg));
		}
	}
	protected void setTitleTextColor(int resourceid) {
	    if (mToolbar != null) {
	      mToolbar.setTitleTextColor(resourceid);
	    }
	  }
	protected void setTitleBgColor(int resourceid) {
		if (mToolbar != null) {
			mToolbar.setBackgroundColor(resourceid);
		}
	}
	
	@Override
	  protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // The toggle exists only when drawer mode was enabled, so there is nothing to sync
	    // otherwise.
	    if (mDrawerToggle != null) {
	      mDrawerToggle.syncState();
	    }
	  }

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (mDrawerToggle != null) {
	      mDrawerToggle.onConfigurationChanged(newConfig);
	    }
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      // The up/home item hides the keyboard, then closes this screen.
	      case android.R.id.home :
	        AppUtility.hideSoftKeyboard(this);
	         finish();
	         return true;
	         default:
	          return super.onOptionsItemSelected(item);
	      }
	  }
	  
	  @Override
	  public void onBackPressed() {
	    // Only a drawer on the left edge is checked. If it is open, back closes it; otherwise the
	    // screen finishes instead of going through the default back handling.
	    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
	      mDrawerLayout.closeDrawers();
	    } else {
	      finish();
	    }
	  }
	  
	  private void setUpView() {
    
		mSettingsLayout = (RelativeLayout) findViewById(R.id.profile_drawer_settings_layout);
		mChatsRoomLayout = (RelativeLayout) findViewById(R.id.profile_drawer_chats_layout);
		mPublicGroupLayout = (RelativeLayout) findViewById(R.id.profile_drawer_open_groups_layout);
		mProfileLayout=(RelativeLayout) findViewById(R.id.profile_drawer_profile_details_layout);
		mInviteLayout = (RelativeLayout) findViewById(R.id.profile_drawer_invite_layout);
		mAboutLayout = (RelativeLayout) findViewById(R.id.profile_drawer_about_layout);
		mTourLayout = (RelativeLayout) findViewById(R.id.profile_drawer_tour_layout1);
		mUnreadMessageCountTextView = (TextView) findViewById(R.id.unread_sms_count);
	}

	private void setOnClicks() {
		mSettingsLayout.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mTourLayout.setOnClickListener(this);
		mInviteLayout.setOnClickListener(this);
		mPublicGroupLayout.setOnClickListener(this);
		mProfileLayout.setOnClickListener(this);
		mChatsRoomLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every screen except ChatRoomsListActivity finishes itself before it navigates. As a
		// result, only the chat list stays in the back stack when moving between drawer
		// destinations.
		if (id == R.id.profile_drawer_chats_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_settings_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent);
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_open_groups_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			Intent intent1 = new Intent(this, OpenGroupsActivity.class);
			intent1.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent1);
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_profile_details_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			Intent intent2 = new Intent(this, ViewMyProfileActivity.class);
			intent2.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent2);
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_invite_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			Intent intent3 = new Intent(this, InviteActivity.class);
			intent3.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent3);
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_about_layout) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			
			Intent intent4 = new Intent(this, AboutActivity.class);
			intent4.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent4);
			mDrawerLayout.closeDrawers();
		} else if (id == R.id.profile_drawer_tour_layout1) {
			if(!(this instanceof ChatRoomsListActivity))
				finish();
			Intent intent5 = new Intent(this, TourActivityOnNavigation.class);
			// The tour screen is the only one that also gets the "checktourbool" extra.
			intent5.putExtra("checktourbool", Constants.BOOL_TRUE);
			intent5.putExtra("unread_count", mUnreadMessageCount);
			startActivity(intent5);
			mDrawerLayout.closeDrawers();
		}
	}

	protected void setUnreadMessageCount(int unReadMessageCount) {
		// The count is stored even if the badge view is missing. For example, 3 shows "3", while 0
		// or a negative value hides the badge.
		mUnreadMessageCount = unReadMessageCount;
		if (mUnreadMessageCountTextView != null) {
			if (unReadMessageCount > 0) {
				mUnreadMessageCountTextView.setText(String
						.valueOf(unReadMessageCount));
				mUnreadMessageCountTextView.setVisibility(View.VISIBLE);
			} else {
				mUnreadMessageCountTextView.setVisibility(View.GONE);
			}
		}

	}
	
	/*
	 * Navigation Drawer Code
	 */
	private int mHeightDifference = -1;
	
	private boolean mIsKeyboardVisible;
	
	// Detects the soft keyboard showing or hiding from the drawer layout's height change
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {

			// The difference is root height minus drawer height. The first layout stores it as the
			// baseline, say 72. A later value of 872 is above the baseline, so onShowKeyboard(872)
			// fires; the value passed includes the baseline. A return to 72 or less fires
			// onHideKeyboard. The visibility flag keeps each callback from firing twice in a row.
			int heightDiff = mDrawerLayout.getRootView().getHeight()
					- mDrawerLayout.getHeight();
			if (mHeightDifference == -1) {
				mHeightDifference = heightDiff;
			} else if (heightDiff <= mHeightDifference && mIsKeyboardVisible) {
				onHideKeyboard();
				mIsKeyboardVisible = false;
			} else if (heightDiff > mHeightDifference && !mIsKeyboardVisible) {
				mIsKeyboardVisible = true;
				onShowKeyboard(heightDiff);
			}

		}
	};

	/**
	 * Empty hooks that subclasses override to react to the keyboard.
	 */
	protected void onShowKeyboard(int keyboardHeight) {

	}

	protected void onHideKeyboard() {

	}

	/**
	 * Safe to call more than once, since the flag stops a second registration. It needs
	 * mDrawerLayout, so call it only after onCreate.
	 */
	protected void attachKeyboardListeners() {
		if (!mIsKeyboardListenersAttached) {
			mDrawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					mKeyboardLayoutListener);
			mIsKeyboardListenersAttached = true;
		}
	}
	

	
	@Override
	protected void onDestroy() {
		// Marks the screen as not running before the base class tears it down.
		setIsRunning(false);
		super.onDestroy();
		// Resets both static flags so that the next screen's onResume does not take this as a
		// return from the background.
		APP_IS_IN_BACKGROUND = false;
		LAUNCHING_OTHER_APPLICATION=false;
		hideProgress();
		
		// The listener is removed only when attachKeyboardListeners registered it.
		if (mIsKeyboardListenersAttached) {
			mDrawerLayout
					.getViewTreeObserver()
					.removeGlobalOnLayoutListener(mKeyboardLayoutListener);
		}
		
		
		// The static SDK listener is told about each destroyed screen, if one is set.
		if(Teamchat.mActivityOndestroyListner != null)
		   Teamchat.mActivityOndestroyListner.onDestroyActivity();
		
	}

	protected synchronized boolean isRunning() {
		return mIsRunning;
	}

	protected synchronized void setIsRunning(boolean isRunning) {
		mIsRunning = isRunning;
	}
	
	/**
	 * Shared by all instances. onStop sets it, and onResume reads it and then clears it.
	 */
	private static boolean APP_IS_IN_BACKGROUND;
	
	@Override
	protected void onResume() {
		setIsRunning(true);
			super.onResume();
			TeamchatApplication.activityResumed();
			// Runs only on a real return from the background, not after launchingOtherApplication.
			// It uses the context saved in onCreate.
			if(APP_IS_IN_BACKGROUND && !LAUNCHING_OTHER_APPLICATION)
			{
				showCoBrandingScreen();
				ModelManager.sharedModelManager().postPendingMessages(context);
				ModelManager.sharedModelManager().uploadRichMediaFilesToCloud(context);
				ModelManager.sharedModelManager().postPendingAcklowledgements(context);
			}
			APP_IS_IN_BACKGROUND = false;
			LAUNCHING_OTHER_APPLICATION = false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The flag is set only when the application reports that no activity is visible; otherwise
		// it is left unchanged.
		if(!TeamchatApplication.isActivityVisible())
			APP_IS_IN_BACKGROUND = true;
	}
	
	@Override
		protected void onPause() {
			super.onPause();
			TeamchatApplication.activityPaused();
		}
	
	protected void showCoBrandingScreen(){
		// mCoBrandingScreen is looked up only when this flag is true, so the check also keeps it
		// from being used while null. The splash hides after 2000 ms.
		if(showCoBrandingSplashScreen){
			mCoBrandingScreen.setVisibility(View.VISIBLE);
			Handler coBrandinScreenHandler = new Handler();
			coBrandinScreenHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideCoBrandingScreen();
				}
			}, 2000);
		}
	}
	private void hideCoBrandingScreen(){
		mCoBrandingScreen.setVisibility(View.GONE);
	}
	
	/**
	 * Call this before starting another app, so that coming back skips the splash and the
	 * pending-message flush.
	 */
	public static void launchingOtherApplication(){
		LAUNCHING_OTHER_APPLICATION = true;
	}
	
	public static void finishActivity(){
		// Finishes the most recently created instance. At least one instance must have been
		// created, or activity is null.
		activity.finish();
	}
}
