/*
 * Builds an icon ad view as a vertical LinearLayout with a weighted image above a single-line
 * title, and runs ad loading and rotation for it. The XML constructor reads zone_id,
 * title_visible, title_color and rotation_interval_second from a custom namespace and starts a
 * load when a zone id is present. loadAd hands a c callback to a_2.a, while loadAdInternal records
 * the zone and passes a d callback to b.a. createIconView shows the bitmap and sizes the view.
 * setRotationSecond gives the shared rotationManager an interval in milliseconds; c() is called on
 * attach or focus gain and b() on detach or focus loss.
 */
package jp.ralravex.smaad.adnetwork.medium.icon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ralravex.smaad.a.r;
import jp.ralravex.smaad.adnetwork.medium.icon.a.a;
import jp.ralravex.smaad.adnetwork.medium.icon.b.b;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.e_2;
import jp.ralravex.smaad.util.f_2;
import jp.ralravex.smaad.util.h_2;

public final class SMIconView extends LinearLayout implements SAINoProguard {
  
  String zoneId; 
  OnSmaadIconViewListener listener;
  /**
   * Holds the value after r.a has processed it, while rotationManager.a holds the same interval in
   * milliseconds.
   */
  private int rotationSecond;
  private boolean titleVisible;
  private int titleColor;
  a iconAdDataModel;
  r rotationManager;
  /**
   * Replaces a WRAP_CONTENT width or height in createIconView.
   */
  private int defaultIconSize;
  
  TextView titleTextView;
  /**
   * True only until the first loadAdInternal call, which passes it on as isUseCacheFirst, so only
   * the first load receives true.
   */
  private boolean initLoadAd;
  private ImageView adImageView;
  
  /**
   * A view built in code reads no attributes and loads nothing until loadAd is called.
   */
  public SMIconView(Context context) {
    super(context);
    this.defaultIconSize = jp.ralravex.smaad.util.j.d.a(this.getContext(), 65);
    this.zoneId = null;
    this.listener = null;
    this.rotationSecond = 0;
    this.titleVisible = true;
    this.titleColor = Color.BLACK;
    this.iconAdDataModel = null;
    this.rotationManager = new r(new a_2(this));
    this.titleTextView = null;
    this.initLoadAd = true;
    this.adImageView = null;
    // init must run before the attribute handling below, because setTitleColor and setTitleVisible
    // dereference titleTextView.
    init();
  }
  
