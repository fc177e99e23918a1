package jp.co.cyvalia.games.mimikoi;

import static jp.co.cyvalia.games.mimikoi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachButtonStartsItsScreen() throws Exception {
		KoishiTelMainActivity app = startApp();
		nextStarted(app);
		Class<?>[] screens = { CommunicatingActivity.class, HowToActivity.class, SettingActivity.class, TwitterActivity.class };
		ViewGroup top = (ViewGroup) ((ViewGroup) app.mainView).getChildAt(0);
		for (int i = 0; i < screens.length; i++) {
			top.findViewById(i).performClick();
			assertEquals(screens[i].getName(), nextStarted(app).getComponent().getClassName());
		}
	}
}
