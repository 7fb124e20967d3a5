/*
 * Stand-in for the Adlib ad SDK's AdlibActivity, which no registry serves. It is a plain Activity
 * that takes the id of the ads container and shows no ad in it.
 */
package com.mocoplex.adlib;

import android.app.Activity;

public class AdlibActivity extends Activity {

	/** The SDK fills this container with ads; the stand-in leaves it empty. */
	public void setAdsContainer(int id) {
	}
}
