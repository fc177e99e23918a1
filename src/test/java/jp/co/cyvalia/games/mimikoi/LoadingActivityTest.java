/*
 * Tests for the start-up update screen, LoadingActivity. They cover the first run, which fills the
 * master tables, saves pictures and walks through the invitation-code and login-bonus dialogs.
 * They cover later runs, whose streak and point results depend on the stored PointCheckTime. They
 * also cover the server-down, save-failure, offline and no-storage branches. Each test seeds
 * preferences or files, starts the screen through load(), waits for dialog text, then reads
 * preferences, row counts and saved files.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	static LoadingActivity load() {
		// Clears earlier recorded starts, so nextStarted later sees only what this screen
		// launched.
		drainStarted();
		Intent intent = new Intent(context(), LoadingActivity.class).putExtra("ShowTitleActivity", false);
		return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
	}

	static void waitForDialog(String text) throws InterruptedException {
		waitFor(() -> dialogMessage().contains(text));
	}

	static int today() {
		// Keeps the first eight characters of Const.getNowTime as an int; callers split it with
		// /10000, /100 % 100 and % 100, so 20150101 gives 2015, 1 and 1.
		return Integer.parseInt(Const.getNowTime().substring(0, 8));
	}

	/** A later run: the data folder exists and the invitation was offered before. */
	static void loggedInBefore(int pointCheckTime) {
		downloaded("").mkdirs();
		pref().edit().putBoolean("InvitationCheck", true).putInt("PointCheckTime", pointCheckTime).commit();
	}

	@Test
	public void firstRunFillsTablesDownloadsPicturesAndGivesTheLoginBonus() throws Exception {
		startApp();
		LoadingActivity loading = load();
		// The invitation dialog follows the update, so by then the tables and pictures checked
		// below are in place.
		waitForDialog("招待コード");
		assertEquals(2, count("mimifuku_telephone_basic"));
		assertEquals(2, count("mimifuku_s_voice_actor"));
		assertEquals(7, count("mimifuku_s_telephone_pack"));
		assertEquals(13, count("mimifuku_s_telephone_message"));
		assertEquals(2, count("mimifuku_telephone_basic WHERE open = 1"));
		assertTrue(downloaded("001/tel_ico_normal.png").length() > 0);
		assertTrue(downloaded("002/tel_ico_dere.png").length() > 0);
		assertTrue(downloaded("001/tel_present.jpg").length() > 0);
		assertFalse(downloaded("002/tel_present.jpg").exists());

		// Skipping the code leads to the invitation-icon dialog, and its positive button leads to
		// the 60-point bonus.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dialogMessage().contains("招待アイコン"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialogMessage().startsWith("60ポイントプレゼント"));
		assertEquals(60, pref().getInt("FreePoint", 0));
		assertEquals(1, pref().getInt("TotalLoginCount", 0));
		// LastUpdateServerTime is saved as today's eight digits, a dot and six more digits.
		assertTrue(pref().getString("LastUpdateServerTime", "").matches(today() + "\\.\\d{6}"));
		assertTrue(KoishiTelMainActivity.activationFlag);

		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(KoishiTelMainActivity.quickCall);
		// Closing the bonus dialog sets quickCall and finishes the screen without starting another
		// one.
		waitFor(loading::isFinishing);
		assertNull(nextStarted(loading));
	}

	@Test
	public void loginTheNextDayAddsToTheStreakAndCutsFreePointsOverTheLimit() throws Exception {
		startApp();
		// PointCheckTime one day back makes this a consecutive login: the streak goes from 2 to 3,
		// free points end at 160 from 150, and the next dialog reports the overflow.
		loggedInBefore(Const.getBeforeDate(today() / 10000, today() / 100 % 100, today() % 100, 1));
		pref().edit().putInt("ContinuousDate", 2).putInt("FreePoint", 150).commit();
		load();
		waitForDialog("ポイントプレゼント");
		assertEquals(3, pref().getInt("ContinuousDate", 0));
		assertEquals(160, pref().getInt("FreePoint", 0));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ポイントオーバー！", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void loginAfterAGapResetsTheStreak() throws Exception {
		startApp();
		// A PointCheckTime long past breaks the streak, which resets to 0, while the bonus is
		// still 60.
		loggedInBefore(20150101);
		pref().edit().putInt("ContinuousDate", 5).commit();
		load();
		waitForDialog("ポイントプレゼント");
		assertEquals(0, pref().getInt("ContinuousDate", -1));
		assertEquals(60, pref().getInt("FreePoint", 0));
	}

	@Test
	public void rewardPointsOnAnAlreadyCountedDayMoveToMimikoiPoint() throws Exception {
		startApp();
		// PointCheckTime of today means today's login was already counted, so TotalLoginCount
		// stays 0 and the invitation reward goes to MimikoiPoint: 999999990 plus 50 stops at
		// 999999999, and RewardGetPoints is zeroed.
		loggedInBefore(today());
		pref().edit().putInt("MimikoiPoint", 999999990).commit();
		String code = server().invitationCodeOf("friend");
		// Registers a friend's code for this UUID on the stub server before loading, so a reward
		// is waiting when the screen starts.
		new URL(Const.kServerURL + "/app/server/registInvitationCode.cgi?uuid=" + pref().getString("UUID", "") + "&code=" + code).openStream().close();
		load();
		waitForDialog("ミミ恋ポイント50P");
		assertEquals(999999999, pref().getInt("MimikoiPoint", 0));
		assertEquals(0, pref().getInt("RewardGetPoints", -1));
		assertEquals(0, pref().getInt("TotalLoginCount", 0));
	}

	static void enterInvitationCode(String code) {
		// Types the code into the first EditText in the dialog and confirms.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(code);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void invitationCodeOfAnotherPlayerIsAccepted() throws Exception {
		startApp();
		load();
		waitForDialog("招待コード");
		enterInvitationCode(server().invitationCodeOf("friend"));
		waitForDialog("60ポイントプレゼント");
	}

	@Test
	public void unknownInvitationCodeIsRefusedAndAskedAgain() throws Exception {
		startApp();
		load();
		waitForDialog("招待コード");
		android.app.Dialog first = dialog();
		enterInvitationCode("1");
		// A refused code brings up a new dialog object with the same prompt; comparing against
		// first keeps the old dialog from passing the check.
		waitFor(() -> dialog() != first && dialogMessage().contains("招待コード"));
		assertEquals(0, pref().getInt("TotalLoginCount", 0));
	}

	@Test
	public void firstRunWithTheServerDownStillOffersTheCodeAndTheContactsOpen() throws Exception {
		startApp();
		// With the server stopped the update fails, yet the first-run code dialog still appears,
		// LastUpdateServerTime stays 0.0 and the contacts screen still sets up.
		withServerStopped(() -> {
			load();
			try {
				waitForDialog("招待コード");
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("0.0", pref().getString("LastUpdateServerTime", ""));
		Robolectric.buildActivity(CommunicatingActivity.class).setup();
	}

	@Test
	public void aFileThatCannotBeSavedShowsTheErrorAndKeepsTheUpdateForTheNextRun() throws Exception {
		startApp();
		// a folder stands where an icon is to be saved
		downloaded("002/tel_ico_dere.png").mkdirs();
		load();
		waitForDialog("招待コード");
		// The error is searched among all dialogs shown, because the invitation dialog is on top
		// by the time of the check.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
				&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("通信エラー")));
		// The failed save leaves LastUpdateServerTime unset and FirstDownloadFlag false, so the
		// next run repeats the update.
		assertFalse(pref().contains("LastUpdateServerTime"));
		assertFalse(pref().getBoolean("FirstDownloadFlag", false));
	}

	@Test
	public void offlineRunEndsAndActivatesOnlyAfterAnEarlierDownload() throws Exception {
		startApp();
		// A null active network makes the app treat the device as offline.
		shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		downloaded("").mkdirs();
		LoadingActivity loading = load();
		assertEquals("ネットワークに接続されていません。", dialogMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());
		// Without FirstDownloadFlag the same button leaves the app inactive; with the flag set,
		// the second load activates it.
		assertFalse(KoishiTelMainActivity.activationFlag);

		pref().edit().putBoolean("FirstDownloadFlag", true).commit();
		load();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(KoishiTelMainActivity.activationFlag);
	}

	@Test
	public void storageNotMountedAsksForTheCard() throws Exception {
		startApp();
		// Reports external storage as removed, which the screen answers with the SD card message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		load();
		assertTrue(dialogMessage().contains("SDカード"));
	}
}
