/*
 * Exercises CallingActivity under Robolectric with the data from startAppWithData. device() makes
 * every media source last 1000 ms, adds an accelerometer and copies character 001's served
 * tel_voi_0 files into the download directory as DownloadView leaves them. It also sets 100 free
 * points. The helpers start or answer a call, advance the main looper clock, send a tilt or shake,
 * and read a character status row. The tests cover refusing, point charging and refunds, the
 * continue flag, clearing and failing a question, silence, the answer phone, unplayable lines and
 * the playback mode.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallingTest {

	@Before
	public void device() throws Exception {
		startAppWithData();
		// Each line then lasts one second, so play(1000) moves the call on by one line.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(context().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// the message files as DownloadView saves them: 20-byte header, no extension
		downloaded("001").mkdirs();
		for (File served : new File("stubs/server/data/tel/001").listFiles((dir, name) -> name.startsWith("tel_voi_0"))) {
			// A served "tel_voi_001_001.ogg" is saved as "001/tel_voi_001_001", with the header
			// first and the served bytes after it.
			try (FileOutputStream out = new FileOutputStream(downloaded("001/" + Const.removeFileExtension(served.getName())))) {
				out.write("5s2eq635twdksu5a7q2d".getBytes("US-ASCII"));
				out.write(Files.readAllBytes(served.toPath()));
			}
		}
		pref().edit().putInt("FreePoint", 100).commit();
	}

	/**
	 * characterID is always 1, and setup() takes the activity through create, start and resume.
	 */
	static ActivityController<CallingActivity> call(int packID, int productionFlag) {
		Intent intent = new Intent(context(), CallingActivity.class)
				.putExtra("characterID", 1).putExtra("packID", packID).putExtra("productionFlag", productionFlag);
		return Robolectric.buildActivity(CallingActivity.class, intent).setup();
	}

	static void play(long millis) {
		// Runs the main-looper tasks that fall due within the given span of the looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Presses the button until the call ends: the first press may be ignored by design. */
	static int pressUntilFinished(CallingActivity calling, View button) {
		int presses = 0;
		// Capped at two presses so a button that never ends the call fails the assertion instead
		// of looping forever.
		while (!calling.isFinishing() && presses < 2) {
			button.performClick();
			presses++;
		}
		assertTrue(calling.isFinishing());
		return presses;
	}

	static void move(CallingActivity calling, float x, float y) {
		shadowOf(calling.sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(calling.accelerometer, new float[] { x, y, 0 }).setTimestamp(1).build());
	}

	static int status(int statusID) {
		// Returns 0 when the status row is absent, otherwise its status_param.
		return count("mimifuku_d_telephone_character_status WHERE status_id = " + statusID) == 0 ? 0
				: (int) android.database.DatabaseUtils.longForQuery(KoishiTelMainActivity.db,
						"SELECT status_param FROM mimifuku_d_telephone_character_status WHERE status_id = " + statusID, null);
	}

	static CallingActivity answer(int packID) {
		CallingActivity calling = call(packID, 1).get();
		calling.mainView.callResponseButton.performClick();
		return calling;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void refusingCountsARefusalAndEndsTheCall() {
		CallingActivity calling = call(1, 1).get();
		int presses = pressUntilFinished(calling, calling.mainView.callDenialButton);
		// The recorded refusal count must equal the number of presses it took to end the call.
		assertEquals(presses, status(1));
	}

	@Test
	public void answeringChargesFreePointsFirstThenMimikoiPoints() {
		pref().edit().putInt("FreePoint", 4).putInt("MimikoiPoint", 20).commit();
		CallingActivity calling = answer(1);
		assertEquals(0, pref().getInt("FreePoint", -1));
		// Answering costs 10: all 4 free points are spent first and the other 6 come from the 20
		// MimikoiPoint, leaving 14.
		assertEquals(14, pref().getInt("MimikoiPoint", -1));
		assertEquals(CallingActivity.kState_Talk, calling.mainView.stateFlag);
		assertEquals(View.VISIBLE, calling.mainView.callFinishButton.getVisibility());
	}

	@Test
	public void answeringWithoutEnoughPointsEndsTheCall() {
		pref().edit().putInt("FreePoint", 4).putInt("MimikoiPoint", 5).commit();
		assertTrue(answer(1).isFinishing());
		// 4 plus 5 is below the cost of 10, so the call ends and neither balance is charged.
		assertEquals(9, pref().getInt("FreePoint", 0) + pref().getInt("MimikoiPoint", 0));
	}

	@Test
	public void continueFlagAnswersForFree() {
		pref().edit().putBoolean("ContinueFlag", true).commit();
		answer(1);
		// The flag makes answering free and is consumed by it.
		assertEquals(100, pref().getInt("FreePoint", 0));
		assertFalse(pref().getBoolean("ContinueFlag", true));
	}

	@Test
	public void allRightAnswersClearThePack() throws Exception {
		ActivityController<CallingActivity> controller = call(1, 1);
		CallingActivity calling = controller.get();
		calling.mainView.callResponseButton.performClick();
		play(1000);
		assertEquals(1, calling.mainView.messageID);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/tel/001/tel_voi_001_001.ogg").toPath()),
				Files.readAllBytes(downloaded("tel.ogg").toPath()));
		play(1000);
		assertEquals(2, calling.mainView.messageID);
		play(1000);
		assertEquals(CallingActivity.kState_Question, calling.mainView.stateFlag);
		play(5000);
		// Five more seconds of looper time do not end the wait for an answer.
		assertEquals(CallingActivity.kState_Question, calling.mainView.stateFlag);

		// A tilt of 8 on y answers this question correctly.
		move(calling, 0, 8);
		assertEquals(3, calling.mainView.messageID);
		play(1000);
		assertEquals(CallingActivity.kState_TalkFinish, calling.mainView.stateFlag);
		assertEquals(1, count("mimifuku_d_telephone_clear_pack WHERE pack_id = 1 AND correct_flag = 1"));
		assertEquals(1, pref().getLong("NumOfTelSuccess", 0));
		assertTrue(KoishiTelMainActivity.interstitial);
		assertEquals(1, pref().getInt("NewReleaseCharacterID", 0));
		assertEquals(R.raw.tel_se_clear, shadowOf(calling.mainView.mediaPlayer).getSourceResId());

		play(1000);
		assertTrue(dialogMessage().contains("クリア"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(calling.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity deletes the playing copy.
		assertFalse(downloaded("tel.ogg").exists());

		// the hint is shown once: a second clear ends without it
		calling = answer(1);
		play(3000);
		move(calling, 0, 8);
		play(2000);
		assertTrue(calling.isFinishing());
		// Only the first clear's hint dialog was ever shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void shakeOnAYesQuestionFailsAndKeepsTheFailedPack() {
		CallingActivity calling = answer(3);
		play(2000);
		assertEquals(CallingActivity.kState_Question, calling.mainView.stateFlag);
		// An 11 on x counts as a shake, which is the wrong answer to this pack's question.
		move(calling, 11, 0);
		assertEquals(3, calling.mainView.messageID);
		play(2000);
		assertTrue(calling.isFinishing());
		assertEquals(0, count("mimifuku_d_telephone_clear_pack WHERE correct_flag = 1"));
		assertEquals(1, count("mimifuku_d_telephone_clear_pack WHERE pack_id = 3 AND correct_flag = 0"));
		assertEquals(1, pref().getInt("FailedCharacerID", 0));
		// These keys feed the continue flow in KoishiTelMainActivity.onResume.
		assertEquals(3, pref().getInt("FailedPackID", 0));
	}

	@Test
	public void silenceTakesTheSilenceLineOrOnlyChimes() throws Exception {
		CallingActivity calling = answer(1);
		play(3000);
		// The wait uses real time rather than the looper clock, and play(10) then runs whatever
		// has fallen due.
		Thread.sleep(10500);
		play(10);
		assertEquals(5, calling.mainView.messageID);
		assertFalse(calling.mainView.clearFlag);

		calling = answer(3);
		play(2000);
		Thread.sleep(10500);
		play(10);
		assertEquals(CallingActivity.kState_Question, calling.mainView.stateFlag);
		assertEquals(R.raw.tel_question_chime, shadowOf(calling.mainView.mediaPlayer).getSourceResId());
	}

	@Test
	public void unansweredCallPlaysTheAnswerPhoneAndEndsWithoutClear() throws Exception {
		CallingActivity calling = call(1, 1).get();
		Thread.sleep(10500);
		play(10);
		// An unanswered ring counts as one refusal and switches the call to the answer phone.
		assertEquals(1, status(1));
		assertEquals(CallingActivity.kState_AnswerPhone, calling.mainView.stateFlag);
		assertEquals(1, calling.mainView.messageID);
		play(1000);
		assertEquals(R.raw.tel_se_end, shadowOf(calling.mainView.mediaPlayer).getSourceResId());
		play(1000);
		assertTrue(calling.isFinishing());
		assertEquals(0, count("mimifuku_d_telephone_clear_pack"));
	}

	@Test
	public void aLineThatCannotBePlayedLeavesACallThatEnds() throws Exception {
		// With the first line's file missing, the call can still be ended normally.
		assertTrue(downloaded("001/tel_voi_001_001").delete());
		CallingActivity calling = answer(1);
		play(1000);
		pressUntilFinished(calling, calling.mainView.callFinishButton);

		calling = answer(3);
		// the line's player is strict about its states, as a device's is
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// Here the copy cannot be read, yet the call stays in Talk and can still be ended.
		ShadowMediaPlayer.addException(DataSource.toDataSource(downloaded("tel.ogg").getPath()), new IOException("unreadable"));
		play(1000);
		assertEquals(CallingActivity.kState_Talk, calling.mainView.stateFlag);
		pressUntilFinished(calling, calling.mainView.callFinishButton);
	}

	@Test
	public void endingWithinSixSecondsGivesThePointsBack() {
		CallingActivity calling = answer(1);
		assertEquals(90, pref().getInt("FreePoint", 0));
		pressUntilFinished(calling, calling.mainView.callFinishButton);
		// Ending right after answering gives back the 10 points.
		assertEquals(100, pref().getInt("FreePoint", 0));
	}

	@Test
	public void playbackTalksAtOnceForFree() {
		CallingActivity calling = call(1, 0).get();
		// productionFlag 0 skips ringing and charges nothing.
		assertEquals(CallingActivity.kState_Talk, calling.mainView.stateFlag);
		play(1000);
		assertEquals(1, calling.mainView.messageID);
		assertEquals(100, pref().getInt("FreePoint", 0));
	}
}
