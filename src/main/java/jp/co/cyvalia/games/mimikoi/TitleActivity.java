/*
 * Shows the title screen: a background image and a single start button at a fixed scaled position.
 * The button opens LightweightLoadingActivity and finishes this screen with a dissolve animation.
 * Pressing back is swallowed, so back cannot leave this screen.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 	タイトルActivity クラス.
 */
public class TitleActivity extends Activity {
	
	private TitleView mMainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// フルスクリーン化
		Const.setFullscreen(this);

		mMainView = new TitleView(this);
		setContentView(mMainView);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
		// 終了時のアニメーションを設定
		overridePendingTransition(R.anim.activity_disolve_open,
				R.anim.activity_disolve_close);
	}
   
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the press of the back key is consumed; every other key and action goes to the
		// default dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 何もしない
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	private class TitleView extends FrameLayout{

		public TitleView(Context context) {
			super(context);
			loadview(context);
		}
		
		private void loadview(final Context context){
			//背景に指定色（黒）を描画
			setBackgroundColor(0xff000000);
			
			FrameLayout baseView = new FrameLayout(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					Const.terminalWidth, Const.terminalHeight, Gravity.CENTER);
			baseView.setLayoutParams(lp);
			addView(baseView);
			
			//BG
			ImageView bgIv = new ImageView(context);
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT);
			bgIv.setLayoutParams(lp1);
			bgIv.setImageResource(R.drawable.top);
			
			baseView.addView(bgIv);
			
			//ボタン
			Button btn = new Button(context);
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
					Const.getRatioValue(806), Const.getRatioValue(222), Gravity.CENTER_HORIZONTAL);
			// The 806-by-222-unit button sits 1564 units down from the top of the base frame,
			// centred horizontally.
			lp2.topMargin = Const.getRatioValue(1564);
			btn.setLayoutParams(lp2);
			btn.setBackgroundResource(R.drawable.bt_top);
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 別画面へ移る
					Intent intent = new Intent(getContext(), LightweightLoadingActivity.class);
					startActivity(intent);
					// Finishing removes the title screen from the back stack, so back from the
					// next screen does not return here.
					finish();
				}
			});
			
			baseView.addView(btn);
		}
	}
	
}
