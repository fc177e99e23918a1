// Stand-in for Google Analytics of Play services: builds the hits a Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}
}
