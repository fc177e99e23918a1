/*
 * Builds an information screen in code: a title bar with a close button, and a framed image with
 * two invisible tap areas. Tapping either area opens a confirmation dialog, and "はい" then opens
 * one of two web addresses through an ACTION_VIEW intent. The inner view is not static, so its
 * click handler can call the activity's finish(), which plays the slide-close transition. Sizes
 * come from Const.getRatioValue, and the root layout's size comes from
 * KoishiTelMainActivity.terminalWidth and terminalHeight.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//ご案内画面
//2つのwebサイトへのリンクを表示する。
public class InformationActivity extends Activity{
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Const.setFullscreen(this);
        
        InformationView mainView = new InformationView(this);
        setContentView(mainView);
	}
	/**
	 * Every finish() goes through here, including the one from the close button, so the
	 * slide-close animation always runs; overridePendingTransition has to come after
	 * super.finish() to apply to this exit.
	 */
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.activity_slideclose_enter, R.anim.activity_slideclose_exit);
	}
	
	/**
	 * Inner (non-static) class so onClick can reach the enclosing activity's finish() and share
	 * its context.
	 */
	public class InformationView extends FrameLayout implements android.view.View.OnClickListener
	{
		public InformationView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);

			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			// The root is fixed to the terminal size and centred, so any leftover screen area
			// shows the black background set above.
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			
			FrameLayout fl_navigationView = new FrameLayout(context);
			fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
			fl_navigationView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Const.getRatioValue(149)));
			

			TextView titleText = new TextView(context);
			titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			titleText.setTextSize(22);
			titleText.setGravity(Gravity.CENTER);
			titleText.setText("ご案内");
			titleText.setTextColor(Color.WHITE);
			fl_navigationView.addView(titleText);
			
			//close button
			LayoutParams fl_lp_closeButton = new FrameLayout.LayoutParams(Const.getRatioValue(156), Const.getRatioValue(94), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			fl_lp_closeButton.setMargins(0, 0, Const.getRatioValue(20), 0);
			Button closeButton = new Button(context);
			closeButton.setLayoutParams(fl_lp_closeButton);
			closeButton.setBackgroundResource(R.drawable.tel_bt_close);
			closeButton.setOnClickListener(this);
			// The IDs 0, 10 and 11 are plain ints set in code, not resource IDs; onClick's switch
			// depends on exactly these values.
			closeButton.setId(0);
			fl_navigationView.addView(closeButton);
			
			rl_topView.addView(fl_navigationView);

			//フレーム
			RelativeLayout.LayoutParams flp_frameView = new RelativeLayout.LayoutParams(Const.getRatioValue(1008), Const.getRatioValue(742));
			flp_frameView.setMargins(Const.getRatioValue(36), Const.getRatioValue(300), 0, 0);
			FrameLayout frameView = new FrameLayout(context);
			frameView.setLayoutParams(flp_frameView);
			frameView.setBackgroundResource(R.drawable.table_info);

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Const.getRatioValue(380), Const.getRatioValue(130), Gravity.CENTER_HORIZONTAL);
			flp.setMargins(0, Const.getRatioValue(400), 0, 0);
			// A bare View with no background is an invisible tap target placed over the table_info
			// image: 400 ratio units down, 380 by 130 in size, centred horizontally.
			View btn = new View(context);
			btn.setLayoutParams(flp);
			btn.setId(10);
			btn.setOnClickListener(this);
			frameView.addView(btn);
			
			
			// The second tap area is wider and sits lower, 550 units from the frame top; neither
			// area draws anything.
			FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(Const.getRatioValue(600), Const.getRatioValue(140), Gravity.CENTER_HORIZONTAL);
			flp1.setMargins(0, Const.getRatioValue(550), 0, 0);
			View btn1 = new View(context);
			btn1.setLayoutParams(flp1);
			btn1.setId(11);
			btn1.setOnClickListener(this);
			frameView.addView(btn1);
			
			rl_topView.addView(frameView);
			
			addView(rl_topView);
		}
		@Override
		public void onClick(View v) {
			// Any view whose ID is not 0, 10 or 11 falls through and is ignored.
			switch(v.getId()){
			case 0: //close button
				finish();
				break;
			case 10: //hp button 1
			case 11: //hp button 2
				AlertDialog browserAlertDialog = new AlertDialog.Builder(getContext())
				.setMessage("アプリを終了して\nwebサイトを表示します。\nよろしいですか？")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] urlStr = {"http://www.site-one.example/", "http://www.site-two.example/"};
						// The URL index is the view ID minus 10: ID 10 gives index 0, the first
						// address, and ID 11 gives index 1, the second.
						final Uri uri = Uri.parse(urlStr[v.getId() - 10]);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
						getContext().startActivity(browserIntent);
					}
				}).setNegativeButton("いいえ", null).create();
				browserAlertDialog.show();
				break;
			}
		}
	}
}
