/*
 * An Android screen showing one character's contact details: name, voice actor, a profile voice
 * clip, a download button for the character's message voices, an incoming-call switch and a list
 * of message packs. onCreate reads the character id from the launching Intent into a static field,
 * then builds CommunicatingDetailView. That view and its nested list and cells all read and write
 * the shared database KoishiTelMainActivity.db using that id. viewReload switches the screen
 * between a "not downloaded" state with a download button and an "owned" state with the switch and
 * pack list, and onResume calls it again. Downloads run through DownloadView, which reports back
 * to onDownloadFinish with tag 0 for the profile clip or 1 for the messages.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ad_stir.AdstirView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class CommunicatingDetailActivity extends Activity {
	
	/**
	 * Root view of the screen, built in onCreate; onResume, onPause and onNewIntent all reach the
	 * Twitter view and the player through it.
	 */
	CommunicatingDetailView mainView;
	/**
	 * Overlay shown by the arrival switch when calls are turned off before the per-character
	 * preference has been set.
	 */
	CommunicatingSelectMessagePopup popupWindow;
	
	/**
	 * Static so that the static nested MessageListTableCell, which has no outer instance, can read
	 * it. Each onCreate overwrites it, so the most recently created screen's id is the one every
	 * query and file path uses.
	 */
	private static Integer characterID = 0;
	
	// 通信中処理
	DownloadView downloadView = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	HomeButtonReceive homeButtonReceiver;
	
	/**
	 * Assigned inside the CommunicatingDetailView constructor, not here; onDestroy relies on that
	 * constructor having run.
	 */
	MarqueeAnimationView marquee;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Const.setFullscreen(this);
		
		//スリープさせないようにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Homeボタン下の動作
		homeButtonReceiver = new HomeButtonReceive();
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, for example when
		// Home is pressed, and the receiver then cancels any running download.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeButtonReceiver, iFilter);
		
		Intent intent = getIntent();
		// The launching Intent must carry "characterID" as an Integer extra, or this line throws.
		// With id 7, every file path below starts with "007/".
		characterID = (Integer) intent.getExtras().get("characterID");
		
		
		// The view's constructor queries the database, sets the NEW flag and calls viewReload, so
		// characterID must already be set here.
		mainView = new CommunicatingDetailView(this);
		setContentView(mainView);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Const.LOG("CommunicatingDetailActivity onNewIntent !");
		
		//ツイッターからの認証後の返り値
		if (intent == null || intent.getData() == null || !mainView.twitterView.validateAuthCallbackUri(intent.getData())) {
			return;
		}

		// The verifier from the callback query string is handed to twitterView to exchange for an
		// access token.
		String verifier = intent.getData().getQueryParameter("oauth_verifier");
		
		if(mainView != null) {
			mainView.twitterView.startGetAccessToken(verifier);
		}
	}
	
	// リジュームされたとき
	@Override
	protected void onResume() {
		super.onResume();
		
		// Android calls onNewIntent before onResume, so a real callback is handled first. If the
		// user returns while the view is still waiting for a callback, the pending authorization
		// is cancelled here.
		if (mainView != null && mainView.twitterView.isWaitingForAuthCallback()) {
			// Twitterが起動されていれば、認証中キャンセル
			mainView.twitterView.cancelGetAccessToken();
		}
		
		// Re-reads ownership, the arrival flag and the pack list each time the screen returns, so
		// changes made on other screens show up.
		mainView.viewReload();
	}
	
	// ポーズされたとき
	@Override
	protected void onPause() {
		super.onPause();
		// Stops and releases the profile player so the clip does not keep playing behind another
		// screen.
		mainView.mediaPlayerStop();
	}
	
	// デストロイされたとき
	@Override
	protected void onDestroy() {
		unregisterReceiver(homeButtonReceiver);
		marquee.stopAnimation();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish() so the closing slide animation replaces the default
		// transition.
		overridePendingTransition(R.anim.activity_slideclose_enter, R.anim.activity_slideclose_exit);
	}

	/*　テレメイン */
	public class CommunicatingDetailView extends FrameLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, DownloadView.OnDownloadFinishListener {
		// UI
		FrameLayout fl_listView;
		/**
		 * Lives inside fl_listView under a decorative bar; shown only when the character owns at
		 * least one pack.
		 */
		MessageListView messageList;
		Button profileButton;
		/**
		 * The download button and fl_arrivalFrame take turns: viewReload shows one and hides the
		 * other, depending on ownership.
		 */
		Button downloadButton;
		Button arrivalButton;
		FrameLayout fl_arrivalFrame;
		
		// 着信処理やTwitter
		TwitterView twitterView;
		
		// control values
		
		// プロフィールの再生中用mediaPlayer
		private MediaPlayer mediaPlayer = null;
		
		/**
		 * Mirrors arrival_flag in mimifuku_d_telephone_character_info; loaded by viewReload and
		 * toggled and saved in onClick case 4.
		 */
		boolean arrivalFlag = true;
		/**
		 * Loaded from twitter_message in the constructor and placed in the post text when the
		 * Twitter button is tapped.
		 */
		String tweetPreset = "";
		/**
		 * True when has_present > 0; it starts the marquee and enables the wallpaper offer after a
		 * post.
		 */
		boolean hasPresent = false;
		
		// ダウンロード用
		private Integer	fileByte = 0;
		
		/**
		 * Builds one RelativeLayout sized to the terminal dimensions, with children placed by
		 * absolute margins scaled through Const.getRatioValue. The Twitter view and the popup are
		 * added afterwards, so they draw above it.
		 */
		public CommunicatingDetailView(Context context) {
			super(context);
			
			this.setBackgroundColor(Color.BLACK);
			
			// 背景（ここに必要なイメージを敷き詰めたり後からのLayoutを入れたりしていく
			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			
			// ナビゲーションバー
			FrameLayout fl_navigationView = new FrameLayout(context);
			fl_navigationView.setBackgroundResource(R.drawable.tel_bar_title);
			// The navigation bar is 149 units tall; the ad and marquee margins below are stacked
			// from this height.
			fl_navigationView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Const.getRatioValue(149)));
			
			{
				// ナビゲーションバーのタイトル
				TextView titleText = new TextView(context);
				titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
				titleText.setTextSize(22);
				titleText.setGravity(Gravity.CENTER);
				titleText.setText("詳細");
				titleText.setTextColor(Color.WHITE);
				fl_navigationView.addView(titleText);
			}
			
			// モーダルを閉じるボタン
			FrameLayout.LayoutParams fl_lp_closeButton = new FrameLayout.LayoutParams(Const.getRatioValue(336), Const.getRatioValue(94), Gravity.LEFT|Gravity.CENTER_VERTICAL);
			fl_lp_closeButton.setMargins(Const.getRatioValue(20), 0, 0, 0);
			Button closeButton = new Button(context);
			closeButton.setLayoutParams(fl_lp_closeButton);
			closeButton.setBackgroundResource(R.drawable.tel_bt_all);
			closeButton.setOnClickListener(this);
			// View ids 0 to 4 select the branch in onClick: close 0, Twitter 1, profile 2,
			// download 3, arrival switch 4.
			closeButton.setId(0);
			fl_navigationView.addView(closeButton);
			
			
			// Twitterボタン
			FrameLayout.LayoutParams fl_lp_twitterButton = new FrameLayout.LayoutParams(Const.getRatioValue(182), Const.getRatioValue(94), Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			fl_lp_twitterButton.setMargins(0, 0, Const.getRatioValue(20), 0);
			Button twitterButton = new Button(context);
			twitterButton.setLayoutParams(fl_lp_twitterButton);
			twitterButton.setBackgroundResource(R.drawable.tel_bt_twit);
			twitterButton.setOnClickListener(this);
			twitterButton.setId(1);
			fl_navigationView.addView(twitterButton);
			
			rl_topView.addView(fl_navigationView);
			
			// 広告バナー
			FrameLayout fl_ad = new FrameLayout(context);
			RelativeLayout.LayoutParams lp_ad = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Const.getRatioValue(171));
			// A top margin of 149 equals the navigation bar height, so the 171-unit ad strip
			// starts right below it.
			lp_ad.setMargins(0, Const.getRatioValue(149), 0, 0);
			fl_ad.setLayoutParams(lp_ad);
			
        	AdstirView adstirView = new AdstirView((Activity)context, "MEDIA-00000000", 1);
        	adstirView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,	Gravity.CENTER));
        	fl_ad.addView(adstirView);
			
			rl_topView.addView(fl_ad);
			
			// おしゃれメッセージ
			marquee = new MarqueeAnimationView(context);
			RelativeLayout.LayoutParams rlp_marqueeView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, Const.getRatioValue(64));
			// 320 = 149 + 171, so the marquee sits directly under the ad strip.
			rlp_marqueeView.setMargins(0, Const.getRatioValue(320), 0, 0);
			marquee.setLayoutParams(rlp_marqueeView);
			rl_topView.addView(marquee);
			
			// キャラクターイメージ
			ImageView characterImage = new ImageView(context);
			// 寄りアイコン
			RelativeLayout.LayoutParams rl_lp_charaImageView= new RelativeLayout.LayoutParams(Const.getRatioValue(170), Const.getRatioValue(170));
			rl_lp_charaImageView.setMargins(Const.getRatioValue(90), Const.getRatioValue(430), 0, 0);
			characterImage.setLayoutParams(rl_lp_charaImageView);
			// The icon is read from downloaded resources; "%03d" pads the id, so character 7 gives
			// "007/tel_ico_normal.png".
			characterImage.setImageBitmap( Const.getDownloadResource(
					getContext(),
					String.format("%03d/tel_ico_normal.png", characterID)
					));
			rl_topView.addView(characterImage);
			
			// キャラクター名テキスト
			TextView characterNameText = new TextView(context);
			RelativeLayout.LayoutParams rl_lp_charaNameText = new RelativeLayout.LayoutParams(Const.getRatioValue(680), Const.getRatioValue(72));
			rl_lp_charaNameText.setMargins(Const.getRatioValue(350), Const.getRatioValue(440), 0, 0);
			characterNameText.setLayoutParams(rl_lp_charaNameText);
			characterNameText.setTextSize(20);
			characterNameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			characterNameText.setTextColor(Color.BLACK);
			rl_topView.addView(characterNameText);
			
			// 声優名テキスト
			TextView actorNameText = new TextView(context);
			RelativeLayout.LayoutParams rl_lp_actorNameText = new RelativeLayout.LayoutParams(Const.getRatioValue(680), Const.getRatioValue(72));
			rl_lp_actorNameText.setMargins(Const.getRatioValue(350), Const.getRatioValue(530), 0, 0);
			actorNameText.setLayoutParams(rl_lp_actorNameText);
			actorNameText.setTextSize(16);
			actorNameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);	
			actorNameText.setTextColor(Color.BLACK);
			rl_topView.addView(actorNameText);
			
			// プロフィール再生ボタン
			RelativeLayout.LayoutParams rlp_profileButton = new RelativeLayout.LayoutParams(Const.getRatioValue(446), Const.getRatioValue(106));
			rlp_profileButton.setMargins(Const.getRatioValue(318), Const.getRatioValue(658), 0, 0);
			profileButton= new Button(context);
			profileButton.setLayoutParams(rlp_profileButton);
			profileButton.setBackgroundResource(R.drawable.tel_bt_profile_1);
			profileButton.setOnClickListener(this);
			profileButton.setId(2);
			rl_topView.addView(profileButton);
			
			// ダウンロードボタン
			RelativeLayout.LayoutParams rlp_downloadButton = new RelativeLayout.LayoutParams(Const.getRatioValue(718), Const.getRatioValue(106));
			rlp_downloadButton.setMargins(Const.getRatioValue(181), Const.getRatioValue(850), 0, 0);
			downloadButton = new Button(context);
			downloadButton.setLayoutParams(rlp_downloadButton);
			downloadButton.setBackgroundResource(R.drawable.tel_bt_download);
			downloadButton.setOnClickListener(this);
			downloadButton.setId(3);
			rl_topView.addView(downloadButton);
			
			// 着信スイッチ
			fl_arrivalFrame = new FrameLayout(context);
			RelativeLayout.LayoutParams rlp_arrivalFrame = new RelativeLayout.LayoutParams(Const.getRatioValue(464), RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The frame starts at 834, the same top as fl_listView, so the switch sits over the
			// list's 108-unit decorative bar. It is also where the download button appears when
			// nothing is owned.
			rlp_arrivalFrame.setMargins(Const.getRatioValue(298), Const.getRatioValue(834), 0, 0);
			fl_arrivalFrame.setLayoutParams(rlp_arrivalFrame);
			
			{
				TextView arrivalText = new TextView(context);
				arrivalText.setLayoutParams(new FrameLayout.LayoutParams(Const.getRatioValue(120), Const.getRatioValue(60), Gravity.LEFT|Gravity.CENTER_VERTICAL));
				arrivalText.setTextSize(16);
				arrivalText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				arrivalText.setTextColor(Color.BLACK);
				arrivalText.setText("着信");
				fl_arrivalFrame.addView(arrivalText);
			}
			
			{
				arrivalButton = new Button(context);
				arrivalButton.setLayoutParams(new FrameLayout.LayoutParams(Const.getRatioValue(328), Const.getRatioValue(94), Gravity.RIGHT|Gravity.CENTER_VERTICAL));
				arrivalButton.setBackgroundResource(R.drawable.bt_switch_1);
				arrivalButton.setOnClickListener(this);
				arrivalButton.setId(4);
				fl_arrivalFrame.addView(arrivalButton);
			}
			
			rl_topView.addView(fl_arrivalFrame);
			
			// Starts hidden; viewReload at the end of the constructor decides whether it shows.
			fl_arrivalFrame.setVisibility(View.GONE);
			
			// メッセージのリスト
			fl_listView = new FrameLayout(context);
			RelativeLayout.LayoutParams rlp_listView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  Const.getRatioValue(1086));
			rlp_listView.setMargins(0, Const.getRatioValue(834), 0, 0);
			fl_listView.setLayoutParams(rlp_listView);
			
			// 飾りバー
			{
				ImageView barImgView = new ImageView(context);
				barImgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, Const.getRatioValue(108), Gravity.TOP));
				barImgView.setImageResource(R.drawable.tel_mes_bar);
				fl_listView.addView(barImgView);
			}
			
			messageList = new MessageListView(context);
			// 978 + 108 = 1086, the frame height, and bottom gravity puts the list directly
			// beneath the decorative bar.
			messageList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, Const.getRatioValue(978), Gravity.BOTTOM));
			fl_listView.addView(messageList);
			
			rl_topView.addView(fl_listView);
			
			// テキストへ反映
			{
				// Reads the character's basic row, with the voice actor attached through a LEFT
				// JOIN. Columns are read by position: 0 name, 1 actor, 2 profile size, 3 tweet
				// text, 4 present flag, 5 marquee text.
				String sqlstr = "SELECT " +
								"BASIC.character_name AS cname, " +
								"ACTOR.name AS aname, " +
								"BASIC.profile_byte, " +
								"BASIC.twitter_message, " +
								"BASIC.has_present, " +
								"BASIC.marquee " +
								"FROM mimifuku_telephone_basic BASIC " +
								"LEFT JOIN mimifuku_s_voice_actor ACTOR ON (BASIC.actor_id = ACTOR.actor_id) " +
								"WHERE BASIC.character_id = " + String.valueOf(characterID) + " ";
				Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
				// The result of moveToNext is not checked; a basic row for the character is
				// expected to exist.
				cursor.moveToNext();

				characterNameText.setText(cursor.getString(0));
				actorNameText.setText("CV:"+cursor.getString(1));
				
				// Expected byte size of the profile clip, passed to DownloadView when the clip
				// must be fetched.
				fileByte = cursor.getInt(2);
				tweetPreset = cursor.getString(3);
				hasPresent = cursor.getInt(4) > 0;

				if ( hasPresent ) {
					// Without a present the marquee is never started and stays empty.
					marquee.setTextAndStartAnimation(cursor.getString(5));
				}
				
				// The analytics event name is the fixed prefix followed by the character name.
				Const.sendAnalytics( CommunicatingDetailActivity.this, "UI_連絡先_" + cursor.getString(0) );

				cursor.close();
			}
			
			this.addView(rl_topView);
			// end of topView
			
			
			// 通信処理
			twitterView = new TwitterView(context);
			twitterView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			twitterView.setTwitterFinishListener( new TwitterView.OnTwitterFinishListener() {
				
				@Override
				public void onTwitterFinishListener(int flag) {
					// Only flag value 3 leads to the wallpaper offer, and only when hasPresent is
					// true; any other flag is ignored.
					if (flag == 3) {
						if (hasPresent) {
							new AlertDialog.Builder(getContext()).setMessage("投稿が完了しました。\n\n只今、待受画像をプレゼント中！！\n以下ボタンをタップして下さい！")
		                    .setPositiveButton("待受画像を保存", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// Copies the present image into a visible folder and registers
									// it with the media store.
									pictureSave();
								}
		                    }).setNegativeButton("終了する", null).show();
							
						}
					}
				}
			});
			this.addView(twitterView);
			
			// 着信処理
			popupWindow = new CommunicatingSelectMessagePopup(context, characterID);
			this.addView(popupWindow);
			
			// NEWフラグ設定
			KoishiTelMainActivity.db.beginTransaction();
			try {
				KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_character_new_flag (character_id) VALUES (%d)", 
						characterID));
				KoishiTelMainActivity.db.setTransactionSuccessful();
			}finally {
				KoishiTelMainActivity.db.endTransaction();
			}
			
			// レイアウト更新等初期処理
			viewReload();
			
		}// コンストラクタ 終了
		
		/** レイアウト・データのリロード */
		public void viewReload() {
			
			// ロールフラグ設定
			boolean flag;
			{
				// Any keep_pack row for the character counts as owned. Zero rows give the download
				// layout; one or more give the switch and the list.
				String sqlstr = "SELECT COUNT(*) FROM mimifuku_d_telephone_keep_pack WHERE character_id = " + String.valueOf(characterID) + " ";
				Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
				cursor.moveToNext();
				flag = cursor.getInt(0) > 0;
				cursor.close();
			}
			
			if( flag ) {
				// INVISIBLE, not GONE, so the hidden views keep their space and the absolute
				// layout does not shift.
				downloadButton.setVisibility(View.INVISIBLE);
				fl_arrivalFrame.setVisibility(View.VISIBLE);
				
				// 着信設定
				{
					// The owned state expects a character_info row; onDownloadFinish writes one
					// with arrival_flag 1 when the messages are granted.
					String sqlstr = "SELECT arrival_flag FROM mimifuku_d_telephone_character_info WHERE character_id = " + String.valueOf(characterID) + " ";
					Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
					cursor.moveToNext();
					arrivalFlag = cursor.getInt(0) > 0;
					cursor.close();
				}
				
				if ( arrivalFlag ) {
					arrivalButton.setBackgroundResource(R.drawable.bt_switch_1);
				} else {
					arrivalButton.setBackgroundResource(R.drawable.bt_switch_0);
				}
				
				fl_listView.setVisibility(View.VISIBLE);
				
				// Rebuilds the rows so new clears or unlocks appear.
				messageList.listUpdate();
			} else {
				downloadButton.setVisibility(View.VISIBLE);
				fl_arrivalFrame.setVisibility(View.INVISIBLE);
				
				fl_listView.setVisibility(View.INVISIBLE);
			}
			
			invalidate();
		}
		
		@Override
		public void onClick(View v) {
			// Dispatches on the ids assigned in the constructor; an unknown id does nothing.
			switch(v.getId()) {
			case 0:
				// モーダル閉じる
				finish();
				break;
			case 1:
				// Twitterボタン
				twitterView.setText(tweetPreset);
				twitterView.callTwitter(1);
				break;
			case 2:
				// プロフィールボタン（ダウンロード後にSEプレイバック実行
				{
					// A tap while the clip is playing acts as stop and does not restart playback.
					if(mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayerStop();
						break;
					}
					
					// If the clip is already on external storage under ".mimikoi/", it plays at
					// once. Otherwise it is downloaded with tag 0, and onDownloadFinish(0, true)
					// then plays it.
					File dataFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + 
							String.format("%03d/tel_voi_profile.mp3", characterID));
					if(dataFile.exists()) {
						profilePlay();
					} else {
						downloadView = new DownloadView(getContext(), 0);
						
						downloadView.setDownloadFinishListener(this);
						
						ArrayList<String> fileNames = new ArrayList<String>();
						ArrayList<Integer> fileSize = new ArrayList<Integer>();
						
						fileNames.add( String.format("%03d/tel_voi_profile.mp3", characterID) );
						fileSize.add( fileByte );
						
						// The two lists are parallel: the size at index i belongs to the file name
						// at index i.
						@SuppressWarnings("unchecked")
						ArrayList<?>[] fileData = {fileNames, fileSize};
						
						downloadView.getData(fileData);
					}
				}
				break;
				
			case 3:
				// 各メッセージを取得する
				{
					// Tag 1 makes onDownloadFinish grant the packs once every message file has
					// arrived.
					downloadView = new DownloadView(getContext(), 1);
					
					downloadView.setDownloadFinishListener(this);
					// byteフラグ立ち上げ
					downloadView.addByteFlag = true;
					
					ArrayList<String> fileNames = new ArrayList<String>();
					ArrayList<Integer> fileSize = new ArrayList<Integer>();
					
					String sqlstr = "SELECT pack_id, message_id, file_byte " +
									" FROM mimifuku_s_telephone_message " +
									"WHERE character_id = " + String.valueOf(characterID) + " ";
					Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
					while(cursor.moveToNext()) {
						// One entry per message row; character 7, pack 2, message 15 gives
						// "007/tel_voi_002_015.ogg".
						fileNames.add( String.format("%03d/tel_voi_%03d_%03d.ogg", characterID, cursor.getInt(0), cursor.getInt(1)) );
						fileSize.add( cursor.getInt(2) );
					}
					cursor.close();
					
					@SuppressWarnings("unchecked")
					ArrayList<?>[] fileData = {fileNames, fileSize};
					
					downloadView.getData(fileData);
				}
				break;
				
				
			case 4:
				// Only turning calls off can be intercepted. If "kPreferences_ChangeCalling" plus
				// the id (for example "kPreferences_ChangeCalling7") is false or missing, the
				// popup is shown and the flag is left unchanged; turning calls on always toggles
				// directly.
				if ( arrivalFlag ) {
					SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
					if(!sp.getBoolean("kPreferences_ChangeCalling"+String.valueOf(characterID), false)) {
						popupWindow.setVisibility(View.VISIBLE);
						// Alpha animates from 0 to 1 over 300 ms, so the popup fades in.
						AlphaAnimation fadeout = new AlphaAnimation(0, 1);
						fadeout.setDuration(300);
						popupWindow.startAnimation(fadeout);
						break;
					}
				}
				
				// The flag, the switch image and the stored column are updated together so they
				// stay in step.
				arrivalFlag = !arrivalFlag;
				
				if ( arrivalFlag ) {
					arrivalButton.setBackgroundResource(R.drawable.bt_switch_1);
				} else {
					arrivalButton.setBackgroundResource(R.drawable.bt_switch_0);
				}
				
				KoishiTelMainActivity.db.beginTransaction();
				try{
					// Stores 1 for on and 0 for off; viewReload reads it back as value > 0.
					KoishiTelMainActivity.db.execSQL(String.format("UPDATE mimifuku_d_telephone_character_info SET arrival_flag = %d WHERE character_id = %d ",
							arrivalFlag ? 1 : 0, characterID));
					KoishiTelMainActivity.db.setTransactionSuccessful();
				} finally {
					KoishiTelMainActivity.db.endTransaction();
				}
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Natural end of the clip releases the player and resets the button, just like a
			// manual stop.
			mediaPlayerStop();
		}
		
		/**
		 * Stops and releases the player so the next play creates a fresh one. With no player it
		 * only resets the button image.
		 */
		private void mediaPlayerStop() {
			if(mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			profileButton.setBackgroundResource(R.drawable.tel_bt_profile_1);
		}
		
		private void profilePlay() {
			try{
				// A player is reused only while the field is non-null. After an IOException the
				// player is released, so the next tap tries again, and the button image stays
				// unchanged.
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setDataSource(
							Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + 
							String.format("%03d/tel_voi_profile.mp3", characterID));
					mediaPlayer.prepare();
				}
				mediaPlayer.start();
				profileButton.setBackgroundResource(R.drawable.tel_bt_profile_0);
			} catch (IOException e) {
				e.printStackTrace();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		
		@Override
		public void onDownloadFinish(int tagID, boolean succeed) {
			// On failure a dialog is shown whatever the tag, and OK reloads the layout so it
			// reflects what was actually stored.
			if(!succeed) {
				new AlertDialog.Builder(getContext()).setTitle("通信エラー")
				.setMessage("通信エラーが発生しました。\n通信環境の良い場所にて、再度お試しください。")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// ダウンロード後処理
                    	viewReload();
                    }
                }).show();
				
				
			} else {
				switch (tagID) {
				case 0:
					// プロファイル
					profilePlay();
					break;
				case 1:
					// ダウンロード完了
					{
						// Grants every pack, writes the info row and resets update_flag in one
						// transaction. If any statement throws, endTransaction runs without the
						// success mark and all of it rolls back.
						KoishiTelMainActivity.db.beginTransaction();
						try {
							// ロールパックの付与
							{
								String sqlstr = "SELECT pack_id FROM mimifuku_s_telephone_pack " +
										"WHERE character_id = " + String.valueOf(characterID) + " ";
								Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
								while(cursor.moveToNext() ) {
									// One keep_pack row per pack of the character; REPLACE keeps a
									// repeat download from failing on rows that already exist.
									KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_keep_pack ( character_id, pack_id ) VALUES ( %d, %d )", characterID, cursor.getInt(0)));
								}
								cursor.close();
							}
							// Marks the character bought with calls on, last_pack_id 0 and
							// clear_flag 0, so viewReload then shows the switch in the on state.
							KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO " +
									"mimifuku_d_telephone_character_info" +
									"(character_id, bought_flag, arrival_flag, last_pack_id, clear_flag) VALUES " +
									"( %d, 1, 1, 0, 0 )", characterID));
							KoishiTelMainActivity.db.execSQL("UPDATE mimifuku_s_telephone_message" +
									" SET update_flag = 0" +
									" WHERE character_id = " + String.valueOf(characterID));
							
							KoishiTelMainActivity.db.setTransactionSuccessful();
						}finally {
							KoishiTelMainActivity.db.endTransaction();
						}
						
						// Log送信
						final SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
						
						// Network access runs on a background thread, because Android forbids it
						// on the main thread. Errors are only printed and never undo the packs
						// granted above.
						new Thread(new Runnable() {
							@Override
							public void run() {
								HttpURLConnection http = null;
								BufferedReader br = null;
								try {
									URL url = new URL( Const.kServerURL + "/example/server/registAndroidDownload.cgi?uuid="+ sp.getString("UUID", "") +"&character_id=" + String.valueOf(characterID));
									Const.LOG( "URL:" + url.toString() );

									http = (HttpURLConnection) url.openConnection();
									http.setRequestMethod("GET"); 
									// Connect and read are each limited to 10000 ms.
									http.setConnectTimeout(10000); // 10秒
									http.setReadTimeout(10000); // 10秒
									http.connect(); 

									br = new BufferedReader(new InputStreamReader(http.
											getInputStream(), "SJIS"));

									http.disconnect();

								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
						
						// 再読み込み
						viewReload();
					}
					
					break;

				default:
					break;
				}
			}
		}
		
		/**
		 * Copies the downloaded present image to ".mimikoi/ミミ恋/" under the character's name, then
		 * inserts a media store entry pointing at that path so gallery apps can list it.
		 */
		@SuppressWarnings({ "resource" })
		private void pictureSave() {
    		// コピー元
    		File srcFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + 
    				String.format("%03d/tel_present.jpg", characterID));
    		
    		// コピー先
    		File dstFile;
    		String saveFileName = String.format("%03d.jpg", characterID);
    		
    		// 保存ファイルディレクトリの名前を取得
    		String characterName = "";
    		{
    			String sqlstr = "SELECT character_name FROM mimifuku_telephone_basic WHERE character_id = " + String.valueOf(characterID) + " ";
    			Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
    			cursor.moveToNext();
    			// The file is named after the character, for example a character name followed by
    			// ".jpg".
    			characterName =  cursor.getString(0) + ".jpg";
    			cursor.close();
    		}
    		
    		dstFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + "ミミ恋/" + characterName);
    	    // Creates the folder on first save; an existing folder is left as it is.
    	    dstFile.getParentFile().mkdirs();
    	    
    	    // 保存ファイル作成
    	    FileChannel iChannel;
    	    FileChannel oChannel;
			try {
				iChannel = new FileInputStream(srcFile).getChannel();
				// Passing false overwrites an earlier copy instead of appending to it.
				oChannel = new FileOutputStream(dstFile, false).getChannel();
				// Copies the whole source, from offset 0 through its full size, in one channel
				// transfer.
				iChannel.transferTo(0, iChannel.size(), oChannel);
				
				iChannel.close();
				oChannel.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A failed copy returns before the media store insert, so no gallery entry points
				// at a missing file.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

    	    // ギャラリー内に保存
	        ContentValues values = new ContentValues();
	        ContentResolver contentResolver = getContentResolver();
	        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        values.put(MediaStore.Images.Media.DATA, dstFile.getPath());
	        values.put(MediaStore.Images.Media.TITLE, dstFile.getName());
	        values.put(MediaStore.Images.Media.DISPLAY_NAME, dstFile.getName());
	        // Registers the copied file under its path, title and display name as a JPEG in
	        // external images.
	        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		
	}
	
	/* ブロードキャストレシーバ
	 * Homeボタンが押されたときのリスナー
	 */
	public class HomeButtonReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only acts when a download has been started; the reference is kept after it finishes.
			if(downloadView != null) {
				downloadView.downloadCanceled();
			}
		}
	}
	
	/**
	 * List of the character's kept packs. listUpdate rebuilds the rows and a new adapter from the
	 * database and preferences.
	 */
	public class MessageListView extends ListView {
		
		List<MessageData> list = new ArrayList<MessageData>();
		
		public MessageListView(Context context) {
			super(context);
			
			// キャッシュを受け付けない
			this.setScrollingCacheEnabled(false);
			
			// セパレーター
			this.setDividerHeight(1);
			this.setBackgroundColor(Color.WHITE);
			
			// Fills the list on construction; viewReload calls listUpdate again each time the
			// owned layout is shown.
			listUpdate();
		}
		
		/**　リストアイテム更新 */
		public void listUpdate() {
			// データをクリアする
			list.removeAll(list);
			
			// カウント周り
			int clearCount = getNumOfClearPack();
			int loginCount = getNumOfTotalLogin();
			
			// データ取得
			String sqlstr = 	"SELECT DISTINCT " +
								"KEEP.pack_id AS pid" +
								", PACk.pack_name AS pname" +
								", CLEAR.correct_flag AS cflag" +
								", PACK.condition_id AS pcid" +
								", PACK.condition_param AS pcparam " +
								"FROM mimifuku_d_telephone_keep_pack KEEP " +
								"LEFT JOIN mimifuku_s_telephone_pack PACK ON ( KEEP.character_id = PACK.character_id AND KEEP.pack_id = PACK.pack_id ) " +
								"LEFT JOIN mimifuku_d_telephone_clear_pack CLEAR ON ( KEEP.character_id = CLEAR.character_id AND KEEP.pack_id = CLEAR.pack_id ) " +
								"WHERE KEEP.character_id = " + String.valueOf(characterID) + " AND PACK.list_flag = 1 ORDER BY KEEP.pack_id ";
			Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
			while(cursor.moveToNext()) {
				boolean releaseFlag;
				int conditionId = cursor.getInt(3);
				int conditionParam = 0;
				// A NULL condition_param is treated as 0.
				if ( cursor.getString(4) != null ) {
					conditionParam = cursor.getInt(4);
				} 
				
				// A pack is released when nothing remains: condition 1 with param 5 and 3 clears
				// leaves 2, so it stays locked; with 5 or more clears it is released.
				if ( getRemainCount(conditionId, conditionParam, clearCount, loginCount) == 0 ) {
					releaseFlag = true;
				} else {
					releaseFlag = false;
				}
				
				// A NULL correct_flag, meaning no clear record, becomes 100. That fails the
				// clearFlag == 1 test in the cell, so the row shows as not cleared.
				list.add(new MessageData( cursor.getInt(0), cursor.getString(1), cursor.getString(2) == null ? 100 :  cursor.getInt(2),  releaseFlag, conditionId, conditionParam ));
			}
			cursor.close();
			
			ListAdapter adapter = new ListAdapter(getContext(), list);
			setAdapter(adapter);
		}
		
		private int getNumOfClearPack() {
			int result = 0;
			// Counts the character's clear records with correct_flag > 0; if no row comes back the
			// count stays 0.
			String sqlstr = "SELECT COUNT(pack_id)FROM mimifuku_d_telephone_clear_pack KEEP WHERE character_id = " + String.valueOf(characterID) + " AND correct_flag > 0 ";
			Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
			if ( cursor.moveToNext() ) {
				result = cursor.getInt(0);
			}
			cursor.close();
			return result;
		}
		
		private int getNumOfTotalLogin() {
			// TotalLoginCount from the "pref" preferences, or 0 when absent.
			return getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("TotalLoginCount", 0);
		}
		
		/**
		 * Condition 1 compares against clears and 8 against total logins, never going below 0. For
		 * example, condition 8 with param 10 and 4 logins gives 6. Ids 6, 7 and any other id give
		 * 0, which means released.
		 */
		private int getRemainCount(int pCondId, int pCondParam, int clearCount, int loginCount) {
			int result = 0;
			if (pCondId == 1) {
				result = Math.max(pCondParam - clearCount, 0);
			} else if ( pCondId == 6) {
				result = 0;
			} else if ( pCondId == 7) {
				result = 0;
			} else if ( pCondId == 8) {
				result = Math.max(pCondParam - loginCount, 0);
			}
			return result;
		}

		
		/**
		 * Values for one row: pack id, pack name, clear flag from correct_flag, the computed
		 * unlock result, and the condition id and parameter used for the hint text.
		 */
		public class MessageData {
			public int packID;
			public String messageName;
			public int clearFlag;
			public boolean releaseFlag;
			public int clearConditionId;
			public int clearConditionParam;
			
			public MessageData(int packID, String messageName, int clearFlag, boolean releaseFlag, int clearConditionId, int clearConditionParam) {
				super();
				this.packID = packID;
				this.messageName = messageName;
				this.clearFlag = clearFlag;
				this.releaseFlag = releaseFlag;
				this.clearConditionId = clearConditionId;
				this.clearConditionParam = clearConditionParam;
			}
		}
		
		/**
		 * Inflates message_list_layout rows and reuses them through a ViewHolder stored in the
		 * view tag.
		 */
		private class ListAdapter extends ArrayAdapter<MessageListView.MessageData> {
	        static final int LAYOUT = R.layout.message_list_layout;

	        private LayoutInflater mInflater;

	        public ListAdapter(Context context, List<MessageListView.MessageData> objects) {
	            super(context, 0, objects);
	            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            MessageListView.MessageData data = getItem(position);
	            ViewHolder holder;
	            // Reuses a recycled row only if it carries a holder tag; otherwise a new row is
	            // inflated.
	            if ((convertView != null) && (convertView.getTag() != null)) {
	                holder = (ViewHolder) convertView.getTag();
	            } else {
	            	// The layout must contain a MessageListTableCell with id message_cell, or the
	            	// holder's cell is null.
	            	convertView = mInflater.inflate(LAYOUT, null);
	                holder = new ViewHolder();
	                holder.mListCell = (MessageListTableCell) convertView.findViewById(R.id.message_cell);
	                convertView.setTag(holder);
	            }
	            
	            // Bound on every call, because a recycled cell still shows the previous row's
	            // data.
	            holder.mListCell.setCellData(data, parent);
	            return convertView;
	        }
	    }

	    public class ViewHolder {
	        MessageListTableCell mListCell;
	    }
	}
	
	/**
	 * Static and built with (Context, AttributeSet) so it can be inflated from XML. It reads the
	 * outer static characterID when opening a call.
	 */
	public static class MessageListTableCell extends LinearLayout implements View.OnClickListener {
		
		TextView messageNameText;
		ImageView clearImage;
		Button callMessageButton;
		
		/**
		 * Set by setCellData and read by onClick, so the speaker opens the pack currently bound to
		 * the row.
		 */
		int packID = 0;
		
		public MessageListTableCell(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			RelativeLayout rl_list_main = new RelativeLayout(context);
			rl_list_main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, Const.getRatioValue(136)));
			
			// クリアイメージ
			RelativeLayout.LayoutParams rlp_clearImageView = new RelativeLayout.LayoutParams(Const.getRatioValue(110), Const.getRatioValue(110));
			rlp_clearImageView.setMargins(Const.getRatioValue(20), Const.getRatioValue(12), 0, 0);
			clearImage= new ImageView(context);
			clearImage.setLayoutParams(rlp_clearImageView);
			clearImage.setImageResource( R.drawable.tel_chr_crown );
			rl_list_main.addView(clearImage);
			
			// メッセージ名テキスト
			messageNameText = new TextView(context);
			RelativeLayout.LayoutParams rlp_messageNameText = new RelativeLayout.LayoutParams(Const.getRatioValue(780), Const.getRatioValue(68));
			rlp_messageNameText.setMargins(Const.getRatioValue(150), Const.getRatioValue(33), 0, 0);
			messageNameText.setLayoutParams(rlp_messageNameText);
			messageNameText.setTextSize(18);
			messageNameText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);	
			messageNameText.setTextColor(Color.BLACK);
			rl_list_main.addView(messageNameText);
			
			// 再生ボタン
			callMessageButton = new Button(context);
			RelativeLayout.LayoutParams rlp_callMessageButton = new RelativeLayout.LayoutParams(Const.getRatioValue(110), Const.getRatioValue(110));
			rlp_callMessageButton.setMargins(Const.getRatioValue(950), Const.getRatioValue(12), 0, 0);
			callMessageButton.setLayoutParams(rlp_callMessageButton);
			callMessageButton.setBackgroundResource(R.drawable.tel_chr_speaker);
			callMessageButton.setOnClickListener(this);
			rl_list_main.addView(callMessageButton);
			
			this.addView(rl_list_main);
		}
		
		/**
		 * Cleared packs (clearFlag 1) show name, crown and speaker. All others hide the crown and
		 * speaker, so only cleared packs can be opened from the list.
		 */
		public void setCellData(MessageListView.MessageData data, ViewGroup parent) {
			
			packID = data.packID;
			
			// クリア状態により更新
			if (data.clearFlag == 1) {
				
				// Size and color are reset because a recycled cell may still carry the blue
				// 16-size locked style.
				messageNameText.setTextSize(18);
				messageNameText.setTextColor(Color.BLACK);
				messageNameText.setText(data.messageName);
				clearImage.setVisibility(View.VISIBLE);
				callMessageButton.setVisibility(View.VISIBLE);
			} else {
				// クリアしていなければ違う内容を表示
				setNotClearMessageText( messageNameText, data );
				clearImage.setVisibility(View.INVISIBLE);
				callMessageButton.setVisibility(View.INVISIBLE);
			}
		}
		
		private void setNotClearMessageText(TextView textView, MessageListView.MessageData data) {
			
			// A released but uncleared pack shows its name in black. A locked pack shows blue hint
			// text chosen by condition id, and an unknown id shows empty text.
			if ( data.releaseFlag ) {
				textView.setTextColor(Color.BLACK);
				textView.setText(data.messageName);
				textView.setTextSize(18);
			} else {
				textView.setTextColor(Color.BLUE);
				textView.setTextSize(16);
				
				if (data.clearConditionId == 1) {
					// クリアカウント条件
					textView.setText(String.format("メッセージ%d個クリアで解放！", data.clearConditionParam));
				} else if ( data.clearConditionId == 6 ) {
					textView.setText(data.messageName);
				} else if ( data.clearConditionId == 7 ) {
					textView.setText(data.messageName);
				} else if ( data.clearConditionId == 8) {
					// ログイン条件
					textView.setText(String.format("累計ログイン%d日で解放！", data.clearConditionParam));
				} else {
					textView.setText("");
				}
			}
		}

		@Override
		public void onClick(View view) {
			// 着信画面へ
			Intent intent = new Intent(getContext(), CallingActivity.class);
			// Passes the current static character id, the bound pack id and productionFlag 0 to
			// the call screen.
			intent.putExtra("characterID", characterID);
			intent.putExtra("packID", packID);
			intent.putExtra("productionFlag", 0);
			getContext().startActivity(intent);
		}
		
	}
}
