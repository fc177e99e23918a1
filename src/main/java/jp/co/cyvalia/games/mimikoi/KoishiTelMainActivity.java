/*
 * Runs the menu screen and rings incoming calls. onCreate fixes the screen metrics, opens the
 * database into the static db and ensures a per-install UUID exists in "pref". It then sets up the
 * ad SDKs, shows KoishiTelMainView, starts LoadingActivity and books a reminder alarm. Once
 * activationFlag is true, each onResume may show a full-screen ad and a new-message dialog. It
 * then retries a failed call, offers a video continue, rings at once, or schedules a ring 5 to 30
 * seconds later, which onPause cancels. incomingCall picks a random eligible pack, and
 * startCalling opens CallingActivity for it.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amoad.amoadsdk.AMoAdSdk;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoPrepareAdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tapjoy.TapjoyConnect;

import java.util.Random;
import java.util.UUID;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import net.adways.appdriver.sdk.ADAService;

/**
 * Entry activity that sets up screen metrics, the database, a per-install ID and the ad SDKs, then
 * shows the main menu, starts the data update and brings the incoming calls.
 */
public class KoishiTelMainActivity extends Activity {

	/**
	 * This field is static and shared across the app. It stays null until this activity's onCreate
	 * opens it.
	 */
	public static SQLiteDatabase db;
	/**
	 * These are set in onCreate from the display, and KoishiTelMainView sizes its centred
	 * background from the width and height.
	 */
	public static int terminalWidth = 0;
	public static int terminalHeight = 0;
	public static float ratio;
	/**
	 * onResume does nothing past super.onResume while this is false.
	 */
	public static boolean activationFlag = false;

	/**
	 * When true, the next onResume without a pending retry or continue offer rings at once instead
	 * of after a delay, then clears it.
	 */
	public static boolean quickCall = false;

	/**
	 * Either this flag or the next one makes the next active onResume show the full-screen ad
	 * once; both are cleared before the ad is shown. The tests show that a cleared pack sets this
	 * flag.
	 */
	public static boolean interstitial = false;

	public static boolean imobileInterstitialAtStart = false;

	KoishiTelMainActivity.KoishiTelMainView mainView;

	/**
	 * Kept so onDestroy unregisters the same receiver instance that onCreate registered.
	 */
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
		// requestWindowFeature inside setFullscreen has to run before setContentView, or Android
		// rejects it.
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
		// onResume and incomingCall query this handle, so it must be open before the first resume.
		db = helper.getReadableDatabase();

		// ホームボタンレシーバ
		homeButtonReceiver = new KoishiTelMainActivity.HomeButtonReceive();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs are dismissed, for example
		// on a Home key press.
		registerReceiver(homeButtonReceiver, iFilter);


		SharedPreferences sp = getSharedPreferences("pref",MODE_PRIVATE);
		// The empty default means no ID is stored yet. The UUID is therefore generated once and
		// then kept in "pref" for later launches.
		String savedUUID = sp.getString("UUID", "");
		if (savedUUID.equals("")) {
			SharedPreferences.Editor editor = sp.edit();
			String udid = UUID.randomUUID().toString();// 一意な文字列を取得
			editor.putString("UUID", udid);
			editor.commit();
		}

		// ---------- 広告系 ----------------------------------------

		// AppDriver
		ADAService.setup(KoishiTelMainActivity.this, 
				Const.kAppDriver_SiteID[0],
				Const.kAppDriver_SiteKey[0]);

