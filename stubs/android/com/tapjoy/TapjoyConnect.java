// Stand-in for the Tapjoy ad SDK (not served on any registry): connects to nothing.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userID) {
	}
}
