// Stand-in for the GameFeat ad SDK (not served on any registry): activates nothing.
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;

public class GameFeatAppController {
	public void activateGF(Context context, boolean a, boolean b, boolean c) {
	}
}