		// I-mobile設定
		ImobileSdkAd.registerSpotInline(KoishiTelMainActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_LARGE_BANNER_SPOT_ID");
		ImobileSdkAd.registerSpotFullScreen(KoishiTelMainActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_FULLSCREEN_SPOT_ID");
		ImobileSdkAd.registerSpotFullScreen(KoishiTelMainActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_HALFSCREEN_SPOT_ID");
		ImobileSdkAd.registerSpotInline(KoishiTelMainActivity.this, "YOUR_IMOBILE_PUBLISHER_ID",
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
		// The UUID is read again because savedUUID is still empty on first launch. This must stay after
		// the commit above so Tapjoy never gets the empty default.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(
				sp.getString("UUID", ""));

		// AMoAdEnable is reset to false on every launch. Only the prepareAdDelegate success
		// callback sets it true, so API levels below 14 or any init failure leave it false.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("AMoAdEnable", false);
		editor.commit();


		// AMoAd
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AMoAdSdk.initVideoAd(this, "YOUR_AMOAD_APP_ID", new APVideoListener() {
				@Override
				public void onSuccess() {
					Log.v("", "AMoAdSdk.initVideoAd succeed.");

					// prepareAdDelegate runs only after initVideoAd succeeds. The chain can
					// complete after onCreate returns, so AMoAdEnable may turn true later in the
					// session.
					AMoAdSdk.prepareAdDelegate(new APVideoPrepareAdListener() {
						@Override
						public void onSuccess() {
							Log.v("", "AMoAdSdk.prepareAdDelegate succeed.");

							SharedPreferences sp = KoishiTelMainActivity.this.getSharedPreferences("pref", MODE_PRIVATE);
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

		// メイン画面
		mainView = new KoishiTelMainView(this);
		setContentView(mainView);

		// データ更新とログインボーナス
		Intent loading = new Intent(this, LoadingActivity.class);
		loading.putExtra("ShowTitleActivity", false);
		startActivity(loading);

		// 3日後のリマインダー（前の予約は置き換わる）
		Intent reminder = new Intent(this, NotificationBroadcastReceiver.class);
		reminder.putExtra("notificationId", 1);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3L * 24 * 60 * 60 * 1000,
				PendingIntent.getBroadcast(this, 0, reminder, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!activationFlag) {
			return;
		}
		if (interstitial || imobileInterstitialAtStart) {
			interstitial = false;
			imobileInterstitialAtStart = false;
			ImobileSdkAd.showAd(this, "YOUR_IMOBILE_FULLSCREEN_SPOT_ID");
		}

		final SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
		int newReleaseCharacterID = sp.getInt("NewReleaseCharacterID", 0);
		// A value of 0 means no new message. The key is removed before the dialog so it appears
		// only once, and a character with no row gives an empty name.
		if (newReleaseCharacterID > 0) {
			sp.edit().remove("NewReleaseCharacterID").commit();
			Cursor cursor = db.rawQuery("SELECT character_name FROM mimifuku_telephone_basic WHERE character_id = ?",
					new String[] { String.valueOf(newReleaseCharacterID) });
			String name = cursor.moveToNext() ? cursor.getString(0) : "";
			cursor.close();
			new AlertDialog.Builder(this).setTitle("新着メッセージ")
					.setMessage(name + "の新しいメッセージが解放されました！\n連絡先から確認してみよう！")
					.setPositiveButton("OK", null).show();
		}

		// Key names are used as stored, including "FailedCharacerID". Order matters: a set
		// ContinueFlag retries the failed call directly. Otherwise, a failed call with a ready
		// video ad asks about a continue, and failing that, quickCall or a delayed ring follows.
		int failedCharacterID = sp.getInt("FailedCharacerID", 0);
		if (sp.getBoolean("ContinueFlag", false) && failedCharacterID > 0) {
			startCalling(failedCharacterID, sp.getInt("FailedPackID", 0));
		} else if (failedCharacterID > 0 && sp.getBoolean("AMoAdEnable", false)) {
			new AlertDialog.Builder(this).setTitle("コンティニュー")
					.setMessage("動画を見ると、先程の電話にもう一度挑戦できます。\n動画を見ますか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(KoishiTelMainActivity.this, AMoAdRewardActivity.class);
							intent.putExtra(AMoAdRewardActivity.IntentKey_RewardMode, AMoAdRewardActivity.RewardMode_Continue);
							startActivity(intent);
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining clears both failure keys so the offer does not come back
							// on the next resume.
							sp.edit().putInt("FailedCharacerID", 0).putInt("FailedPackID", 0).commit();
						}
					})
					.setCancelable(false).show();
		} else if (quickCall) {
			quickCall = false;
			incomingCall();
		} else {
			// nextInt(25001) returns 0 to 25000, so the ring comes 5000 to 30000 ms later.
			callHandler.postDelayed(callRunnable, 5000 + new Random().nextInt(25001));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the pending ring so no call starts while paused; onResume schedules a fresh one.
		callHandler.removeCallbacks(callRunnable);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(homeButtonReceiver);
		super.onDestroy();
	}

	/**
	 * The same callRunnable instance is both posted and removed, which removeCallbacks needs in
	 * order to find it.
	 */
	private final Handler callHandler = new Handler(Looper.getMainLooper());
	private final Runnable callRunnable = new Runnable() {
		@Override
		public void run() {
			incomingCall();
		}
	};

	/**
	 * 着信可能なパックからランダムに1つ選んで着信させる。
	 * 着信ONのキャラクターが持つパックのうち、留守電でなく、正解クリアしておらず、解放条件を満たすもの。
	 */
	void incomingCall() {
		int totalLoginCount = getSharedPreferences("pref", MODE_PRIVATE).getInt("TotalLoginCount", 0);
		// The query excludes condition_id 2. Condition 1 requires the character's count of clears
		// with correct_flag above 0 to reach condition_param. Condition 8 requires
		// TotalLoginCount, bound to the ?, to reach it, so param 5 with 3 logins excludes the
		// pack.
		String sqlstr = "SELECT KEEP.character_id, KEEP.pack_id FROM mimifuku_d_telephone_keep_pack KEEP "
				+ "JOIN mimifuku_d_telephone_character_info INFO ON ( KEEP.character_id = INFO.character_id ) "
				+ "JOIN mimifuku_s_telephone_pack PACK ON ( KEEP.character_id = PACK.character_id AND KEEP.pack_id = PACK.pack_id ) "
				+ "WHERE INFO.arrival_flag = 1 AND PACK.condition_id != 2 "
				+ "AND NOT EXISTS ( SELECT * FROM mimifuku_d_telephone_clear_pack CLEAR "
				+ "WHERE CLEAR.character_id = KEEP.character_id AND CLEAR.pack_id = KEEP.pack_id AND CLEAR.correct_flag = 1 ) "
				+ "AND ( PACK.condition_id != 1 OR PACK.condition_param <= ( SELECT COUNT(*) FROM mimifuku_d_telephone_clear_pack CNT "
				+ "WHERE CNT.character_id = KEEP.character_id AND CNT.correct_flag > 0 ) ) "
				+ "AND ( PACK.condition_id != 8 OR PACK.condition_param <= ? ) ";
		Cursor cursor = db.rawQuery(sqlstr, new String[] { String.valueOf(totalLoginCount) });
		// With no eligible row nothing rings; otherwise each row is equally likely, at an index
		// from 0 to count minus 1.
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(new Random().nextInt(cursor.getCount()));
			startCalling(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
	}

	void startCalling(int characterID, int packID) {
		Intent intent = new Intent(this, CallingActivity.class);
		intent.putExtra("characterID", characterID);
		intent.putExtra("packID", packID);
		// productionFlag 1 is the ringing call; the tests start CallingActivity with 0 to talk at
		// once without charging points.
		intent.putExtra("productionFlag", 1);
		startActivity(intent);
	}

	/**
	 * メイン画面：連絡先・遊び方・設定・Twitterへのボタン
	 */
	public class KoishiTelMainView extends FrameLayout implements View.OnClickListener {

		/**
		 * The array is indexed by button ID, so its order must match buttonName.
		 */
		final Class<?>[] screens = { CommunicatingActivity.class, HowToActivity.class, SettingActivity.class, TwitterActivity.class };

		public KoishiTelMainView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);

			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			// Sized to the 9:16 area and centred, which leaves black bars from the frame's
			// background on wider screens.
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(terminalWidth, terminalHeight, Gravity.CENTER));

			FrameLayout fl_navigationView = new FrameLayout(context);
			fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
			fl_navigationView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Const.getRatioValue(149)));
			TextView titleText = new TextView(context);
			titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			titleText.setTextSize(22);
			titleText.setGravity(Gravity.CENTER);
			titleText.setText("メニュー");
			titleText.setTextColor(Color.WHITE);
			fl_navigationView.addView(titleText);
			rl_topView.addView(fl_navigationView);

			String[] buttonName = { "連絡先", "遊び方", "設定", "Twitter" };
			for (int cnt = 0; cnt < buttonName.length; cnt++) {
				RelativeLayout.LayoutParams rlp_button = new RelativeLayout.LayoutParams(Const.getRatioValue(1008), Const.getRatioValue(122));
				// The unscaled top margins are 380, 560, 740 and 920; at ratio 0.5 they become
				// 190, 280, 370 and 460.
				rlp_button.setMargins(Const.getRatioValue(36), Const.getRatioValue(380 + 180 * cnt), 0, 0);
				Button button = new Button(context);
				button.setLayoutParams(rlp_button);
				button.setBackgroundResource(R.drawable.table_cell);
				button.setTextSize(20f);
				button.setTextColor(Color.BLACK);
				button.setText(buttonName[cnt]);
				// IDs 0 to 3 double as indexes into screens in onClick.
				button.setId(cnt);
				button.setOnClickListener(this);
				rl_topView.addView(button);
			}

			addView(rl_topView);
		}

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getContext(), screens[v.getId()]));
		}
	}

}
