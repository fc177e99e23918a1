/*
 * Shows a full-screen, eight-page illustrated guide. The player steps through it with an OK button
 * that plays a click sound and cross-fades between two stacked image views. The close button stays
 * hidden until the guide has been read to the last page once, which is recorded as "HowtoFlag" in
 * the "pref" shared preferences; later visits show the close button at once. The activity owns the
 * view and releases the view's SoundPool when it is destroyed.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HowToActivity extends Activity {
	HowToMainView mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      	//Analyticsで取得するトラッカーを選択し、トラッカーを送信。
		Const.sendAnalytics(this, "UI_HowTo");

        Const.setFullscreen(this);

        mainView = new HowToMainView(this);
        setContentView(mainView);
    }

	@Override
	public void finish() {
		super.finish();
		//画面を閉じる時のアニメ
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}

	@Override
	protected void onDestroy() {
		// The view has no teardown of its own, so the activity frees the SoundPool here; after
		// release it can no longer play.
		mainView.soundPoolDecide.release();
		super.onDestroy();
	}

	/**
	 * nowPage is the 1-based number of the page on screen. The two image views take turns, so page
	 * n sits in imgView[(n+1)%2]: page 1 in imgView[0], page 2 in imgView[1].
	 */
	public class HowToMainView extends FrameLayout implements View.OnClickListener, Animation.AnimationListener{

		//ページ画像とボタン
		ImageView[] imgView = new ImageView[2];
		Button closeButton;
		Button okButton;

		private SoundPool soundPoolDecide;
		private int soundDecide;

		int nowPage = 1;

		public HowToMainView(Context context) {
			super(context);


	        //背景の変更
			this.setBackgroundColor(Color.BLACK);

			//ベースとなるテーブルのレイアウト
			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			// The root layout is sized to the terminal dimensions held by KoishiTelMainActivity
			// and centred on the black background.
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));

			FrameLayout fl_navigationView = new FrameLayout(context);
			fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
			RelativeLayout.LayoutParams fl_lp_navigationView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,Const.getRatioValue(149));
			fl_navigationView.setLayoutParams(fl_lp_navigationView);

	        TextView titleText = new TextView(context);
	        FrameLayout.LayoutParams fl_lp_titleText = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,Gravity.CENTER);
	        titleText.setLayoutParams(fl_lp_titleText);
	        titleText.setTextSize(22);
	        titleText.setGravity(Gravity.CENTER);
	        titleText.setText("How to Play");
	        titleText.setTextColor(Color.WHITE);
	        fl_navigationView.addView(titleText);

			FrameLayout.LayoutParams fl_lp_closeButton = new FrameLayout.LayoutParams(Const.getRatioValue(156),Const.getRatioValue(94), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			fl_lp_closeButton.setMargins(0, 0, Const.getRatioValue(20), 0);
			closeButton = new Button(context);
			closeButton.setLayoutParams(fl_lp_closeButton);
			closeButton.setBackgroundResource(R.drawable.tel_bt_close);
			closeButton.setOnClickListener(this);
			// These ids, 0 and 1, are the values onClick switches on.
			closeButton.setId(0);
			fl_navigationView.addView(closeButton);
			rl_topView.addView(fl_navigationView);

			// Both image views get identical placement, so they overlap exactly and only the
			// visible one shows a page.
			for(int cnt=0; cnt<2; cnt++){
				RelativeLayout.LayoutParams fl_lp_imageView = new RelativeLayout.LayoutParams(Const.getRatioValue(986),Const.getRatioValue(1216));
				fl_lp_imageView.setMargins(Const.getRatioValue(48), Const.getRatioValue(336), 0, 0);
				this.imgView[cnt] = new ImageView(context);
				imgView[cnt].setLayoutParams(fl_lp_imageView);
				imgView[cnt].setVisibility(View.INVISIBLE);
				rl_topView.addView(imgView[cnt]);
			}
			imgView[0].setVisibility(View.VISIBLE);
			imgView[0].setBackgroundResource(R.drawable.tel_howto_01);

			RelativeLayout.LayoutParams fl_lp_okButton = new RelativeLayout.LayoutParams(Const.getRatioValue(392),Const.getRatioValue(102));
			fl_lp_okButton.setMargins(Const.getRatioValue(344), Const.getRatioValue(1740), 0, 0);
			okButton = new Button(context);
			okButton.setLayoutParams(fl_lp_okButton);
			okButton.setBackgroundResource(R.drawable.tel_bt_ok);
			okButton.setOnClickListener(this);
			okButton.setId(1);
			rl_topView.addView(okButton);

			this.addView(rl_topView);

			soundPoolDecide = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundDecide = soundPoolDecide.load(context, R.raw.tel_se_decide, 1);

			SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
			// On a first run the close button is hidden, which forces the player through to the
			// last page.
			if(!pref.getBoolean("HowtoFlag", false))closeButton.setVisibility(View.INVISIBLE);

		}


	    @Override
	    public void onClick(View v) {
          switch (v.getId()) {
          case 0://閉じるボタン
        	  finish();
        	  break;
          case 1:
        	  soundPoolDecide.play(soundDecide, 100, 100, 1, 0, 1);
        	  // At page 7 this tap loads page 8, the last one, so OK is hidden. The first time the
        	  // last page is reached, the close button appears and the flag is saved with commit,
        	  // a synchronous write.
        	  if(nowPage >= 7){
        		  okButton.setVisibility(View.INVISIBLE);
        		  SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        		  if(!pref.getBoolean("HowtoFlag", false)) {
        			  closeButton.setVisibility(View.VISIBLE);
        				SharedPreferences.Editor editor = pref.edit();
        				editor.putBoolean("HowtoFlag", true);
        				editor.commit();
        		  }
        	  }
        	  // Pages are looked up by name. Example: with nowPage 1, imgView[1] gets tel_howto_02
        	  // and fades in while imgView[0] fades out; the single "0" prefix keeps names valid
        	  // up to page 9.
        	  this.imgView[nowPage % 2].setImageResource(Const.getResourceID("drawable", "tel_howto_0"+(nowPage + 1)));
        	  imgView[nowPage % 2].setVisibility(View.VISIBLE);

        	  AlphaAnimation fadeout = new AlphaAnimation(1.0f,0.0f);
        	  AlphaAnimation fadein = new AlphaAnimation(0.0f,1.0f);
        		fadeout.setDuration(400);
        		fadein.setDuration(400);
        		// Only the fade-out has a listener, so onAnimationEnd runs once per page turn.
        		fadeout.setAnimationListener(this);

        		imgView[(nowPage + 1) % 2].startAnimation(fadeout);
        		imgView[nowPage % 2].startAnimation(fadein);

        	  break;
          }
		}


	    @Override
		public void onAnimationEnd(Animation animation) {
	    	// The outgoing view is hidden and the page counter advances only after the fade
	    	// finishes, so the next tap targets the other view.
	    	imgView[(nowPage + 1) % 2].setVisibility(View.INVISIBLE);
	    	nowPage++;
		}


		@Override
		public void onAnimationRepeat(Animation animation) {
		}


		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

}
