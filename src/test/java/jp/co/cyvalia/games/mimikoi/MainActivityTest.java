/*
 * Tests for the main screen: its buttons, the work begun in onCreate, and what it does when it
 * resumes. onCreate starts the update screen and schedules one alarm whose notification opens the
 * splash. A resume can start a call picked from the open packs, offer the video for a failed pack,
 * show an interstitial or show the new-release dialog. Tests set static flags on
 * KoishiTelMainActivity before resuming, and resume() depends on activationFlag to get past the
 * update step.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The main screen comes back to the front with the data update done. */
	static KoishiTelMainActivity resume(ActivityController<KoishiTelMainActivity> app) {
		// activationFlag marks the update as done; nextStarted first removes the LoadingActivity
		// start left by onCreate, so later checks see only starts made on resume.
		KoishiTelMainActivity.activationFlag = true;
		nextStarted(app.get());
		app.start().resume();
		// Runs the posted main-thread work, where the resume logic starts its screens.
		idle();
		return app.get();
	}

	/**
	 * Takes the next started intent and requires the calling screen with productionFlag 1, unlike
	 * replay from the detail list, which passes 0.
	 */
	static Intent calling(KoishiTelMainActivity app) {
		Intent intent = nextStarted(app);
		assertEquals(CallingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("productionFlag", 0));
		return intent;
	}

	@Test
	public void eachButtonStartsItsScreen() throws Exception {
		KoishiTelMainActivity app = startApp().get();
		nextStarted(app);
		Class<?>[] screens = { CommunicatingActivity.class, HowToActivity.class, SettingActivity.class, TwitterActivity.class };
		// Buttons are found by IDs 0 to 3 inside the first child of the main view, in the order of
		// the screens array.
		ViewGroup top = (ViewGroup) app.mainView.getChildAt(0);
		for (int i = 0; i < screens.length; i++) {
			top.findViewById(i).performClick();
			assertEquals(screens[i].getName(), nextStarted(app).getComponent().getClassName());
		}
	}

	@Test
	public void onCreateStartsTheUpdateAndSchedulesOneReminderThatOpensTheSplash() throws Exception {
		startApp();
		KoishiTelMainActivity app = startApp().get();
		Intent loading = nextStarted(app);
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertFalse(loading.getBooleanExtra("ShowTitleActivity", true));

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The reminder must lie more than 71 hours ahead, that is 71 × 3600 × 1000 = 255,600,000
		// ms.
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 71L * 3600 * 1000);
		// Firing the alarm and idling posts the notification, which must cancel itself on tap and
		// open SplashActivity.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void quickCallRingsOnlyWithAnOpenUnclearedPack() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startAppWithData();
		// quickCall set before the resume asks for an immediate call, and the resume clears it.
		KoishiTelMainActivity.quickCall = true;
		KoishiTelMainActivity app = resume(controller);
		assertFalse(KoishiTelMainActivity.quickCall);
		assertEquals(1, calling(app).getIntExtra("packID", 0));
		// Repeating the call 20 times guards against a random pick happening to match.
		for (int i = 0; i < 20; i++) {
			app.incomingCall();
			assertEquals(1, calling(app).getIntExtra("packID", 0));
		}
		// clearing pack 1 releases pack 3 (one clear); pack 4 waits for 3 logins, pack 2 is the answer phone
		sql("INSERT INTO mimifuku_d_telephone_clear_pack VALUES (1,1,1)");
		for (int i = 0; i < 20; i++) {
			app.incomingCall();
			Intent intent = calling(app);
			assertEquals(1, intent.getIntExtra("characterID", 0));
			assertEquals(3, intent.getIntExtra("packID", 0));
		}
	}

	@Test
	public void noCallWhenArrivalIsOff() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startAppWithData();
		// With arrival off for every character, no call starts even though quickCall is set.
		sql("UPDATE mimifuku_d_telephone_character_info SET arrival_flag = 0");
		KoishiTelMainActivity.quickCall = true;
		assertNull(nextStarted(resume(controller)));
	}

	@Test
	public void continueFlagCallsTheFailedPack() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startAppWithData();
		// ContinueFlag together with the failed character and pack makes the resume call that pack
		// again; the key FailedCharacerID must match exactly as written.
		pref().edit().putBoolean("ContinueFlag", true).putInt("FailedCharacerID", 1).putInt("FailedPackID", 3).commit();
		assertEquals(3, calling(resume(controller)).getIntExtra("packID", 0));
	}

	@Test
	public void failedPackOffersTheContinueVideo() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startAppWithData();
		// The seeded data enables the video, which the offer dialog needs.
		assertTrue(pref().getBoolean("AMoAdEnable", false));
		// A failed pack without ContinueFlag leads to the offer dialog instead of a call, and
		// accepting it starts the video in continue mode.
		pref().edit().putInt("FailedCharacerID", 1).putInt("FailedPackID", 3).commit();
		KoishiTelMainActivity app = resume(controller);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent intent = nextStarted(app);
		assertEquals(AMoAdRewardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(AMoAdRewardActivity.RewardMode_Continue, intent.getIntExtra("rewardMode", 0));
	}

	@Test
	public void interstitialIsShownOnceAndCleared() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startApp();
		KoishiTelMainActivity.interstitial = true;
		resume(controller);
		// A second pause and resume must not show it again: the flag is cleared and the ad tag is
		// logged only once.
		controller.pause().resume();
		assertFalse(KoishiTelMainActivity.interstitial);
		assertEquals(1, ShadowLog.getLogsForTag("ImobileSdkAd").size());
	}

	@Test
	public void newReleaseRecordShowsOneDialog() throws Exception {
		ActivityController<KoishiTelMainActivity> controller = startAppWithData();
		// Records a new release for character 1 and pack 1; after one more pause and resume, the
		// shown dialogs still number one.
		Const.setNewReleaseMessageInfo(context(), 1, 1);
		resume(controller);
		assertTrue(dialogMessage().contains("相川ハルト"));
		controller.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
