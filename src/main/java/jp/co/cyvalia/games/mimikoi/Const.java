/*
 * Provides app-wide helpers: screen scaling against a 1920-pixel-high layout, resource and bitmap
 * lookup, date formatting, a few "pref" reads and writes, and the invitation-code request.
 * getRatioValue and its variants use the ratio set by setTerminalHeight, which stays 1.0 until
 * that method is called. Invitation registration is driven by the static UUID, InvitationCode,
 * InvitationContext and InvitationListener fields, which must be set before a message is sent to
 * InvitationHandler. The handler shows a connection dialog, queries the server on a worker thread
 * and reports the result back on the main thread.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 共通の定数と処理.
 */
public class Const {

	// ゲームサーバー
	public static final String kServerURL = System.getProperty("game.server", "http://203.0.113.10");

	// AppDriver
	public static final String[] kAppDriver_SiteID = { "YOUR_APPDRIVER_SITE_ID" };
	public static final String[] kAppDriver_SiteKey = { "YOUR_APPDRIVER_SITE_KEY" };

	// 画面サイズ
	public static int terminalWidth = 0;
	public static int terminalHeight = 0;
	private static float ratio = 1.0f;

	public static void LOG(String message) {
		if (BuildConfig.DEBUG) {
			Log.d("Const", message);
		}
	}

	/**
	 * Width is fixed at 9:16 of the height, and the ratio is height over 1920, so a height of 1280
	 * gives width 720 and ratio about 0.667.
	 */
	public static void setTerminalHeight(int height) {
		terminalHeight = height;
		terminalWidth = height * 9 / 16;
		ratio = (float) height / (float) 1920;
	}

	/**
	 * The cast truncates toward zero, so 149 at ratio 0.667 gives 99, not 100.
	 */
	public static int getRatioValue(int value) {
		return (int) (value * ratio);
	}

	public static int getRatioValue(double value) {
		return (int) (value * ratio);
	}

	public static float getRatioValueFloat(double value) {
		return (float) (value * ratio);
	}

	public static void setFullscreen(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Reads a generated resource constant by reflection; for example, type "drawable" reads the
	 * field on R$drawable. Any failure, such as an unknown type or name, returns 0.
	 */
	public static int getResourceID(String type, String name) {
		try {
			return Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static Bitmap getSimpleBitmapFromDrawable(Context context, int resId, boolean scaled, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false the bitmap keeps the pixel size stored in the resource instead of
		// being scaled for screen density.
		options.inScaled = scaled;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	public static void sendAnalytics(Activity activity, String screenName) {
		// The cast requires the application object to be an AnalyticsApp; any other application
		// class throws ClassCastException.
		Tracker tracker = ((AnalyticsApp) activity.getApplication()).getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// DownloadViewが保存したファイル
	public static Bitmap getDownloadResource(Context context, String path) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + path);
		// Returns null when the file is absent; decodeFile can also return null for a file that is
		// not a decodable image.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	// 指定日のdays日前をyyyymmddで返す（monthは1-12）
	public static int getBeforeDate(int year, int month, int day, int days) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time-of-day fields so only the given date counts. add() then carries
		// across month and year ends, so day 1 minus 1 day gives the last day of the previous
		// month.
		calendar.clear();
		calendar.set(year, month - 1, day);
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	// サーバー時間と同じ形式（yyyyMMdd.HHmmss）の現在時刻
	public static String getNowTime() {
		return new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
	}

	// 最後に更新したサーバー時間の日付（yyyymmdd）。更新が一度も成功していなければ（"0.0"か未保存）0
	public static int getLastUpdateServerDate(SharedPreferences sp) {
		String lastUpdateServerTime = sp.getString("LastUpdateServerTime", "0");
		// Parses the yyyyMMdd part before the dot; a stored value shorter than eight characters,
		// such as the default "0", counts as never updated.
		return lastUpdateServerTime.length() < 8 ? 0 : Integer.parseInt(lastUpdateServerTime.substring(0, 8));
	}

	// 新しく解放されたメッセージのあるキャラクターを記録（メイン画面が一度だけ知らせる）
	public static void setNewReleaseMessageInfo(Context context, int characterID, int conditionID) {
		// KoishiTelMainActivity.onResume reads and removes this key, so a second call before that
		// overwrites the first character.
		context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("NewReleaseCharacterID", characterID).commit();
	}

	public static String removeFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash, so "dir/file.ogg" becomes "dir/file", while
		// "a.b/c" and a name with no dot come back unchanged.
		return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
	}

	//---------------------------------------------------
	// 招待コード登録
	//---------------------------------------------------
	public interface OnInvitationFinishListener {
		void onInvitationFinish(boolean succeed);
	}

	/**
	 * handleMessage copies UUID and InvitationCode when it runs, while InvitationListener is read
	 * only when the result is posted back.
	 */
	public static String UUID;
	public static String InvitationCode;
	public static Context InvitationContext;
	public static OnInvitationFinishListener InvitationListener;

	public static final Handler InvitationHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			final ConnectionDialog connectionDialog = new ConnectionDialog();
			connectionDialog.showConnectionDialog(InvitationContext);
			final String uuid = UUID;
			final String code = InvitationCode;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean accepted = false;
					try {
						// URLEncoder throws on a null uuid or code, which the catch turns into a
						// failed result.
						URL url = new URL(kServerURL + "/app/server/registInvitationCode.cgi?uuid=" + URLEncoder.encode(uuid, "UTF-8")
								+ "&code=" + URLEncoder.encode(code, "UTF-8"));
						HttpURLConnection http = (HttpURLConnection) url.openConnection();
						http.setConnectTimeout(10000);
						http.setReadTimeout(10000);
						BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
						// Only a first response line of exactly "1" counts as accepted; any other
						// reply, a 10-second timeout or an exception gives false.
						accepted = "1".equals(reader.readLine());
						reader.close();
						http.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final boolean succeed = accepted;
					// A posted Runnable runs as the message's callback, so this does not re-enter
					// handleMessage; InvitationListener must be non-null by then.
					InvitationHandler.post(new Runnable() {
						@Override
						public void run() {
							connectionDialog.deleteConnectionDialog();
							InvitationListener.onInvitationFinish(succeed);
						}
					});
				}
			}).start();
		}
	};
}
