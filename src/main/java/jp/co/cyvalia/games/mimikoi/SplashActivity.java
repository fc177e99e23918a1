/*
 * Shows a full-size splash image on a black background, records the display height in Const, and
 * after two seconds in the foreground moves on to TitleActivity, finishing with a dissolve
 * animation. The move is posted from onResume and cleared in onPause. Leaving the screen early
 * stops the jump, and coming back restarts the full two-second wait. The other lifecycle methods
 * only log.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/*
 * スプラッシュ画面クラス.
 * アプリを起動した初っ端にでるやつ
 */
public class SplashActivity extends Activity {

	MainView mMainView;
	FrameLayout mCalcLayout;
	// The pending move to TitleActivity; onPause removes it.
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		Intent intent = getIntent();
		if (intent == null) {
			Const.LOG(getLocalClassName() + ".onCreate()");
		} else {
			Const.LOG(getLocalClassName() + ".onCreate() [intent]");
		}

		//タイトルバーを消す
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    //アプリの解像度を設定
	    Const.terminalHeight = Const.terminalWidth = 0;
	    // The Const sizes are zeroed just above, and only the height from the default display is
	    // passed on here. MainView reads both Const sizes, so this must run before it is built.
	    WindowManager   wm   = (WindowManager)SplashActivity.this.getSystemService(Context.WINDOW_SERVICE);
	    Display           disp = wm.getDefaultDisplay();
	    Const.setTerminalHeight(disp.getHeight());

	    //mainViewを準備
		mMainView = new MainView(this);
		// requestWindowFeature above has to come before setContentView, or Android rejects the
		// feature request.
		setContentView(mMainView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Const.LOG(getLocalClassName() + ".onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Const.LOG(getLocalClassName() + ".onResume()");
		
		//2000ms=2秒経った後、TitleActivityに遷移する
        // Each resume queues one delayed transition; onPause removes it, so only one is pending.
        handler.postDelayed(new Runnable() {
        	@Override
        	public void run(){
        		Intent intent = new Intent(SplashActivity.this, TitleActivity.class);
        		startActivity(intent);
        		// Finishing removes the splash from the back stack, so back from the title screen
        		// does not return here.
        		finish();
        	}
        }, 2000);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Const.LOG(getLocalClassName() + ".onPause()");
		// A null token removes every pending callback and message on this handler, including the
		// delayed move.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Const.LOG(getLocalClassName() + ".onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Const.LOG(getLocalClassName() + ".onDestroy()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Const.LOG(getLocalClassName() + ".onRestart");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Logs the Const width on each focus change.
		Const.LOG("onWindowFocusChanged() : " + hasFocus + " / width : " + Const.terminalWidth);
	}

	@Override
	public void finish() {
		super.finish();
		// 終了時のアニメーションを設定
		overridePendingTransition(R.anim.activity_disolve_open,
				R.anim.activity_disolve_close);
	}

	/*
	 * ビュー.
	 */
	public class MainView extends FrameLayout {
		public MainView(final Context context) {
			super(context);
			
			//背景に指定色（黒）を描画
			setBackgroundColor(0xff000000);
			
			// Sized from the Const values set in onCreate and centred in the black frame.
			FrameLayout baseView = new FrameLayout(context);
			baseView.setLayoutParams(new FrameLayout.LayoutParams(
					Const.terminalWidth, Const.terminalHeight, Gravity.CENTER));
			
			loadview(context, baseView);
			
			addView(baseView);
		}
		
		private void loadview(final Context context, FrameLayout baseView){
			ImageView splash = new ImageView(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			splash.setLayoutParams(lp);
			// CENTER_CROP fills the frame while keeping the image's aspect ratio and cuts off what
			// overflows.
			splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
            // The "loading" drawable is looked up by name through Const.getResourceID and decoded
            // as ARGB_8888.
            Bitmap bmp = Const.getSimpleBitmapFromDrawable(this.getContext(), Const.getResourceID("drawable", "loading"), true, Bitmap.Config.ARGB_8888);
            splash.setImageBitmap(bmp);
			
			baseView.addView(splash);
		}
	}
	
}
