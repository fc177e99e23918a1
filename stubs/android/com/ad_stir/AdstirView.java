// Stand-in for the AdStir banner ad SDK (not served on any registry): a banner view that shows nothing.
package com.ad_stir;

import android.app.Activity;
import android.view.View;

public class AdstirView extends View {
	public AdstirView(Activity activity, String mediaId, int spot) {
		super(activity);
	}
}