  public SMIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.defaultIconSize = jp.ralravex.smaad.util.j.d.a(this.getContext(),65);
    this.zoneId = null;
    this.listener = null;
    this.rotationSecond = 0;
    this.titleVisible = true;
    this.titleColor = Color.BLACK;
    this.iconAdDataModel = null;
    this.rotationManager = new r(new a_2(this));
    this.titleTextView = null;
    this.initLoadAd = true;
    this.adImageView = null;
    init();
    if(attrs != null){
      this.zoneId = attrs.getAttributeValue("http://schemas.android.com/apk/lib/jp.ralravex", "zone_id");
      // The title stays visible unless the attribute is exactly "false" in any letter case; a
      // missing attribute leaves it shown.
      setTitleVisible(!"false".equalsIgnoreCase(attrs.getAttributeValue("http://schemas.android.com/apk/lib/jp.ralravex", "title_visible")));
      String titleStr = attrs.getAttributeValue("http://schemas.android.com/apk/lib/jp.ralravex", "title_color");
      if(!e_2.a(titleStr)){
        setTitleColor(h_2.a(titleStr));
      }
      setRotationSecond(h_2.a(attrs.getAttributeValue("http://schemas.android.com/apk/lib/jp.ralravex", "rotation_interval_second")));
      if(!e_2.a(this.zoneId)){
        loadAd(zoneId);
        // Returning here skips the log, so the log runs when attrs is null or the zone id fails
        // the e_2.a check.
        return;
      }
    }
    f_2.b("not found zone_id.");
  }

  /**
   * Clears the old image before setting the new one. WRAP_CONTENT (-2) sides become
   * defaultIconSize, and the title width follows the view width, or the height when the width is
   * not positive. For example, width -1 and height 80 gives a title width of 80.
   */
  final void createIconView(Bitmap srcBmp) {
    this.adImageView.setImageDrawable(null);
    this.adImageView.setImageBitmap(null);
    adImageView.setImageBitmap(srcBmp);
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if(layoutParams != null){
      ViewGroup.LayoutParams titleParams;
      if(layoutParams.width == -2) {
        layoutParams.width = this.defaultIconSize;
      }
      if(layoutParams.height == -2) {
        layoutParams.height = this.defaultIconSize;
      }
      titleParams = this.titleTextView.getLayoutParams();
      if(layoutParams.width > 0){
        titleParams.width = layoutParams.width;
      } else {
        if (layoutParams.height > 0) {
          titleParams.width = layoutParams.height;
        }
      }
      this.titleTextView.setLayoutParams(titleParams);
      // Reapplies the changed params so the new size takes effect.
      setLayoutParams(layoutParams);
    }
  }
  
  final void executeAdTap() {
    // The no-argument Handler binds to the calling thread's Looper, so this must run on a Looper
    // thread such as the UI thread.
    Handler handler = new Handler();
    new Thread(new f(this, handler)).start();
  }
  
  private void init(){
    setOrientation(LinearLayout.VERTICAL);
    
    this.adImageView = new ImageView(getContext());
    this.adImageView.setBackgroundColor(Color.TRANSPARENT);
    this.adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    this.adImageView.setPadding(0, 0, 0, 0);
    this.adImageView.setOnClickListener(new b_2(this));
    jp.ralravex.smaad.util.j.a.a(this.adImageView);
    
    // Zero height with weight 1 makes the image fill whatever vertical space the wrap-content
    // title leaves.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0);
    params.gravity = Gravity.CENTER;
    params.weight = 1;
    this.adImageView.setLayoutParams(params);
    addView(this.adImageView);
    
    this.titleTextView = new TextView(getContext());
    this.titleTextView.setTextColor(getTitleColor());
    this.titleTextView.setTextSize(8.5f);
    this.titleTextView.setSingleLine(true);
    this.titleTextView.setEllipsize(TextUtils.TruncateAt.END);
    this.titleTextView.setGravity(Gravity.CENTER);
    
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
    titleParams.gravity = Gravity.CENTER;
    titleParams.setMargins(jp.ralravex.smaad.util.j.d.a(getContext(), 1), jp.ralravex.smaad.util.j.d.a(getContext(), 2), jp.ralravex.smaad.util.j.d.a(getContext(), 1), jp.ralravex.smaad.util.j.d.a(getContext(), 1));
    this.titleTextView.setLayoutParams(titleParams);
    addView(this.titleTextView);
  }
  
  final void loadAdInternal(String zoneId){
    this.zoneId = zoneId;
    boolean isUseCacheFirst = this.initLoadAd;
    this.initLoadAd = false;
    // The d callback carries the view and the first-load flag.
    b.a(getContext(), zoneId, new d(this,isUseCacheFirst));
  }
  
  /**
   * Starts a load without any view; the h callback keeps only the context.
   */
  public static void preloadAd(final Context context,String zoneId){
    b.a(context, zoneId, new h(context));
  }
  
  public static void setUseDiskCache(Context context,boolean isUse){
    jp.ralravex.smaad.util.e.b_2.a(context, isUse);
  }
  
  public int getRotationSecond() {
    return rotationSecond;
  }

  public int getTitleColor() {
    return titleColor;
  }

  public boolean isTitleVisible() {
    return titleVisible;
  }
  
  public void loadAd(String zoneId){
    // Zone ids that fail the e_2.a check are ignored. this.zoneId is not set here but later, by
    // loadAdInternal.
    if(!e_2.a(zoneId)){
      jp.ralravex.smaad.a.a_2.a(getContext(), new c(this, zoneId));
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    this.rotationManager.c();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    this.rotationManager.b();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if(hasWindowFocus){
      this.rotationManager.c();
    } else {
      this.rotationManager.b();
    }
  }
  
  public void setListener(OnSmaadIconViewListener listener) {
    this.listener = listener;
  }

  public void setRotationSecond(int rotationSecond) {
    // The branch below tests the raw argument, not the processed value.
    this.rotationSecond = r.a(rotationSecond);
    if(rotationSecond <= 0){
      this.rotationManager.b();
      this.rotationManager.a = 0;
    } else {
      this.rotationManager.b();
      // For example, 30 seconds becomes 30000 if r.a leaves 30 unchanged; b() runs before c() so
      // that the new interval replaces the old one.
      this.rotationManager.a = (this.rotationSecond * 1000);
      this.rotationManager.c();
    }
  }

  public void setTitleColor(int titleColor) {
    // Updates the text view at once, so calling it after init works without a reload.
    this.titleColor = titleColor;
    this.titleTextView.setTextColor(titleColor);
  }

  public void setTitleVisible(boolean titleVisible) {
    this.titleVisible = titleVisible;
    this.titleTextView.setVisibility(titleVisible ? VISIBLE : GONE);
  }
}
