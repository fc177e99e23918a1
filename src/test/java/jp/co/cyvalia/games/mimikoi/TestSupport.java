/*
 * Helpers shared by the Robolectric tests. They start one StandInServer per JVM and point the
 * clients at it, build KoishiTelMainActivity with its static flags cleared, and fill its database
 * and external storage with a known data set. They also drive the main looper, the dialogs and the
 * queue of started activities. server() must run before the activity is built, and startApp does
 * this first. In these tests sql and count act on KoishiTelMainActivity.db only after startApp.
 * waitFor and the dialog helpers rely on idle to run what background threads have posted to the
 * main thread.
 */
package jp.co.cyvalia.games.mimikoi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** Shared set-up: the stand-in server, the app's start and the tables as the update fills them. */
final class TestSupport {
	/**
	 * One server is shared by every test in the JVM, so its tweets and downloads lists keep
	 * growing across tests; tests read them from an index taken beforehand.
	 */
	static StandInServer server;

	static StandInServer server() throws Exception {
		// The server is created once, on a free port (0). configureClients runs only here, so a
		// server made later must reuse the same port for the configured URLs to stay right.
		if (server == null) {
			server = new StandInServer(new File("stubs/server/data"), 0);
			server.configureClients();
		}
		return server;
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences pref() {
		return context().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	/** The main activity's set-up, as the title screen starts it, with its static flags reset. */
	static ActivityController<KoishiTelMainActivity> startApp() throws Exception {
		server();
		// Mounts external storage so that files under downloaded() can be written and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These static fields can keep values from an earlier test in the same JVM, so each start
		// clears them.
		KoishiTelMainActivity.activationFlag = false;
		KoishiTelMainActivity.quickCall = false;
		KoishiTelMainActivity.interstitial = false;
		KoishiTelMainActivity.imobileInterstitialAtStart = false;
		// Only create() runs here; start and resume are left to the caller.
		return Robolectric.buildActivity(KoishiTelMainActivity.class).create();
	}

	static void sql(String... statements) {
		for (String s : statements) {
			KoishiTelMainActivity.db.execSQL(s);
		}
	}

	/** Tables and icons as the stand-in's update saves them; character 1 downloaded with arrival on. */
	static ActivityController<KoishiTelMainActivity> startAppWithData() throws Exception {
		ActivityController<KoishiTelMainActivity> app = startApp();
		downloaded("001").mkdirs();
		for (String icon : new String[] { "tel_ico_normal.png", "tel_ico_dere.png" }) {
			Files.copy(new File("stubs/server/data/tel/001/" + icon).toPath(), downloaded("001/" + icon).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		pref().edit().putString("LastUpdateServerTime", Const.getNowTime()).commit();
		// Rows for two characters: character 1 keeps packs 1 to 4 and has a character_info row,
		// while character 2 has one pack and no kept packs.
		sql("INSERT INTO mimifuku_s_voice_actor VALUES (1,'真田アキラ','さなだあきら','Akira Sanada'),(2,'北条レン','ほうじょうれん','Ren Hojo')",
				"INSERT INTO mimifuku_telephone_basic (character_id, actor_id, character_name, read_category, read_priority, twitter_message, has_present, marquee, profile_byte, open)"
						+ " VALUES (1,1,'相川ハルト',1,1,'ハルト先輩から電話がきた！',1,'待受画像プレゼント中！',2000,1),(2,2,'風間ソウ',2,1,'ソウくん',0,'',2000,1)",
				"INSERT INTO mimifuku_s_telephone_commodity VALUES (1,1,'1',20150101,20991231,'p1'),(2,1,'1',20150101,20991231,'p2')",
				"INSERT INTO mimifuku_s_telephone_pack VALUES (1,1,'はじめての電話',1,'0000','2359',0,0),(1,2,'留守番電話',0,'0000','2359',2,1),"
						+ "(1,3,'おやすみコール',1,'0000','2359',1,1),(1,4,'ログイン記念',1,'0000','2359',8,3),(2,1,'朝の電話',1,'0000','2359',0,0)",
				"INSERT INTO mimifuku_s_telephone_message VALUES (1,1,1,2,0,0,0,0,3000,0,0),(1,1,2,0,3,4,5,1,3000,0,0),(1,1,3,0,0,0,0,0,3000,0,0),"
						+ "(1,1,4,0,0,0,0,0,3000,0,0),(1,1,5,0,0,0,0,0,3000,0,0),(1,2,1,0,0,0,0,0,3000,0,0),(1,3,1,0,2,3,0,1,3000,0,0),"
						+ "(1,3,2,0,0,0,0,0,3000,0,0),(1,3,3,0,0,0,0,0,3000,0,0),(1,4,1,0,0,0,0,0,3000,0,0),(2,1,1,0,0,0,0,0,3000,0,0)",
				"INSERT INTO mimifuku_d_telephone_keep_pack VALUES (1,1),(1,2),(1,3),(1,4)",
				"INSERT INTO mimifuku_d_telephone_character_info VALUES (1,1,1,0,0)");
		return app;
	}

	/** Stops the stand-in, runs the check, then starts it again on the same port. */
	static void withServerStopped(Runnable check) throws Exception {
		int port = Integer.parseInt(server().url().replaceAll(".*:", ""));
		server.stop();
		try {
			check.run();
		} finally {
			// The server restarts even if the check throws. The same port keeps the URLs from
			// configureClients valid, but the new server starts with empty tweets, downloads and
			// invitation codes.
			server = new StandInServer(new File("stubs/server/data"), port);
		}
	}

	static File downloaded(String path) {
		return new File(Environment.getExternalStorageDirectory(), ".mimikoi/" + path);
	}

	static int count(String table) {
		// The table name is joined into the SQL as given.
		android.database.Cursor cursor = KoishiTelMainActivity.db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		// COUNT(*) gives exactly one row, so a single move reaches it.
		cursor.moveToNext();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	static <T extends View> T find(View root, Class<T> type) {
		// Searches depth-first, root before its children. It returns the first match in that
		// order, or null when there is none.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads post their results). */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each pause, so one that is already true returns at once.
		// After 400 failed checks with 25 ms pauses, about 10 seconds, it gives up.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 400) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(25);
			idle();
		}
	}

	static AlertDialog dialog() {
		// Returns the latest dialog Robolectric recorded, or null if none has been shown. A dialog
		// that is not an AlertDialog fails here with ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogMessage() {
		TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
		// Gives an empty string when there is no dialog or it has no message view.
		return message == null ? "" : message.getText().toString();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		// Idles so that work the button's listener posts to the main thread has run before the
		// caller checks.
		idle();
	}

	/** Forgets the activities started so far. */
	static void drainStarted() {
		// Each call removes one intent from the queue, so the empty body loops until it returns
		// null.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
