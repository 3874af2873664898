/*
 * Hosts the game inside an Android activity and lays a banner ad over it, giving the game control
 * of the banner through AdHandler. onCreate initializes the ads SDK and then builds the layout. In
 * that layout OSManager is set up before the game object is created. showAd sends message 1 or 0
 * to a Handler, which changes the view and records the request in tam. The ad listener reads tam
 * again when an ad finishes loading.
 */
package com.tordevia.stranger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tordevia.AdHandler;
import com.tordevia.stranger.util.AndroidConfigManager;
import com.tordevia.stranger.util.GameHelper;
import com.tordevia.stranger.util.OSManager;
import com.tordevia.stranger.util.PlayAchievementManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AndroidLauncher extends AndroidApplication implements AdHandler {

	// banner
	private static final String AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000000";
	protected AdView adView;
	/**
	 * Last requested visibility, 1 for shown and 0 for hidden; starting at 0 keeps the banner
	 * hidden until showAd(true) is called.
	 */
	private int tam = 0;

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread. Views
	 * must be changed there, which is why showAd posts messages instead of touching adView
	 * directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				adView.setVisibility(View.GONE);
				tam = 0;
				break;
			case 1:
				adView.setVisibility(View.VISIBLE);
				tam = 1;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// banner
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		addBannerLayout(config);

	}

	@Override
	public void showAd(boolean show) {
		if (show) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(0);

		}

	}

	private void addBannerLayout(AndroidApplicationConfiguration config) {
		adView = new AdView(this);
		RelativeLayout layout = new RelativeLayout(this);
		OSManager.getInstance().initialize(new PlayAchievementManager(new GameHelper(this)), new AndroidConfigManager());
		// The game view is added first, so the banner added later is drawn on top of it.
		layout.addView(initializeForView(new InfamousMachineGame(this), config));

		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				Log.e("BANNER", "onAdLoaded");
				// A load that finishes after showAd(false) would otherwise reveal the ad; reading
				// tam again keeps the last request in force.
				adView.setVisibility(View.GONE);
				if (tam == 1) {
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				Log.e("BANNER", "onAdFailedToLoad");
			}
		});
		AdRequest.Builder builderBanner = new AdRequest.Builder();
		List<String> testDeviceIds = new ArrayList<String>();
		testDeviceIds.add(md5(Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID)).toUpperCase());

		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AD_UNIT_ID_BANNER);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);

		layout.addView(adView, params2);
		adView.loadAd(builderBanner.build());
		setContentView(layout);

	}

	/**
	 * Hashes the bytes of s in the platform default charset and returns the digest as 32 lowercase
	 * hex digits, or an empty string if MD5 is unavailable.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead
				// of a sign-extended value; a byte of 10 gives "a", which the loop below pads to
				// "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

}
