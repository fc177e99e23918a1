/*
 * Shows the settings screen: a header with a close button, an ad banner, and four tappable rows
 * for mail contact, Twitter account sign-in, wiping stored data and an information page, with a
 * TwitterView laid over the whole screen. SettingView handles every click through one onClick
 * keyed by view id. Its touchFlag drops all clicks from the moment the Twitter sign-in starts
 * until the TwitterView reports it has finished. The sign-in comes back through onNewIntent with a
 * callback URI, whose oauth_verifier goes to the TwitterView to fetch the access token. Android
 * calls onNewIntent before onResume, and onResume cancels the fetch if the TwitterView still
 * reports it is waiting for a callback.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ad_stir.AdstirView;

/**
 * 	設定Activity クラス.
 *
 */
public class SettingActivity extends Activity {
	
	/**
	 * Holds the whole UI; onNewIntent and onResume reach the TwitterView through it.
	 */
	private SettingView mainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// フルスクリーン化
		Const.setFullscreen(this);
		
		mainView = new SettingView(this);
		setContentView(mainView);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Const.LOG("SettingActivity onNewIntent !");
        // Only an intent that carries a data URI is treated as a possible sign-in callback, and
        // validateAuthCallbackUri must accept that URI before the verifier is read.
        if (intent != null && intent.getData() != null) {
            /*
             * Twitterからリダイレクトされてきたとき
             */
            if (mainView.twitterView.validateAuthCallbackUri(intent.getData())) {
                /*
                 * oauth_verifierを取得して、アクセストークンの取得処理を行う
                 */
                String oAuthVerifier = intent.getData().getQueryParameter("oauth_verifier");
                
                if(mainView != null){
	                // getQueryParameter gives null when the URI has no oauth_verifier; the value
	                // is passed on as it is.
	                mainView.twitterView.startGetAccessToken(oAuthVerifier);
                }
            }
        }
    }
	
	@Override
	protected void onStart(){
		super.onStart();
		Const.sendAnalytics(this, "UI_設定");
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        if(mainView != null){
	        // This runs after any onNewIntent for the same return, so a callback that arrived has
	        // already been handed to the TwitterView.
	        if (mainView.twitterView.isWaitingForAuthCallback()) {
	        	mainView.twitterView.cancelGetAccessToken();
	        }
        }
    }
    
	@Override
	public void finish() {
		// overridePendingTransition must follow super.finish() directly, because Android applies
		// it to the transition just requested.
		super.finish();
		// 終了時のアニメーションを設定
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}
	
	//セル
	public class CellView extends FrameLayout{
		
		/**
		 * One settings row: the table-cell background with the given label, left-aligned and
		 * vertically centred, and 30 units of margin on each side, sized through
		 * Const.getRatioValue.
		 */
		public CellView(final Context context, String cellName) {
			super(context);
			
			setBackgroundResource(R.drawable.table_cell);
			
			TextView titleText = new TextView(context);
	        FrameLayout.LayoutParams flp_titleText = new FrameLayout.LayoutParams(
	        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        flp_titleText.setMargins(Const.getRatioValue(30), 0, Const.getRatioValue(30), 0);
	        titleText.setLayoutParams(flp_titleText);
	        titleText.setTextSize(20f);
	        titleText.setTextColor(Color.BLACK);
		    titleText.setText(cellName);
		    addView(titleText);
		}
	}
	
	public class SettingView extends FrameLayout implements View.OnClickListener {
		
		/**
		 * Gates every click in onClick. Row 11 sets it false when it starts the sign-in, and only
		 * the TwitterView finish listener sets it true again.
		 */
		boolean touchFlag = true;
		
		int selectItemID;
		
		/**
		 * Added to the root frame after rl_topView, so it draws above the settings rows at full
		 * terminal size.
		 */
		TwitterView twitterView;
		
		public SettingView(final Context context) {
			super(context);
			
			//背景に指定色（黒）を描画
			setBackgroundColor(0xff000000);
			
			// Fixed to the KoishiTelMainActivity terminal size and centred, so any space outside
			// it shows the black background.
			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(
					KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			
			FrameLayout fl_navigationView = new FrameLayout(context);
			fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
			// The bar is 149 units tall; the ad frame below uses the same 149 as its top margin.
			// Children of this RelativeLayout have no rules and all start at the top-left, so
			// margins alone place them.
			fl_navigationView.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Const.getRatioValue(149)));
			
			TextView titleText = new TextView(context);
			titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			titleText.setTextSize(22);
			titleText.setGravity(Gravity.CENTER);
			titleText.setText("設定");
			titleText.setTextColor(Color.WHITE);
			fl_navigationView.addView(titleText);
			
			FrameLayout.LayoutParams fl_lp_closeButton = new FrameLayout.LayoutParams(
					Const.getRatioValue(156),
					Const.getRatioValue(94), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			fl_lp_closeButton.setMargins(0, 0, Const.getRatioValue(20), 0);
			Button closeButton = new Button(context);
			closeButton.setLayoutParams(fl_lp_closeButton);
			closeButton.setBackgroundResource(R.drawable.tel_bt_close);
			closeButton.setOnClickListener(this);
			// Id 0 matches the close case in onClick.
			closeButton.setId(0);
			fl_navigationView.addView(closeButton);
			
			rl_topView.addView(fl_navigationView);
			
			FrameLayout fl_ad = new FrameLayout(context);
			RelativeLayout.LayoutParams lp_ad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp_ad.setMargins(0, Const.getRatioValue(149), 0, 0);
			fl_ad.setLayoutParams(lp_ad);
			
			rl_topView.addView(fl_ad);
			
			// AdstirView needs an Activity. In the shown code SettingView is only built with the
			// activity itself, so the cast holds.
			AdstirView adstirView = new AdstirView((Activity)context, "YOUR_ADSTIR_MEDIA_ID", 1);
			adstirView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			fl_ad.addView(adstirView);
			
			CellView[] cellView = new CellView[4];
			String[] cellName = {"お問い合わせ", "Twitterアカウント登録", "内部データのリセット", "ご案内"};
		
			// Rows are built from index 0, so ids run 10 to 13. The top margin steps 180 units per
			// row: 380, 560, 740, 920. With 122-unit cells, that leaves a 58-unit gap between rows.
			for(int cnt=0; cnt<cellName.length; cnt++){
			    
				//セル
				RelativeLayout.LayoutParams fl_lp_imageView = new RelativeLayout.LayoutParams(
				        Const.getRatioValue(1008), Const.getRatioValue(122));
				fl_lp_imageView.setMargins(Const.getRatioValue(36), Const.getRatioValue(380 + 180*cnt), 0, 0);
				
				cellView[cnt] = new CellView(context, cellName[cnt]);
				cellView[cnt].setLayoutParams(fl_lp_imageView);
				cellView[cnt].setOnClickListener(this);
				cellView[cnt].setId(cnt+10);
				rl_topView.addView(cellView[cnt]);
			}
			
			addView(rl_topView);
		
			twitterView = new TwitterView(context);
			twitterView.setLayoutParams(new FrameLayout.LayoutParams(
					KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			// The flag argument is ignored; any finish of the TwitterView re-enables clicks.
			twitterView.setTwitterFinishListener(new TwitterView.OnTwitterFinishListener(){
				@Override
				public void onTwitterFinishListener(int flag) {
					touchFlag = true;
				}
			});
					
			addView(twitterView);
		}
		
		@Override
		public void onClick(View v) {
			// While touchFlag is false, every click, including close, does nothing.
			if(touchFlag){
				switch (v.getId()) {
				case 0: //閉じる
					finish();
					break;
				case 10: //お問い合わせ
					// Asks first. On yes, opens a mail app through ACTION_SENDTO with a mailto URI
					// and a fixed subject. The body is prefilled with the UUID stored in the
					// "pref" preferences, in square brackets on its own line.
					AlertDialog mailAlertDialog = new AlertDialog.Builder(getContext())
	                	.setTitle("確認")
	                	.setMessage("メーラーが起動します。\nよろしいですか？")
                		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
	                       	@Override
	                       	public void onClick(DialogInterface dialog, int item) {
	                       		SharedPreferences sp = getContext().getSharedPreferences("pref", MODE_PRIVATE);
		                        String body = "[" + sp.getString("UUID", "") + "]\n";
		                        Intent it = new Intent();
	    						it.setAction(android.content.Intent.ACTION_SENDTO);
	    						it.setData(Uri.parse("mailto:info@support.example"));
	    						it.putExtra(android.content.Intent.EXTRA_SUBJECT, "ミミ恋 お問い合わせ");
	    						it.putExtra(android.content.Intent.EXTRA_TEXT, body);
	    						startActivity(it);
	                       	}
                       })
                        .setNegativeButton("いいえ", null)
	                    .create();
					mailAlertDialog.show();
					break;
				case 11: //Twitterアカウント登録
					// touchFlag is cleared right after this, so taps during the sign-in are
					// ignored.
					twitterView.callTwitter(0);
					touchFlag = false;
					break;
				case 12: //内部データリセット
					AlertDialog resetAlertDialog = new AlertDialog.Builder(getContext())
                		.setMessage("保存されているデータを消去し、\n再度取得し直します。\nよろしいですか？")
                		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                       	@Override
                       	public void onClick(DialogInterface dialog, int item) {
                       		//現在DBに保存されているデータをリセットする。
                       		KoishiTelMainActivity.db.beginTransaction();
    						try{
    							//各データを初期状態にする
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_telephone_basic ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_commodity ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_pack ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_message ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_d_telephone_keep_pack ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_d_telephone_pack_download_flag ");
    							KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_voice_actor ");
    							
    							KoishiTelMainActivity.db.setTransactionSuccessful();
    						}finally{
    							KoishiTelMainActivity.db.endTransaction();
    						}
    						
    						//Preferenceの値を初期値に戻す。
    						SharedPreferences sp = getContext().getSharedPreferences("pref", MODE_PRIVATE);
    						SharedPreferences.Editor editor = sp.edit();
    						// These preference resets run only after the table wipe has committed;
    						// commit() writes them synchronously before LoadingActivity is
    						// started.
    						editor.putString("LastUpdateServerTime", "0.0");
    						editor.putBoolean("FirstDownloadFlag", false);
    						editor.commit();
                       		
                       		Intent it = new Intent();
                       		it.setClass(SettingActivity.this, LoadingActivity.class);
                       		it.putExtra("ShowTitleActivity", false);
                       		startActivity(it);
                       	}
                       })
                        .setNegativeButton("いいえ", null)
                        .create();
					resetAlertDialog.show();
					break;
				case 13: //ご案内
					// Opens the information page on top; this screen stays underneath.
					Intent it = new Intent();
            		it.setClass(SettingActivity.this, InformationActivity.class);
            		startActivity(it);
					break;
				}
			}
		}
	}
}
