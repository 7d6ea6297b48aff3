/*
 * Hosts the app's four bottom tabs and shows one fragment at a time in a single container.
 * onCreate stores the screen size and density in static fields, binds the Bluetooth helper, wires
 * the four tab layouts to onClick and opens tab 1. showTab records the active tab, removes every
 * fragment built so far in one transaction, then puts the chosen one into the container in a
 * second transaction, reusing instances once created. The music tab opens only at the end of a
 * permission chain: request 8, then request 0, whose grant binds the music service and scans songs
 * before tab 3 is shown.
 */
package com.zenvevia.fashow.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.resources.PermissionHelper;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.fragments.ControlFragment;
import com.zenvevia.fashow.fragments.DrawingListFragment;
import com.zenvevia.fashow.fragments.MusicFragment;
import com.zenvevia.fashow.fragments.SettingFragment;
import com.zenvevia.fashow.music.MusicManager;
import com.zenvevia.fashow.music.MusicTrack;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;

import java.util.List;

public class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener{
	private Context context;
	private FragmentManager fragmentManager;
	
	private ControlFragment wordsFragment;
	private DrawingListFragment patternFragment;
	private MusicFragment musicFragment;
	private SettingFragment settingFragment;
	
	/**
	 * Static so other classes can read the display metrics without a reference to this activity;
	 * they stay 0 until the first onCreate fills them from the default display.
	 */
	public static int screenWidth, screenHeight; 
	public static float density;
    /**
     * Static handle on the header image; showTab makes it visible for tabs 1 to 3, hides it for
     * tab 4, and clears its click listener on every tab change.
     */
    public static ImageView mainImage;
	
	private RelativeLayout bgLayout;
	private ImageView wordsTabIcon, patternTabIcon, musicTabIcon, settingTabIcon;
	private TextView wordsTabText, patternTabText, musicTabText, settingTabText;
	private LinearLayout wordsTabLayout, patternTabLayout, musicTabLayout, settingTabLayout;

