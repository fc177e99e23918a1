/*
 * Each public static method passes its arguments unchanged to an overload of q.a, so the class
 * keeps no state and does no checks of its own.
 */
package jp.ralravex.smaad.adnetwork.medium;

import android.content.Context;

import jp.ralravex.smaad.a.q;
import jp.ralravex.smaad.util.SAINoProguard;

public class SMManager implements SAINoProguard{
  public static void deleteDiskCache(Context context) {
    q.a(context);
  }

  public static void setDiskCacheCapacity(Context context, long capacity) {
    q.a(context, capacity);
  }

  public static void setOutputLog(boolean isOutputLog) {
    q.a(isOutputLog);
  }

  public static void setUseDiskCache(Context context, boolean isUse) {
    q.a(context, isUse);
  }
}
