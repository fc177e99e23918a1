// Stand-in for the AppDriver ad SDK (not served on any registry): sets up nothing.
package net.adways.appdriver.sdk;

import android.content.Context;

public class ADAService {
	public static void setup(Context context, String siteId, String siteKey) {
	}
}