	/**
	 * Starts at 0, which is not one of the tab numbers 1 to 4, so the first showTab(1) from
	 * onCreate is not skipped by the same-tab check.
	 */
	private int currentTab = 0;
	/**
	 * Time of the back press that last showed the hint; starting at 0 makes the first press always
	 * fall outside the 2000 ms window.
	 */
	private long lastBackPressTime = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);
        context = this;
        fragmentManager = this.getSupportFragmentManager();
		
        WindowManager wm = this.getWindowManager();  
        screenWidth = wm.getDefaultDisplay().getWidth();  
        screenHeight = wm.getDefaultDisplay().getHeight();
        density = context.getResources().getDisplayMetrics().density;
		
        // The Bluetooth service is bound before any tab is shown, and onDestroy unbinds it again.
        BluetoothHelper.getInstance().bindService(context);
        initViews();
        setClickListeners();
        showTab(1);
    }
    
    @Override
    protected void onDestroy() {
    	// Teardown order: clear the checked text entries, unbind music, then Bluetooth;
    	// System.exit(0) then ends the whole process, so nothing after it in this method runs.
    	TextInfoStore.getInstance(context).clearAllChecked();
    	MusicManager.unbindService(context);
    	BluetoothHelper.getInstance().unbindService(context);
    	System.exit(0);
        super.onDestroy();
    }
    
  @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a hint at t=10000 and a second press at t=11500 gives 1500, not over 2000,
			// so finish() runs; a press at t=13000 instead gives 3000 and shows the hint again.
			long currentTime = System.currentTimeMillis();

			// the first back press only shows a hint, a second one within 2 seconds closes the app
			if (currentTime - lastBackPressTime > 2000) {
				AppUtils.showToastShort(context,
						context.getResources().getString(R.string.onkeyup)
								+ context.getResources().getString(
										R.string.app_name));
				lastBackPressTime = currentTime;
				return true;
			} else {
				// After finish() the event is not consumed here; it falls through to
				// super.onKeyUp.
				finish();
			}
		}

		return super.onKeyUp(keyCode, event);
	}
  
 	private void initViews() {
 		mainImage = (ImageView) this.findViewById(R.id.iv_main);
 		bgLayout = (RelativeLayout) this.findViewById(R.id.rl_bg);
        wordsTabIcon = (ImageView) this.findViewById(R.id.iv_tab_menu_words);
        patternTabIcon = (ImageView) this.findViewById(R.id.iv_tab_menu_pattern);
        musicTabIcon = (ImageView) this.findViewById(R.id.iv_tab_menu_music);
        settingTabIcon = (ImageView) this.findViewById(R.id.iv_tab_menu_setting);
        wordsTabText = (TextView) this.findViewById(R.id.tv_tab_menu_words);
        patternTabText = (TextView) this.findViewById(R.id.tv_tab_menu_pattern);
        musicTabText = (TextView) this.findViewById(R.id.tv_tab_menu_music);
        settingTabText = (TextView) this.findViewById(R.id.tv_tab_menu_setting);
        wordsTabLayout = (LinearLayout) this.findViewById(R.id.ly_tab_menu_words);
        patternTabLayout = (LinearLayout) this.findViewById(R.id.ly_tab_menu_pattern);
        musicTabLayout = (LinearLayout) this.findViewById(R.id.ly_tab_menu_music);
        settingTabLayout = (LinearLayout) this.findViewById(R.id.ly_tab_menu_setting);
	}
    
    private void setClickListeners() {
    	wordsTabLayout.setOnClickListener(this);
        patternTabLayout.setOnClickListener(this);
        musicTabLayout.setOnClickListener(this);
        settingTabLayout.setOnClickListener(this);
    }
	
	private void resetTabState() {
		wordsTabText.setSelected(false);
		patternTabText.setSelected(false);
		musicTabText.setSelected(false);
		settingTabText.setSelected(false);
		wordsTabIcon.setSelected(false);
		patternTabIcon.setSelected(false);
		musicTabIcon.setSelected(false);
		settingTabIcon.setSelected(false);
    }

    /**
     * Removes each fragment that has been created, attached or not, and commits on its own before
     * showTab's replace transaction; the fields keep the instances, so a later showTab adds the
     * same objects back.
     */
    private void hideAllFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (wordsFragment != null) {
        	transaction.remove(wordsFragment);
        }
        if (patternFragment != null) {
        	transaction.remove(patternFragment);
        }
        if (musicFragment != null) {
        	transaction.remove(musicFragment);
        }
        if (settingFragment != null) {
        	transaction.remove(settingFragment);
        }
        transaction.commit();
    }

    /**
     * Tabs are numbered 1 words, 2 pattern, 3 music, 4 settings. Any other number still removes
     * all fragments and clears every tab highlight, then commits an empty transaction, leaving the
     * container empty.
     */
    private void showTab(int tab) {
        // Tapping the active tab does nothing; likewise a song scan that finishes while tab 3 is
        // already open does not rebuild it.
        if (currentTab == tab) {
            return;
        }
        currentTab = tab;

        hideAllFragments();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Clears the selected state of all four icons and labels, so only the pair set in the
        // chosen case below ends up selected.
        resetTabState();

        switch (tab) {
            case 1:
            	mainImage.setVisibility(View.VISIBLE);
            	mainImage.setOnClickListener(null);
            	
                wordsTabText.setSelected(true);
                wordsTabIcon.setSelected(true);
                
                if (wordsFragment == null) {
                	wordsFragment = new ControlFragment();
                }
                transaction.replace(R.id.fragment_container, wordsFragment);
                break;
            case 2:
            	mainImage.setVisibility(View.VISIBLE);
            	mainImage.setOnClickListener(null);
            	
            	patternTabText.setSelected(true);
            	patternTabIcon.setSelected(true);
            	
                if (patternFragment == null) {
                	patternFragment = new DrawingListFragment();
                }
                transaction.replace(R.id.fragment_container, patternFragment);
                break;
            case 3:
            	mainImage.setVisibility(View.VISIBLE);
            	mainImage.setOnClickListener(null);
            	
            	musicTabText.setSelected(true);
            	musicTabIcon.setSelected(true);
            	
                if (musicFragment == null) {
                	musicFragment = new MusicFragment();
                }
                transaction.replace(R.id.fragment_container, musicFragment);
                break;
            case 4:
            	// Only the settings tab hides the header image; the other three cases make it
            	// visible again.
            	mainImage.setOnClickListener(null);
            	mainImage.setVisibility(View.GONE);
            	
            	settingTabText.setSelected(true);
            	settingTabIcon.setSelected(true);
            	
                if (settingFragment == null) {
                	settingFragment = new SettingFragment();
                }
                transaction.replace(R.id.fragment_container, settingFragment);
                break;
        }
        transaction.commit();
    }
    
    
    /**
     * One callback serves both permission steps; the requestCode passed back tells it which step
     * was granted. onRequestPermissionsResult hands it to PermissionHelper.
     */
    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
		@Override
		public void onPermissionGranted(int requestCode) {
			// 0: the music tab may open once the songs are loaded; 8: go on with request 0
			switch (requestCode) {
			case 0:
				MusicManager.bindService(context);
				// The songs-loaded listener posts through runOnUiThread, so showTab changes views
				// and fragments on the main thread whichever thread delivers the songs.
				MusicManager.getInstance().scanSongs(context, new MusicManager.SongsLoadedListener() {
					@Override
					public void onSongsLoaded(List<MusicTrack> songs) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showTab(3);
							}
						});
					}
				});
				break;
			case 8:
				requestBasePermission();
				break;
			}
		}
	};
	
	/**
	 * First step of the music-tab chain; a grant of request 8 leads to requestBasePermission, and
	 * only a grant of request 0 opens the tab.
	 */
	public void requestExtraPermission() {
		PermissionHelper.requestPermission(this, 8, permissionCallback);
	}
	
	public void requestBasePermission() {
		PermissionHelper.requestPermission(this, 0, permissionCallback);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ly_tab_menu_words:
			showTab(1);
			break;
		case R.id.ly_tab_menu_pattern:
			showTab(2);
			break;
		case R.id.ly_tab_menu_music:
			// The music tab never calls showTab here; it opens only after both permission grants
			// and the song scan.
			requestExtraPermission();
			break;
		case R.id.ly_tab_menu_setting:
			showTab(4);
			break;
		}
	}
	
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 // Passes the result to PermissionHelper with permissionCallback, then also to the words
		 // fragment when it exists, so that fragment sees every permission result too.
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 PermissionHelper.handlePermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
		 if (wordsFragment != null) {
			 wordsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 }
	 }
	
}
