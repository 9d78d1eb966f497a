/*
 * Builds the app's one screen: a CustomView filling a FrameLayout, with a banner laid over its
 * bottom-left corner. The banner's pixel size is kept in public fields that CustomView reads and
 * that terminateAd clears. onCreate stores the pixels per inch and sets those fields before
 * CustomView is built, so its first draw already sees them. onRestart refreshes the view after the
 * settings screen, and the reset dialog clears the points only on its positive button.
 */
package com.zaltevik.ondiameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ads.AdBanner;

/**
 * Hosts the full-screen CustomView with an ad banner at its bottom-left, the reset dialog and the
 * way to the settings screen.
 */
public class ONDiameterActivity extends Activity {
	public static final String PPI_PREF = "PPIPref";
	public static final int COMFIRM_TO_RESET_DIALOG = 1;

	// The banner's place, read by CustomView; all 0 and false once the banner is gone.
	public boolean adAppear = false;
	public int adWidth = 0;
	public int adHeight = 0;
	public int adOffset = 0;

	private CustomView customView;
	private AdBanner adBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// CustomView draws its rulers from the stored pixels per inch, so a first start stores the
		// display's.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default 0 marks an unset value, so any stored non-zero value, such as 254 written
		// before the start, is kept and the display is not measured again.
		if(pref.getFloat(PPI_PREF, 0) == 0){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pref.edit().putFloat(PPI_PREF, metrics.xdpi).commit();
		}

		float density = getResources().getDisplayMetrics().density;
		// Density scales the banner's dp size to pixels: at density 1 the banner is 320 by 50 px,
		// and at density 2 it is 640 by 100 px.
		adWidth = (int)(AdBanner.WIDTH_DP * density);
		adHeight = (int)(AdBanner.HEIGHT_DP * density);
		adOffset = adHeight;
		adAppear = true;

		customView = new CustomView(this);
		adBanner = new AdBanner(this);
		FrameLayout frame = new FrameLayout(this);
		frame.addView(customView);
		// The banner is added second so it is drawn over CustomView; the fields set above describe
		// this same box.
		frame.addView(adBanner, new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.BOTTOM | Gravity.LEFT));
		setContentView(frame);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the settings screen: apply what was changed there.
		customView.renewData();
	}

	/**
	 * Removes the banner, so the view uses the whole screen. CustomView calls this while drawing,
	 * so the banner is hidden rather than taken out of the layout.
	 */
	public void terminateAd() {
		adBanner.setVisibility(View.GONE);
		adAppear = false;
		adWidth = 0;
		adHeight = 0;
		adOffset = 0;
	}

	public void startMenu() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == COMFIRM_TO_RESET_DIALOG){
			return new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_reset)
				.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						customView.resetPoints();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}
		return super.onCreateDialog(id);
	}
}
