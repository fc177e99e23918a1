/*
 * Tests for the remaining screens: the splash timer, the title-to-main path with its tip, the
 * contacts list under kana headers, the character detail and call-off popup, the how-to pages, and
 * the information and settings rows. open() clears recorded starts before building each activity,
 * so nextStarted shows only what that screen launched. texts() gathers every text in a view tree
 * for contains checks. Several views are reached by numeric IDs or child positions, which these
 * tests tie to the layout.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.AppLauncher;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Clearing first keeps a start recorded by an earlier screen from being taken for this
		// screen's.
		drainStarted();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static CommunicatingDetailActivity detail(int characterID) {
		return open(CommunicatingDetailActivity.class, new Intent(context(), CommunicatingDetailActivity.class).putExtra("characterID", characterID));
	}

	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	static String texts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		AppLauncher.collectTexts(root(activity), texts);
		return texts.toString();
	}

	static void elapse(int millis) {
		// Moves the main looper's clock forward and runs everything that falls due, which drives
		// delayed posts and animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void splashPausedAndResumedWithinItsTwoSecondsStartsTheTitleOnce() {
		// The splash runs 1000 ms, is stopped for 500 ms, is resumed, and then 5000 ms pass;
		// exactly one title start must follow despite the break inside its two seconds.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		elapse(1000);
		splash.pause().stop();
		elapse(500);
		splash.restart().start().resume();
		elapse(5000);
		assertEquals(TitleActivity.class.getName(), nextStarted(splash.get()).getComponent().getClassName());
		assertNull(nextStarted(splash.get()));
	}

	@Test
	public void titleButtonShowsATipThatTheMainScreenCarriesIntoTheUpdate() throws Exception {
		startApp();
		TitleActivity title = open(TitleActivity.class, null);
		// The first Button on the title screen finishes it and starts the lightweight loading
		// screen.
		find(root(title), Button.class).performClick();
		assertTrue(title.isFinishing());
		Intent next = nextStarted(title);
		assertEquals(LightweightLoadingActivity.class.getName(), next.getComponent().getClassName());
		LightweightLoadingActivity light = open(LightweightLoadingActivity.class, next);
		// The tip shown is the tips array entry at the TipID saved in preferences, and the
		// LoadingActivity started from the main screen must show the same text.
		String tip = context().getResources().getStringArray(R.array.tips)[pref().getInt("TipID", -1)];
		assertTrue(texts(light).contains(tip));
		// After 1000 ms the lightweight screen starts the main screen and finishes.
		elapse(1000);
		next = nextStarted(light);
		assertEquals(KoishiTelMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(light.isFinishing());

		next = nextStarted(open(KoishiTelMainActivity.class, next));
		assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(texts(open(LoadingActivity.class, next)).contains(tip));
		// Once LoadingActivity has shown the tip, TipID is set to -1.
		assertEquals(-1, pref().getInt("TipID", 0));
		// The first run still reaches the invitation dialog after the tip screens.
		LoadingActivityTest.waitForDialog("招待コード");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void contactsListOpenCharactersUnderKanaHeaders() throws Exception {
		startAppWithData();
		// Adds a closed character 3 and makes character 2's commodity start now; the closed
		// character must stay off the list, while character 2 is marked NEW and not yet
		// downloaded.
		sql("INSERT INTO mimifuku_telephone_basic (character_id, character_name, read_category, read_priority, open) VALUES (3,'閉じたキャラ',1,2,0)",
				"UPDATE mimifuku_s_telephone_commodity SET start_date = " + Const.getNowTime() + " WHERE character_id = 2");
		CommunicatingActivity contacts = open(CommunicatingActivity.class, null);
		ListView list = find(root(contacts), ListView.class);
		// Two kana headers and two characters make four rows; header rows and character rows are
		// told apart by their cell class.
		assertEquals(4, list.getAdapter().getCount());
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof CommunicatingActivity.CommunicatingHeaderTableCell) {
				texts[i] = ((CommunicatingActivity.CommunicatingHeaderTableCell) row).readText.getText().toString();
			} else {
				CommunicatingActivity.CommunicatingListTableCell cell = (CommunicatingActivity.CommunicatingListTableCell) row;
				texts[i] = cell.characterNameText.getText() + (cell.newImage.getVisibility() == View.VISIBLE ? " NEW" : "")
						+ (cell.notDownloadText.getVisibility() == View.VISIBLE ? " 未取得" : "");
			}
		}
		assertArrayEquals(new String[] { "あ", "相川ハルト", "か", "風間ソウ NEW 未取得" }, texts);

		// Tapping header row 0 starts nothing; row 3 opens the detail for character 2.
		list.performItemClick(null, 0, 0);
		assertNull(nextStarted(contacts));
		list.performItemClick(null, 3, 0);
		assertEquals(2, nextStarted(contacts).getIntExtra("characterID", 0));
		// The view with ID 0 closes the contacts screen.
		root(contacts).findViewById(0).performClick();
		assertTrue(contacts.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void detailShowsTheCharacterAndItsMessageList() throws Exception {
		startAppWithData();
		// Pack 1 is cleared and pack 3 now needs 2 clears, so only the first message is unlocked
		// and the other two show their unlock conditions.
		sql("INSERT INTO mimifuku_d_telephone_clear_pack VALUES (1,1,1)", "UPDATE mimifuku_s_telephone_pack SET condition_param = 2 WHERE pack_id = 3");
		CommunicatingDetailActivity detail = detail(1);
		assertTrue(texts(detail), texts(detail).contains("相川ハルト | CV:真田アキラ | "));
		// Opening the detail records one new-flag row for the character.
		assertEquals(1, count("mimifuku_d_telephone_character_new_flag WHERE character_id = 1"));
		assertEquals(View.INVISIBLE, detail.mainView.downloadButton.getVisibility());
		assertEquals(View.VISIBLE, detail.mainView.fl_arrivalFrame.getVisibility());

		ListView list = detail.mainView.messageList;
		String[] expected = { "はじめての電話", "メッセージ2個クリアで解放！", "累計ログイン3日で解放！" };
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			CommunicatingDetailActivity.MessageListTableCell cell = (CommunicatingDetailActivity.MessageListTableCell) list.getAdapter().getView(i, null, list);
			assertEquals(expected[i], cell.messageNameText.getText().toString());
			// Only unlocked messages show the clear mark and a call button.
			assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, cell.clearImage.getVisibility());
			assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, cell.callMessageButton.getVisibility());
			if (i == 0) {
				cell.callMessageButton.performClick();
				Intent playback = nextStarted(detail);
				assertEquals(CallingActivity.class.getName(), playback.getComponent().getClassName());
				// Replay from the list passes productionFlag 0 along with the pack ID.
				assertEquals(0, playback.getIntExtra("productionFlag", 1));
				assertEquals(1, playback.getIntExtra("packID", 0));
			}
		}
		// Character 1's marquee holds text and has an animation, while character 2's is empty.
		assertTrue(detail.marquee.ll_texts.getChildCount() > 0);
		assertNotNull(detail.marquee.ll_texts.getAnimation());
		assertEquals(0, detail(2).marquee.ll_texts.getChildCount());
	}

	@Test
	public void arrivalSwitchFirstOffersTheCallOffPopupThenToggles() throws Exception {
		startAppWithData();
		CommunicatingDetailActivity detail = detail(1);
		// Until the call-off preference is set, the arrival switch only opens the popup; once it
		// is set, each click toggles arrival_flag.
		detail.mainView.arrivalButton.performClick();
		assertEquals(View.VISIBLE, detail.popupWindow.getVisibility());
		assertEquals(1, count("mimifuku_d_telephone_character_info WHERE arrival_flag = 1"));

		pref().edit().putBoolean("kPreferences_ChangeCalling1", true).commit();
		detail.mainView.arrivalButton.performClick();
		assertEquals(1, count("mimifuku_d_telephone_character_info WHERE arrival_flag = 0"));
		detail.mainView.arrivalButton.performClick();
		assertEquals(1, count("mimifuku_d_telephone_character_info WHERE arrival_flag = 1"));
	}

	@Test
	public void callOffPopupListsTheMessagesAndOffersTheVideoOnlyWhenEnabled() throws Exception {
		startAppWithData();
		Activity host = open(CommunicatingActivity.class, null);
		// Frame children are reached by position: child 2 opens the message picker and child 4
		// starts the video.
		CommunicatingSelectMessagePopup popup = new CommunicatingSelectMessagePopup(host, 1);
		ViewGroup frame = (ViewGroup) popup.getChildAt(0);
		frame.getChildAt(2).performClick();
		ListView items = dialog().getListView();
		assertEquals(4, items.getCount());
		assertEquals("未選択", items.getItemAtPosition(0));
		assertEquals("おやすみコール", items.getItemAtPosition(2));
		// an item tapped and the picker closed without 設定する keeps the earlier choice
		shadowOf(dialog()).clickOnItem(2);
		dialog().cancel();
		idle();
		// Index 0 is the 未選択 entry, so the cancelled pick left the choice at its start value.
		assertEquals(0, popup.selectedMessageIndex);
		assertEquals("未選択", popup.messageText.getText().toString());

		frame.getChildAt(4).performClick();
		Intent video = nextStarted(host);
		assertEquals(AMoAdRewardActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(AMoAdRewardActivity.RewardMode_CallOff, video.getIntExtra("rewardMode", 0));
		assertEquals(1, video.getIntExtra("characterID", 0));

		pref().edit().putBoolean("AMoAdEnable", false).commit();
		// With the video disabled the frame has only four children, so no child exists at position
		// 4 for the video button.
		assertEquals(4, ((ViewGroup) new CommunicatingSelectMessagePopup(host, 1).getChildAt(0)).getChildCount());
	}

	@Test
	public void howToWalksThePagesThenSavesTheFlagAndSendsOneScreenView() throws Exception {
		startApp();
		HowToActivity howTo = open(HowToActivity.class, null);
		HowToActivity.HowToMainView view = find(root(howTo), HowToActivity.HowToMainView.class);
		// Exactly one tracker log ending in UI_HowTo means the screen view is sent once.
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").stream().filter(log -> log.msg.endsWith(" UI_HowTo")).count());
		assertEquals(View.INVISIBLE, view.closeButton.getVisibility());
		// Each OK click shows the next page, tel_howto_02 through tel_howto_08, alternating image
		// views: page 2 in imgView[1], page 3 in imgView[0]; 500 ms lets each change finish.
		for (int page = 2; page <= 8; page++) {
			view.okButton.performClick();
			assertEquals(Const.getResourceID("drawable", "tel_howto_0" + page),
					shadowOf(view.imgView[(page - 1) % 2].getDrawable()).getCreatedFromResId());
			elapse(500);
		}
		// After the last page OK is hidden, close is shown and HowtoFlag is saved, so the next
		// opening shows close from the start.
		assertEquals(View.INVISIBLE, view.okButton.getVisibility());
		assertEquals(View.VISIBLE, view.closeButton.getVisibility());
		assertTrue(pref().getBoolean("HowtoFlag", false));

		HowToActivity again = open(HowToActivity.class, null);
		HowToActivity.HowToMainView view2 = find(root(again), HowToActivity.HowToMainView.class);
		assertEquals(View.VISIBLE, view2.closeButton.getVisibility());
		view2.closeButton.performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void informationLinksAskBeforeOpeningTheBrowser() throws Exception {
		startApp();
		InformationActivity information = open(InformationActivity.class, null);
		// Declining the dialog from view 11 starts nothing; confirming the dialogs from views 10
		// and 11 opens the browser with ACTION_VIEW.
		root(information).findViewById(11).performClick();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(nextStarted(information));
		String[] urls = { "http://www.site-one.example/", "http://www.site-two.example/" };
		for (int i = 0; i < 2; i++) {
			root(information).findViewById(10 + i).performClick();
			click(DialogInterface.BUTTON_POSITIVE);
			Intent browser = nextStarted(information);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
	}

	@Test
	public void settingsContactResetAndInformationRows() throws Exception {
		startAppWithData();
		SettingActivity setting = open(SettingActivity.class, null);
		// Row 10, confirmed, starts a mail intent whose body begins with the UUID in brackets.
		root(setting).findViewById(10).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent mail = nextStarted(setting);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@support.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + pref().getString("UUID", "") + "]"));

		// Row 12, confirmed, empties the character, pack and kept-pack tables, resets
		// LastUpdateServerTime and FirstDownloadFlag, and starts the update screen again.
		root(setting).findViewById(12).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("mimifuku_telephone_basic") + count("mimifuku_s_telephone_pack") + count("mimifuku_d_telephone_keep_pack"));
		assertEquals("0.0", pref().getString("LastUpdateServerTime", ""));
		assertFalse(pref().getBoolean("FirstDownloadFlag", true));
		Intent loading = nextStarted(setting);
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertFalse(loading.getBooleanExtra("ShowTitleActivity", true));

		// Row 13 opens the information screen.
		root(setting).findViewById(13).performClick();
		assertEquals(InformationActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
	}
}
