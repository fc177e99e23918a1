// Stand-in for the AdMob banner of Play services (not served on Maven Central): only the type of
// an unused field.
package com.google.android.gms.ads;

public class AdView {
}
