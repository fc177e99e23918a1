/*
 * Tests for the reward video screen in its two modes, continuing a failed pack and switching a
 * character's calls off, and for the failure dialog shown when the video SDK is not initialized.
 * watch() opens the screen for character 1 and idles the main thread, so the reward has been
 * handled before the checks.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;

import com.amoad.amoadsdk.AMoAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {

	static AMoAdRewardActivity watch(int rewardMode) {
		Intent intent = new Intent(context(), AMoAdRewardActivity.class).putExtra("rewardMode", rewardMode).putExtra("characterID", 1);
		AMoAdRewardActivity activity = Robolectric.buildActivity(AMoAdRewardActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void continueVideoSetsTheContinueFlag() throws Exception {
		startApp();
		assertTrue(watch(AMoAdRewardActivity.RewardMode_Continue).isFinishing());
		assertTrue(pref().getBoolean("ContinueFlag", false));
	}

	@Test
	public void callOffVideoTurnsTheCharacterOff() throws Exception {
		startAppWithData();
		assertTrue(watch(AMoAdRewardActivity.RewardMode_CallOff).isFinishing());
		// The call-off reward sets the preference key ending in the character's ID and turns
		// arrival off for that character.
		assertTrue(pref().getBoolean("kPreferences_ChangeCalling1", false));
		assertEquals(1, count("mimifuku_d_telephone_character_info WHERE character_id = 1 AND arrival_flag = 0"));
	}

	@Test
	public void withoutTheSdkSetUpTheFailureDialogEndsIt() throws Exception {
		startApp();
		// Sets the SDK's private static initialized field to false by reflection so the video
		// cannot load; this depends on the field's name.
		java.lang.reflect.Field initialized = AMoAdSdk.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		AMoAdRewardActivity activity = watch(AMoAdRewardActivity.RewardMode_Continue);
		assertTrue(dialogMessage().contains("動画の取得に失敗しました"));
		// The screen stays open until the negative button is pressed, and no continue flag is
		// saved.
		assertFalse(activity.isFinishing());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertFalse(pref().getBoolean("ContinueFlag", false));
	}
}
