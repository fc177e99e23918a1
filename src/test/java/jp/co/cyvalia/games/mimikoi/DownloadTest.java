/*
 * Robolectric tests for getting a character's voice data from the detail screen: the message pack
 * download, the same download with the server stopped, and the profile voice that is fetched once
 * and then played or stopped. Each test seeds the app through TestSupport and opens
 * CommunicatingDetailActivity for character 1 through the characterID extra. It then clicks a view
 * and polls with waitFor until background work shows up in the database, the saved files, a dialog
 * or the stub server's download log.
 */
package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * setup() creates, starts and resumes the screen, so its views are laid out before any click.
	 */
	static CommunicatingDetailActivity openDetail(int characterID) {
		Intent intent = new Intent(context(), CommunicatingDetailActivity.class).putExtra("characterID", characterID);
		return Robolectric.buildActivity(CommunicatingDetailActivity.class, intent).setup().get();
	}

	/**
	 * Seeds the data, then deletes every kept-pack and character-info row so that character 1
	 * looks never downloaded and the download button shows; the zero counts in the failure test
	 * rely on both deletes.
	 */
	static CommunicatingDetailActivity notDownloaded() throws Exception {
		startAppWithData();
		sql("DELETE FROM mimifuku_d_telephone_keep_pack", "DELETE FROM mimifuku_d_telephone_character_info");
		return openDetail(1);
	}

	@Test
	public void downloadSavesEveryMessageWithTheHeaderAndGrantsThePacks() throws Exception {
		CommunicatingDetailActivity detail = notDownloaded();
		assertEquals(View.VISIBLE, detail.mainView.downloadButton.getVisibility());
		detail.mainView.downloadButton.performClick();
		// The download runs off the main thread, so the test polls until the first kept-pack row
		// appears instead of asserting right after the click.
		waitFor(() -> count("mimifuku_d_telephone_keep_pack") > 0);

		byte[] saved = Files.readAllBytes(downloaded("001/tel_voi_003_002").toPath());
		byte[] served = Files.readAllBytes(new java.io.File("stubs/server/data/tel/001/tel_voi_003_002.ogg").toPath());
		// A saved message file is a 20-byte ASCII header followed by the served bytes unchanged;
		// the header is compared as text and the rest byte for byte with the stub file.
		assertEquals("5s2eq635twdksu5a7q2d", new String(saved, 0, 20, "US-ASCII"));
		assertArrayEquals(served, java.util.Arrays.copyOfRange(saved, 20, saved.length));
		// Counts names in folder 001 that begin with tel_voi_0 and contain no dot, so files with
		// an extension, such as the icons, are left out.
		assertEquals(10, new java.io.File(downloaded("001"), ".").list((dir, name) -> name.startsWith("tel_voi_0") && !name.contains(".")).length);

		assertEquals(4, count("mimifuku_d_telephone_keep_pack WHERE character_id = 1"));
		assertEquals(1, count("mimifuku_d_telephone_character_info WHERE character_id = 1 AND bought_flag = 1 AND arrival_flag = 1"));
		assertEquals(View.VISIBLE, detail.mainView.fl_listView.getVisibility());
		assertEquals(View.INVISIBLE, detail.mainView.downloadButton.getVisibility());
		assertTrue(detail.mainView.messageList.getAdapter().getCount() > 0);
		// The stub server logs a download as the UUID from preferences and the character ID joined
		// by a comma; that report may land after the database writes, so it is polled as well.
		String record = pref().getString("UUID", "") + ",1";
		waitFor(() -> server.downloads.contains(record));
	}

	@Test
	public void downloadWithTheServerDownShowsTheErrorAndGrantsNothing() throws Exception {
		CommunicatingDetailActivity detail = notDownloaded();
		// The click happens while the server is stopped; waitFor throws the checked
		// InterruptedException, which this lambda cannot pass on, so it is wrapped in
		// AssertionError.
		withServerStopped(() -> {
			detail.mainView.downloadButton.performClick();
			try {
				waitFor(() -> "通信エラー".equals(String.valueOf(shadowOf(dialog()).getTitle())));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(0, count("mimifuku_d_telephone_keep_pack"));
		assertEquals(0, count("mimifuku_d_telephone_character_info"));
	}

	/**
	 * Returns the drawable resource the background was built from, which tells the profile
	 * button's idle and playing states apart.
	 */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void profileButtonDownloadsTheVoiceOnceAndTogglesPlayback() throws Exception {
		startAppWithData();
		CommunicatingDetailActivity detail = openDetail(1);
		// Registers a 5000 ms media entry for the path the voice will be saved to, so the shadow
		// MediaPlayer can prepare the file once it exists.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded("001/tel_voi_profile.mp3").getPath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		View profile = detail.mainView.profileButton;
		profile.performClick();
		// The first click only downloads; the wait ends when the background is back at
		// tel_bt_profile_0.
		waitFor(() -> background(profile) == R.drawable.tel_bt_profile_0);
		assertTrue(downloaded("001/tel_voi_profile.mp3").length() > 0);
		// Kept so the final assertSame can show that the playback clicks did not create a new
		// download view.
		DownloadView download = detail.downloadView;

		// With the file present, clicks toggle the button: tel_bt_profile_1 while playing,
		// tel_bt_profile_0 after stopping.
		profile.performClick();
		assertEquals(R.drawable.tel_bt_profile_1, background(profile));
		profile.performClick();
		assertEquals(R.drawable.tel_bt_profile_0, background(profile));
		assertSame(download, detail.downloadView);
	}

	@Test
	public void profileVoiceThatCannotBeReadIsLetGoAndTriedAgain() throws Exception {
		startAppWithData();
		// Each new shadow player asserts on any call made in an invalid state, so the activity
		// fails the test if it keeps using a player whose data source could not be set.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// Writes a three-byte file at the voice path and makes setDataSource on that path throw
		// IOException, so the file exists but cannot be read.
		Files.write(downloaded("001/tel_voi_profile.mp3").toPath(), new byte[] { 1, 2, 3 });
		ShadowMediaPlayer.addException(DataSource.toDataSource(downloaded("001/tel_voi_profile.mp3").getPath()), new java.io.IOException("corrupt"));
		ActivityController<CommunicatingDetailActivity> detail = Robolectric.buildActivity(CommunicatingDetailActivity.class,
				new Intent(context(), CommunicatingDetailActivity.class).putExtra("characterID", 1)).setup();
		View profile = detail.get().mainView.profileButton;
		// The first click hits the read failure; the assertion shows that the second click still
		// reaches the playing background.
		profile.performClick();
		profile.performClick();
		assertEquals(R.drawable.tel_bt_profile_1, background(profile));
		// Pausing runs the activity's pause path on the player left by the second click, under the
		// ASSERT behaviour.
		detail.pause();
	}
}
