package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.amoad.amoadsdk.AMoAdSdk;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoPrepareAdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tapjoy.TapjoyConnect;

import java.util.UUID;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import net.adways.appdriver.sdk.ADAService;

/**
 * Entry activity that sets up screen metrics, the database, a per-install ID and the ad SDKs, then
 * shows a placeholder view.
 */
public class TestActivity extends Activity {

	/**
	 * This field is static and shared across the app. It stays null until this activity's onCreate
	 * opens it.
	 */
	public static SQLiteDatabase db;
	public static int terminalWidth = 0;
	public static int terminalHeight = 0;
	public static float ratio;
	public static boolean activationFlag = false;

	public static boolean quickCall = false;

	public static boolean interstitial = false;

	KoishiTelMainActivity.KoishiTelMainView mainView;

	HomeButtonReceive homeButtonReceiver;


	Context context;

	/**
	 * properties
	 */

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * GCM sender ID.
	 */
	private final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

	public GoogleCloudMessaging gcm;
	AsyncTask<Void, Void, String> registtask = null;

	public String regid = "";


	// ad
	FrameLayout imobileView;
	private AdView adView;

	GameFeatAppController gfAppController;






	public class HomeButtonReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
		}
	}

	DownloadView downloadView = null;
	boolean touchEnabled = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Const.setFullscreen(this);
		// スリープしない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 画面サイズを得る
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		terminalHeight = disp.getHeight();
		// Width is derived from height at 9:16, not read from the display. A height of 1920 gives
		// 1080 and 1280 gives 720, with integer division dropping any fraction.
		terminalWidth = terminalHeight * 9 / 16;
		// This is the scale factor against a 1920-pixel-high layout. A height of 1280 gives about
		// 0.667, and 1920 gives exactly 1.0.
		ratio = (float) terminalHeight / (float) 1920;

		Const.LOG("width:"+terminalWidth + " height:"+terminalHeight +
			" ratio:" + ratio);

		// データベース
		DatabaseOpenHelper helper = new DatabaseOpenHelper(this);
		db = helper.getReadableDatabase();

		// ホームボタンレシーバ
		homeButtonReceiver = new TestActivity.HomeButtonReceive();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are dismissed, for example
		// on a Home key press.
		registerReceiver(homeButtonReceiver, iFilter);


		SharedPreferences sp = getSharedPreferences("pref",MODE_PRIVATE);
		// The empty default means no ID is stored yet. The UUID is therefore generated once and
		// then kept in "pref" for later launches.
		String str = sp.getString("UUID", "");
		if (str.equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			String udid = UUID.randomUUID().toString();// 一意な文字列を取得
			editor.putString("UUID", udid);
			editor.commit();
		}

		// ---------- 広告系 ----------------------------------------

		// AppDriver
		ADAService.setup(TestActivity.this, 
				Const.kAppDriver_SiteID[0],
				Const.kAppDriver_SiteKey[0]);

		// I-mobile設定
		ImobileSdkAd.registerSpotInline(TestActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_LARGE_BANNER_SPOT_ID");
		ImobileSdkAd.registerSpotFullScreen(TestActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_FULLSCREEN_SPOT_ID");
		ImobileSdkAd.registerSpotFullScreen(TestActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_HALFSCREEN_SPOT_ID");
		ImobileSdkAd.registerSpotInline(TestActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_BANNER_SPOT_ID");

		// Each spot is registered above before it is started. The listener below is attached only
		// to the full-screen spot.
		ImobileSdkAd.start("YOUR_IMOBILE_LARGE_BANNER_SPOT_ID");
		ImobileSdkAd.start("YOUR_IMOBILE_FULLSCREEN_SPOT_ID");
		ImobileSdkAd.start("YOUR_IMOBILE_HALFSCREEN_SPOT_ID");
		ImobileSdkAd.start("YOUR_IMOBILE_BANNER_SPOT_ID");

		ImobileSdkAd
				.setImobileSdkAdListener(
						"YOUR_IMOBILE_FULLSCREEN_SPOT_ID",
						new ImobileSdkAdListener() {

							@Override
							public void onAdCloseCompleted() {
								// 広告を終了して、メインActivityに戻って来た時に呼ばれる
							}

							@Override
							public void onFailed(FailNotificationReason reason) {
								// 広告取得が失敗した際に呼ばれる
							}
						});

		// Tapjoy
		TapjoyConnect.requestTapjoyConnect(this,
				"YOUR_TAPJOY_APP_ID",
				"YOUR_TAPJOY_SECRET_KEY");
		// The UUID is read again because str is still empty on first launch. This must stay after
		// the commit above so Tapjoy never gets the empty default.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(
				sp.getString("UUID", ""));

		// AMoAdEnable is reset to false on every launch. Only the prepareAdDelegate success
		// callback sets it true, so API levels below 14 or any init failure leave it false.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("AMoAdEnable", false);
		editor.commit();


		// AMoAd
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			AMoAdSdk.initVideoAd(this, "YOUR_AMOAD_APP_ID", new APVideoListener() {
				@Override
				public void onSuccess() {
					Log.v("", "AMoAdSdk.initVideoAd succeed.");

					AMoAdSdk.prepareAdDelegate(new APVideoPrepareAdListener() {
						@Override
						public void onSuccess() {
							Log.v("", "AMoAdSdk.prepareAdDelegate succeed.");

							SharedPreferences sp = TestActivity.this.getSharedPreferences("pref", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("AMoAdEnable", true);
							editor.commit();
						}

						@Override
						public void onFailure(String errMsg) {
							Log.v("",
									"AMoAdSdk.prepareAdDelegate Failure.");
						}
					});
				}

				@Override
				public void onFailure(String errMsg) {
					Log.v("", "AMoAdSdk.initVideoAd Failure. : "
							+ errMsg);
				}
			});
		}



		// GameFeat
		gfAppController = new GameFeatAppController();
		gfAppController.activateGF(this, false, false, false);

		// Placeholder content: a plain opaque yellow view (ARGB 0xffffff00).
		View v = new View(this);
		v.setBackgroundColor(0xffffff00);
		setContentView(v);

	}

}
