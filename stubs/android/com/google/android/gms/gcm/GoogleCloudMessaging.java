// Stand-in for Google Cloud Messaging of Play services (not served on Maven Central): only the
// type of an unused field.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
