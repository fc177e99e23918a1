/*
 * Robolectric tests of the app's Twitter posting paths against StandInServer, which TestSupport
 * points twitter4j at. approveInBrowser plays the OAuth round trip that the app starts with a
 * browser intent. Each test reads what was posted from server.tweets. The server and its list live
 * across tests, so each test takes the list's size first and checks entries from that index. A
 * token pair saved in the "pref" preferences lets a test post without signing in.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/** Plays the browser: opens the authorization page the app started and hands the redirect back. */
	static void approveInBrowser(ActivityController<? extends Activity> host) throws Exception {
		// A one-element array, so the lambda can keep the intent it polls.
		Intent[] browser = new Intent[1];
		// Each nextStarted call takes one intent off the queue, so started intents that aren't
		// ACTION_VIEW are passed over until the browser intent turns up.
		waitFor(() -> (browser[0] = nextStarted(host.get())) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()));
		HttpURLConnection http = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header holds the callback URL with the token
		// and verifier; getHeaderField is what sends the request.
		http.setInstanceFollowRedirects(false);
		String callback = http.getHeaderField("Location");
		// Calling pause, then newIntent, then resume hands the callback to the activity the way a
		// return from the browser would.
		host.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).resume();
	}

	static void post(TwitterView twitterView) throws Exception {
		// Waits until the view is shown, because sign-in and set-up finish on background threads
		// and post back.
		waitFor(() -> twitterView.getVisibility() == View.VISIBLE);
		twitterView.findViewById(1).performClick();
	}

	static void saveToken() {
		// The server never checks the access token when a tweet is posted, so any pair works. The
		// detail test posts with this pair and no browser step.
		pref().edit().putString("TwitterAccessToken", "1-token").putString("TwitterAccessTokenSecret", "secret").commit();
	}

	@Test
	public void firstTweetSignsInAndPostsTheGivenText() throws Exception {
		startApp();
		int before = server().tweets.size();
		Intent intent = new Intent(context(), TwitterActivity.class).putExtra("default", "今日も電話がきた");
		// setup() runs the activity through create, start and resume.
		ActivityController<TwitterActivity> tweet = Robolectric.buildActivity(TwitterActivity.class, intent).setup();
		approveInBrowser(tweet);
		post(find(tweet.get().getWindow().getDecorView(), TwitterView.class));
		waitFor(tweet.get()::isFinishing);
		// The sign-in has saved the access token that the second post below relies on.
		assertTrue(pref().getString("TwitterAccessToken", "").length() > 0);
		assertEquals("今日も電話がきた", server.tweets.get(before));

		// This activity gets no default extra and the token is already saved, so no browser step
		// is needed; the text checked is the one the activity supplies itself.
		TwitterActivity builtIn = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		post(find(builtIn.getWindow().getDecorView(), TwitterView.class));
		waitFor(builtIn::isFinishing);
		assertTrue(server.tweets.get(before + 1).startsWith("イケメンからの疑似電話恋愛"));
	}

	@Test
	public void settingsRegistersTheAccountAndBlocksOtherRowsMeanwhile() throws Exception {
		startApp();
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		View settings = setting.get().getWindow().getDecorView();
		// Row 11 starts the sign-in, and row 13 is clicked while the sign-in is still running.
		settings.findViewById(11).performClick();
		settings.findViewById(13).performClick();
		approveInBrowser(setting);
		// Waits for touchFlag on the settings view to turn true before checking the rows.
		waitFor(() -> find(settings, SettingActivity.SettingView.class).touchFlag);
		assertTrue(pref().getString("TwitterAccessToken", "").length() > 0);
		// No activity is queued after the browser intent, so the earlier click on row 13 started
		// nothing later.
		assertNull(nextStarted(setting.get()));
		settings.findViewById(13).performClick();
		assertEquals(InformationActivity.class.getName(), nextStarted(setting.get()).getComponent().getClassName());

		// With the token gone, row 11 starts the sign-in again. The wait takes its first started
		// intent off the queue, and pause and resume with no callback leave the sign-in
		// unfinished.
		pref().edit().remove("TwitterAccessToken").commit();
		settings.findViewById(11).performClick();
		waitFor(() -> nextStarted(setting.get()) != null);
		setting.pause().resume();
		settings.findViewById(13).performClick();
		// Even with the sign-in left unfinished, row 13 opens InformationActivity after the
		// resume.
		assertEquals(InformationActivity.class.getName(), nextStarted(setting.get()).getComponent().getClassName());
	}

	@Test
	public void callOffPopupTweetsTheChosenMessage() throws Exception {
		startAppWithData();
		int before = server().tweets.size();
		Intent intent = new Intent(context(), CommunicatingDetailActivity.class).putExtra("characterID", 1);
		ActivityController<CommunicatingDetailActivity> detail = Robolectric.buildActivity(CommunicatingDetailActivity.class, intent).setup();
		CommunicatingSelectMessagePopup popup = detail.get().popupWindow;
		// In the popup's first child, child 2 opens the message list and child 3 tweets; the
		// popup's own child 1 is its TwitterView.
		ViewGroup frame = (ViewGroup) popup.getChildAt(0);
		// Tweeting before a message is chosen shows this dialog and posts nothing, as the size
		// check confirms.
		frame.getChildAt(3).performClick();
		assertEquals("先に好きなメッセージを選択して下さい。", dialogMessage());
		assertEquals(before, server.tweets.size());

		frame.getChildAt(2).performClick();
		// Picks the second list item, and the positive button confirms it.
		shadowOf(dialog()).clickOnItem(1);
		click(DialogInterface.BUTTON_POSITIVE);
		frame.getChildAt(3).performClick();
		approveInBrowser(detail);
		post((TwitterView) popup.getChildAt(1));
		waitFor(() -> pref().getBoolean("kPreferences_ChangeCalling1", false));
		// The text names character 1, its voice actor and the title of its pack 1, all from the
		// rows startAppWithData inserts.
		assertTrue(server.tweets.get(before).startsWith("ミミ恋内、お気に入りメッセージを紹介！相川ハルト(真田アキラ)「はじめての電話」"));
		// Moves the main looper's clock forward 400 ms so that delayed tasks run before the
		// visibility check.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.INVISIBLE, popup.getVisibility());
	}

	/** The device's media store, as on the Android versions this app targets (file paths accepted). */
	public static class LegacyMediaProvider extends android.content.ContentProvider {
		/**
		 * Every ContentValues passed to insert, kept in call order.
		 */
		final java.util.List<android.content.ContentValues> inserted = new java.util.ArrayList<>();

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			inserted.add(values);
			// Returns the URI with the insert count appended, so the first insert gives .../1.
			return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void detailTweetPostsTheCharacterMessageAndSavesThePresent() throws Exception {
		startAppWithData();
		// Registers the provider under MediaStore.AUTHORITY, so the app's media inserts reach it.
		LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		saveToken();
		downloaded("001").mkdirs();
		Files.copy(new File("stubs/server/data/tel/001/tel_present.jpg").toPath(), downloaded("001/tel_present.jpg").toPath());
		int before = server().tweets.size();
		Intent intent = new Intent(context(), CommunicatingDetailActivity.class).putExtra("characterID", 1);
		CommunicatingDetailActivity detail = Robolectric.buildActivity(CommunicatingDetailActivity.class, intent).setup().get();
		// The view with id 1 brings up mainView's TwitterView. With the saved token, no browser
		// step follows.
		detail.getWindow().getDecorView().findViewById(1).performClick();
		post(detail.mainView.twitterView);
		waitFor(() -> dialogMessage().startsWith("投稿が完了しました"));
		// The posted text is the twitter_message column of character 1 from startAppWithData.
		assertEquals("ハルト先輩から電話がきた！", server.tweets.get(before));
		click(DialogInterface.BUTTON_POSITIVE);
		// The image is saved under character 1's character_name, in a ミミ恋 folder on external
		// storage.
		File saved = downloaded("ミミ恋/相川ハルト.jpg");
		assertArrayEquals(Files.readAllBytes(downloaded("001/tel_present.jpg").toPath()), Files.readAllBytes(saved.toPath()));
		// The media insert carries the file path in DATA, which this provider accepts.
		assertEquals(saved.getPath(), media.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
		assertEquals("image/jpeg", media.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}
}
