/*
 * Shows a simulated incoming call from a character, then plays that character's scripted voice
 * lines and asks yes/no questions that the user answers by moving the phone. onCreate reads the
 * character, pack and mode from the intent, looks up the pack's condition_id and installs
 * CallingView as both the content and the accelerometer listener. CallingView is a state machine
 * driven by button clicks, timers and MediaPlayer completions: ring, talk, question, then a
 * closing jingle, after which the activity finishes. Results go to the SQLite tables through
 * KoishiTelMainActivity.db and to the "pref" shared preferences. Leaving the screen ends the call,
 * and onDestroy deletes the temporary tel.ogg file.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ad_stir.AdstirView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CallingActivity extends Activity {

	/**
	 * Identifies the character; it is used in every query and in the per-character resource folder
	 * names.
	 */
	private Integer characterID = 0;
	/**
	 * Can be replaced while ringing by the answering-machine pack from answerTelephoneCheck, so
	 * later lines play from that pack.
	 */
	private Integer packID = 0;
	private Integer productionFlag = 1;		//1:通常コール、それ以外:再生モード
	/**
	 * condition_id of the starting pack; values 1, 6 and 7 change what answering, clearing and
	 * failing record.
	 */
	private Integer conditionID = 0;
	/**
	 * Lets the body of finish run once, since finish is reached from onPause, buttons, timers and
	 * audio completion.
	 */
	boolean finished = false;
	/**
	 * Set when a wrong-answer result has been stored, so finish keeps the saved failure instead of
	 * clearing it.
	 */
	boolean failed = false;
	
	CallingView mainView;
	SensorManager sensorManager;
	Sensor accelerometer;
	
	/**
	 * Values of CallingView.stateFlag: ringing, a line playing, waiting for an answer, closing
	 * jingle, and an answering-machine pack playing.
	 */
	static public int kState_Call = 0;
	static public int kState_Talk = 1;
	static public int kState_Question = 2;
	static public int kState_TalkFinish = 3;
	static public int kState_AnswerPhone = 4;
	static public int kState_Mistake = 5;
	
	/**
	 * Answer codes for questionAnswer; they are checked against correctFlag values 1, 2 and 3, and
	 * a correctFlag of 0 accepts any answer.
	 */
	static  public int kQuestion_YES = 0;
	static  public int kQuestion_NO = 1;
	static  public int kQuestion_SILENCE = 2;
	
	/**
	 * Percent chance that a decline or hang-up press is ignored; nextInt(100) < 50 ignores about
	 * half of first presses.
	 */
	static final int kTelCallVCCallFinishButtonInvaidProbability = 50;	//ボタン押下を無効にする確率(%)
	static final int kNumOfRingtoneForAnswerPhone = 5;
	
	/**
	 * Static, so it is shared by every instance; after one ignored press it is true and the next
	 * press takes effect, and onStart resets it.
	 */
	static boolean finishFlag = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Const.setFullscreen(this);
        //スクリーンをオフにしない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The extras must hold characterID, packID and productionFlag as Integer values; the casts
        // fail on other types.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        characterID = (Integer)bundle.get("characterID");
        packID = (Integer)bundle.get("packID");
        productionFlag = (Integer)bundle.get("productionFlag");
        
        // Without a database no view is built, so mainView stays null, and both onDestroy and
        // finish check for that.
        if (KoishiTelMainActivity.db == null) {
        	finish();
        }
        else {
            // Reads condition_id from the first row for this character and pack; moveToNext's
            // result is not checked before getInt.
            Cursor cursor = KoishiTelMainActivity.db.rawQuery(String.format("SELECT condition_id FROM mimifuku_s_telephone_pack WHERE character_id = %d AND pack_id = %d ",characterID,packID),null);
        	cursor.moveToNext();
        	conditionID = cursor.getInt(0);
        	cursor.close();
        	
            mainView = new CallingView(this);
            setContentView(mainView);

            // The view receives readings at the fastest rate; setAcceleration's filter moves 1%
            // per sample, so the sample rate sets how quickly it settles.
            sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(mainView, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
	
	/**
	 * Stops every timer and player, removes the listener, and deletes the decoded tel.ogg that
	 * fileRemake writes.
	 */
	@Override
	protected void onDestroy()
	{
		if (mainView != null) {
			mainView.allTimerStop();
			sensorManager.unregisterListener(mainView);
			
			File file = new File(Environment.getExternalStorageDirectory().getPath()+"/.mimikoi/" + "tel.ogg");
			file.delete();
		}
		super.onDestroy();
	}
	
	/**
	 * Resets the ignore-once chance each time the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		CallingActivity.finishFlag = false;
	}

	/**
	 * Any pause, such as the screen going off or another app coming forward, ends the call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}
	
	/**
	 * In normal call mode the stored retry state is cleared unless this call saved a failure; the
	 * stop, finish and fade run once because finished guards them.
	 */
	@Override
	public void finish(){
		//新規展開の場合は失敗した情報を白紙に戻す
		if(productionFlag==1 && !failed){
			SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("FailedCharacerID", 0);
			editor.putInt("FailedPackID", 0);
			editor.putBoolean("ContinueFlag", false);
			editor.commit();
		}
		if (!finished) {
			if(mainView!=null && mainView.mediaPlayer!=null){
				mainView.mediaPlayer.stop();
			}
			super.finish();
			overridePendingTransition(R.anim.activity_direct_action, R.anim.activity_direct_action);
			finished = true;
		}
	}

	/**
	 * Builds the call screen and handles clicks, audio completion and accelerometer events;
	 * stateFlag decides what each event does.
	 */
	public class CallingView extends FrameLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, SensorEventListener {
		
		Button callDenialButton;
		Button callResponseButton;
		Button callFinishButton;
		TextView charaNameText;
		TextView callingTime;
		int stateFlag;
		
		/**
		 * callTimer handles an unanswered call after 10 s, timeTimer ticks the elapsed-time
		 * display, and second counts talk seconds.
		 */
		Timer callTimer = null;
		Timer timeTimer = null;
		Handler mHandler = new Handler();
		/**
		 * Seconds since talk began, capped at 6000; it is also the test for the under-6-second
		 * refund.
		 */
		int second = 0;
		
		/**
		 * Fires a silence answer 10 s after a question starts, unless an earlier answer cancels
		 * it.
		 */
		Timer silentTimer = null;
		/**
		 * Starts true for each talk and turns false on any answer that doesn't match correctFlag,
		 * on an answering-machine pack, or when the pack isn't listed.
		 */
		boolean clearFlag = true;
		/**
		 * The line now playing; 0 while waiting on a question.
		 */
		int messageID;
		/**
		 * Target lines for the current question, loaded from the message row when its line ends.
		 */
		int yesMessageID;
		int noMessageID;
		int silenceMessageID;
		/**
		 * Expected answer: 0 any, 1 yes, 2 no, 3 silence.
		 */
		int correctFlag;
		
		/**
		 * Points taken when the call was answered, kept so a short hang-up refunds exactly that
		 * split.
		 */
		int useFreePoint = 0;
		int useMimikoiPoint = 0;
		
		private Vibrator vibration;
		
		/**
		 * Low-pass estimate of the acceleration vector; it starts at zero.
		 */
		private float[] acceleration= new float[3];
		/**
		 * Public so the activity's finish can stop it.
		 */
		public MediaPlayer mediaPlayer = null;
		
		private long ringtoneStartTime = 0;
		private int ringtoneCount = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		/**
		 * Each axis is truncated toward zero to one decimal before filtering: 9.87 becomes 9.8,
		 * and -0.25 becomes -0.2.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			for( int i=0; i< 3; i++ ) {
				int w = (int)( event.values[i] * 10 );
				event.values[i] = (float)w / 10;
			}
			
			if( event.sensor == accelerometer ) {
				setAcceleration(event.values);
			}
		}
		
		/**
		 * Sizes the screen to the terminal size and scales design pixel values with
		 * Const.getRatioValue; in normal mode it starts ringing, otherwise it starts talking.
		 */
		public CallingView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			
			FrameLayout rl_topView = new FrameLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg1);
			FrameLayout.LayoutParams lp_topView = new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth,KoishiTelMainActivity.terminalHeight,Gravity.CENTER);
			rl_topView.setLayoutParams(lp_topView);
			
			RelativeLayout rl_topBar = new RelativeLayout(context);
			rl_topBar.setBackgroundResource(R.drawable.tel_frame_up);
			FrameLayout.LayoutParams lp_topBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Const.getRatioValue(233.0),Gravity.TOP);
			rl_topBar.setLayoutParams(lp_topBar);
			
			ImageView iconImgView = new ImageView(context);
			RelativeLayout.LayoutParams rlp_iconImgView = new RelativeLayout.LayoutParams(Const.getRatioValue(172.0),Const.getRatioValue(172.0));
			rlp_iconImgView.setMargins(Const.getRatioValue(32.0),Const.getRatioValue(28.0),0,0);
			iconImgView.setLayoutParams(rlp_iconImgView);
			// The icon comes from the character's folder; characterID 7 gives
			// "007/tel_ico_normal.png".
			iconImgView.setImageBitmap(Const.getDownloadResource(getContext(), String.format("%03d/tel_ico_normal.png",characterID)));
			rl_topBar.addView(iconImgView);
			
			charaNameText = new TextView(context);
			RelativeLayout.LayoutParams rlp_charaNameText = new RelativeLayout.LayoutParams(Const.getRatioValue(810.0),RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp_charaNameText.setMargins(Const.getRatioValue(252.0),Const.getRatioValue(18.0),0,0);
			charaNameText.setLayoutParams(rlp_charaNameText);
			charaNameText.setTextSize(24.0f);
			charaNameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			charaNameText.setTextColor(Color.WHITE);
			rl_topBar.addView(charaNameText);

		    // If several rows match, the last name read is kept.
		    Cursor cursor = KoishiTelMainActivity.db.rawQuery("SELECT character_name FROM mimifuku_telephone_basic WHERE character_id = " + String.valueOf(characterID),null);
	        while(cursor.moveToNext()) {
	            charaNameText.setText(cursor.getString(0));
	        }
	        cursor.close();

			callingTime = new TextView(context);
			RelativeLayout.LayoutParams rlp_callingTime = new RelativeLayout.LayoutParams(Const.getRatioValue(238.0),RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp_callingTime.setMargins(Const.getRatioValue(824.0),Const.getRatioValue(130.0),0,0);
			callingTime.setLayoutParams(rlp_callingTime);
			callingTime.setTextSize(18.0f);
			callingTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			callingTime.setText("00:00");
			callingTime.setTextColor(Color.WHITE);
			// Hidden until talkStart shows it.
			callingTime.setVisibility(INVISIBLE);
			rl_topBar.addView(callingTime);
			
			rl_topView.addView(rl_topBar);

	        // FrameLayout追加
			FrameLayout fl_ad = new FrameLayout(context);
			// The 150 bottom margin matches the bottom bar's height, so the ad sits just above the
			// buttons.
			FrameLayout.LayoutParams lp_ad = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
			lp_ad.setMargins(0, 0, 0, Const.getRatioValue(150.0));
			fl_ad.setLayoutParams(lp_ad);
			AdstirView adstirView = new AdstirView((Activity) context, "YOUR_ADSTIR_MEDIA_ID", 1);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			adstirView.setLayoutParams(lp);
			fl_ad.addView(adstirView);
			rl_topView.addView(fl_ad);

			RelativeLayout rl_bottomBar = new RelativeLayout(context);
			rl_bottomBar.setBackgroundResource(R.drawable.tel_frame_btm);
			FrameLayout.LayoutParams lp_bottomBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Const.getRatioValue(150.0),Gravity.BOTTOM);
			rl_bottomBar.setLayoutParams(lp_bottomBar);

			RelativeLayout.LayoutParams rlp_closeButton = new RelativeLayout.LayoutParams(Const.getRatioValue(466.0),Const.getRatioValue(120.0));
			rlp_closeButton.setMargins(Const.getRatioValue(54.0),Const.getRatioValue(16.0),0,0);
			// The ids 0, 1 and 2 set here are the cases onClick switches on; the full-width finish
			// button shares the row of the other two and stays hidden until talk.
			callDenialButton = new Button(context);
			callDenialButton.setLayoutParams(rlp_closeButton);
			callDenialButton.setBackgroundResource(R.drawable.tel_bt_ref);
			callDenialButton.setOnClickListener(this);
			callDenialButton.setId(0);
			rl_bottomBar.addView(callDenialButton);

			RelativeLayout.LayoutParams rlp_resButton = new RelativeLayout.LayoutParams(Const.getRatioValue(466.0),Const.getRatioValue(120.0));
			rlp_resButton.setMargins(Const.getRatioValue(560.0),Const.getRatioValue(16.0),0,0);
			callResponseButton = new Button(context);
			callResponseButton.setLayoutParams(rlp_resButton);
			callResponseButton.setBackgroundResource(R.drawable.tel_bt_res);
			callResponseButton.setOnClickListener(this);
			callResponseButton.setId(1);
			rl_bottomBar.addView(callResponseButton);
			
			RelativeLayout.LayoutParams rlp_finishButton = new RelativeLayout.LayoutParams(Const.getRatioValue(972.0),Const.getRatioValue(120.0));
			rlp_finishButton.setMargins(Const.getRatioValue(54.0),Const.getRatioValue(16.0),0,0);
			callFinishButton = new Button(context);
			callFinishButton.setLayoutParams(rlp_finishButton);
			callFinishButton.setBackgroundResource(R.drawable.tel_bt_end);
			callFinishButton.setOnClickListener(this);
			callFinishButton.setId(2);
			callFinishButton.setVisibility(INVISIBLE);
			rl_bottomBar.addView(callFinishButton);

			rl_topView.addView(rl_bottomBar);

			addView(rl_topView);

			vibration = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			
			// Normal call mode: ring, vibrate and wait 10 s for an answer.
			if(productionFlag == 1 ){
				callTimer = new Timer(true);
				callTimer.schedule(new TimerTask(){
					@Override
					public void run() {
						// Runs on the Timer's thread and counts the missed call as status 1, the
						// same as a decline.
						setCharacterStatus(1);
						// The denial count just raised can select an answering-machine pack; 0
						// means none, so the call ends.
						packID = answerTelephoneCheck();
						if (packID == 0) {
							finish();
						} else {
							// Hands off to answerhandler, which was made on the UI thread, so
							// talkStart touches views from that thread.
							answerhandler.sendMessage(new Message());
						}
					}
				}, 10000);

				// Pattern of 1000 ms off and 1000 ms on; a repeat index of 0 loops it until
				// vibration.cancel in allTimerStop.
				long[] vibePattern = new long[2];
			 	vibePattern[0] = 1000;
			 	vibePattern[1] = 1000;
			 	vibration.vibrate(vibePattern, 0);
			 	
			 	// 着信音再生
			 	//再生
				mediaPlayer = MediaPlayer.create(context, Const.getResourceID("raw", "phone_calling"));
			 	mediaPlayer.setLooping(true);
			 	mediaPlayer.start();
			 	
			 	ringtoneStartTime = System.currentTimeMillis();
			 	stateFlag = kState_Call;
			}
			else {
				// Playback mode skips ringing, points and history and starts talking at once.
				talkStart(kState_Talk);
			}
		}

		/**
		 * Called by talkStart as well as onDestroy, so answering also stops the ringtone and
		 * vibration; timers are nulled so they can be recreated.
		 */
		public void allTimerStop() {
			vibration.cancel();
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.setOnSeekCompleteListener(null);
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// Drops pending posts on mHandler only, such as the delayed first line and time
			// updates; answerhandler and silenthandler are separate.
			mHandler.removeCallbacksAndMessages(null);
			if (callTimer != null) {
				callTimer.cancel();
				callTimer = null;
			}
			if (timeTimer != null) {
				timeTimer.cancel();
				timeTimer = null;
			}
			if (silentTimer != null) {
				silentTimer.cancel();
				silentTimer = null;
			}
		}

		private final Handler answerhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				talkStart(kState_AnswerPhone);
			}
		};
		
		/**
		 * Picks the condition_id 2 pack with the highest condition_param not above the status 1
		 * count; with a count of 3 and params 1, 3 and 5, it picks 3. It returns 0 for conditionID
		 * 6 or when no pack fits.
		 */
		private int answerTelephoneCheck() {
			int packID = 0;
			if (conditionID != 6) {
			    String sql = "SELECT status_param FROM mimifuku_d_telephone_character_status WHERE character_id = " + String.valueOf(characterID) + " AND status_id = 1 ";
			    Cursor cursor = KoishiTelMainActivity.db.rawQuery(sql, null);
				
			    int denialCount = 0;
		        while(cursor.moveToNext()) {
		        	denialCount = cursor.getInt(0);
		        }
		        cursor.close();

			    sql = "SELECT pack_id FROM mimifuku_s_telephone_pack WHERE character_id = " + String.valueOf(characterID) + " AND condition_id = 2 AND condition_param <= " + denialCount + " ORDER BY condition_param DESC LIMIT 1 ";
		        cursor = KoishiTelMainActivity.db.rawQuery(sql, null);
		        while(cursor.moveToNext()) {
		        	packID = cursor.getInt(0);
		        }
		        cursor.close();
			}
	        return packID;
		}
		

		
		private void talkStart(int state) {
			stateFlag = state;
			allTimerStop();
			
			callDenialButton.setVisibility(INVISIBLE);
			callResponseButton.setVisibility(INVISIBLE);
			callFinishButton.setVisibility(VISIBLE);
			callingTime.setVisibility(VISIBLE);
			timeTimer = new Timer(true);
			timeTimer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					// At 6000 the count stops, so the display stops at "100:00"; 75 seconds shows
					// as "01:15".
					if (second < 6000) {
						second ++;
					}
					// The tick runs on the Timer thread, so the text is updated through mHandler.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callingTime.setText(String.format("%02d:%02d", second/60, second%60));
						}
					});
				}
			}, 1000, 1000);
			
			clearFlag = true;
			messageID = 1;			// 会話データの１を再生

			// An answered or replayed call waits 1 s before the first line; an answering-machine
			// pack plays at once.
			if (stateFlag == kState_Talk) {
				// 一度目のセリフの時の動作
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						playMessage();
					}
				}, 1000);
			}
			else {
				playMessage();
			}
		}
		
		/**
		 * silentTimer's task posts here, so questionAnswer runs on the thread that created this
		 * handler.
		 */
		private final Handler silenthandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			questionAnswer(kQuestion_SILENCE);
			}
		};
		
		/**
		 * Sensor events call this all the time, so the Question check keeps gestures from doing
		 * anything outside a question.
		 */
		private void questionAnswer(int answer) {
			if (stateFlag == kState_Question) {
			if (silentTimer != null) {
				silentTimer.cancel();
				silentTimer = null;
			}
			
			// A mismatch only marks the call as failed, and the chosen branch still plays; for
			// example, correctFlag 2 with a yes plays the yes line but loses the clear.
			if (answer == kQuestion_YES) {
				messageID = yesMessageID;
				if (correctFlag != 0 && correctFlag != 1) {
					clearFlag = false;
				}
			}
			else if (answer == kQuestion_NO) {
				messageID = noMessageID;
				if (correctFlag != 0 && correctFlag != 2) {
					clearFlag = false;
				}
			}
			else if (answer == kQuestion_SILENCE) {
				// With no silence line the timer is already cancelled, so no second silence fires
				// and the question waits for a gesture.
				if (silenceMessageID > 0) {
					messageID = silenceMessageID;
					if (correctFlag != 0 && correctFlag != 3) {
						clearFlag = false;
					}
				}
				else {
					// サイレントメッセージID未設定の場合、振動と音を鳴らすだけ
					vibration.vibrate(100);
					playQuestionChime();
					return;
				}
			}
			// A branch id of 0 plays nothing and leaves the state at Question.
			if (messageID > 0)
			{
				stateFlag = kState_Talk;
				playMessage();
			}
			}
		}
		
		/**
		 * Keeps a per-character counter for each status id; this file uses 1 for a declined or
		 * unanswered call and 2 for a hang-up during talk.
		 */
		private void setCharacterStatus(int iStatusID) {
			String sql = "SELECT COUNT(*) AS cnt FROM mimifuku_d_telephone_character_status WHERE character_id = " + String.valueOf(characterID) + " AND status_id = "+iStatusID+" ";
			Cursor cursor = KoishiTelMainActivity.db.rawQuery(sql,null);
			cursor.moveToNext();
	        int cnt = cursor.getInt(0);
	        cursor.close();
	        
			// 状態情報にレコード追加
	        KoishiTelMainActivity.db.beginTransaction();
	        try{
		        // With no row the counter is inserted at 1; otherwise status_param is raised by 1,
		        // and generation_date is refreshed each time.
		        if (cnt == 0) {
		        	KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_character_status (character_id, status_id, status_param, generation_date) VALUES (%d, %d, 1, %s) ", characterID, iStatusID, Const.getNowTime()));
		        }
		        else {
		        	KoishiTelMainActivity.db.execSQL(String.format("UPDATE mimifuku_d_telephone_character_status SET status_param = status_param+1, generation_date = %s WHERE character_id = %d AND status_id = %d ", Const.getNowTime(), characterID, iStatusID));
		        }
				KoishiTelMainActivity.db.setTransactionSuccessful();
			}finally{
				KoishiTelMainActivity.db.endTransaction();
			}
		}

		public void onClick(View v) {
			switch(v.getId()) {
			// 通話拒否
			case 0:
				// Decline works only while ringing and counts status 1 on every press, ignored
				// ones included, so two presses add 2.
				if (stateFlag == kState_Call) {
					setCharacterStatus(1);
					if(( !finishFlag ) && ( new Random().nextInt( 100 ) < kTelCallVCCallFinishButtonInvaidProbability )) {
						finishFlag = true;
					} else {
						allTimerStop();
						finish();
					}
				}
				break;
			// 通話応答
			case 1:
				if (stateFlag == kState_Call) {
					// Answering resets the character's status history, which also clears the
					// denial count answerTelephoneCheck reads, and stores the pack as
					// last_pack_id.
					KoishiTelMainActivity.db.beginTransaction();
					try {
			        	// 通話履歴を初期化
			        	KoishiTelMainActivity.db.execSQL(String.format("DELETE FROM mimifuku_d_telephone_character_status WHERE character_id = %d ", characterID));
						KoishiTelMainActivity.db.execSQL(String.format("UPDATE mimifuku_d_telephone_character_info SET last_pack_id = %d WHERE character_id = %d ", packID, characterID));

			        	// A condition 6 pack counts as cleared just by being answered; condition 7
			        	// also sets the character's clear_flag.
			        	if (conditionID == 6) {
			        		KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_clear_pack (character_id, pack_id, correct_flag) VALUES (%d, %d, 1) ", characterID, packID));
			        	}
			        	else if (conditionID == 7) {
			        		// ラスト着信の場合
			        		KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_clear_pack (character_id, pack_id, correct_flag) VALUES (%d, %d, 1) ", characterID, packID));
			        		KoishiTelMainActivity.db.execSQL(String.format("UPDATE mimifuku_d_telephone_character_info SET clear_flag = 1 WHERE character_id = %d ", characterID));
			        	}

			        	KoishiTelMainActivity.db.setTransactionSuccessful();
					}
					finally {
						KoishiTelMainActivity.db.endTransaction();
					}

					// ポイント消費
					SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			    	SharedPreferences.Editor editor = pref.edit();
					// A continued call costs nothing; otherwise the call costs 10 points, free
					// points first.
					if(!pref.getBoolean("ContinueFlag", false)){

						int freePoint = pref.getInt("FreePoint", 0);
						int mimikoiPoint = pref.getInt("MimikoiPoint", 0);
						// With too few points the call ends here, after the database changes above
						// have been committed.
						if (freePoint + mimikoiPoint < 10) {
							finish();
							break;
						}
						useFreePoint = 0;
						useMimikoiPoint = 0;
						// With 4 free and 20 other points, it uses 4 free and 6 other, leaving 0
						// and 14.
						if (freePoint >= 10 ) {
							useFreePoint = 10;
						}
						else if (freePoint > 0) {
							useFreePoint = freePoint;
							useMimikoiPoint = 10 - freePoint;
						}
						else {
							useMimikoiPoint = 10;
						}

						freePoint -= useFreePoint;
						mimikoiPoint -= useMimikoiPoint;
						editor.putInt("FreePoint", freePoint);
						editor.putInt("MimikoiPoint", mimikoiPoint);
					}
			    	// Whether or not points were charged, any retry state is cleared once the call
			    	// is answered.
			    	editor.putInt("FailedCharacerID", 0);
			    	editor.putInt("FailedPackID", 0);
			    	editor.putBoolean("ContinueFlag", false);
			    	editor.commit();
			    	
					//アナリティクス送信
					Const.sendAnalytics(CallingActivity.this, "TEL_通話_" + String.valueOf(characterID));		
					talkStart(kState_Talk);
				}
				break;
			// 通話終了
			case 2:
				// Hang-up has the same one-time ignore chance as decline.
				if(( !finishFlag ) && ( new Random().nextInt( 100 ) < kTelCallVCCallFinishButtonInvaidProbability )) {
					finishFlag = true;
				} else {
					// Only a normal call hung up during a line or a question counts as status 2;
					// hanging up an answering-machine pack or a replay records nothing.
					if ((productionFlag == 1) && (stateFlag == kState_Talk || stateFlag == kState_Question)) {
						setCharacterStatus(2);
						
						Const.sendAnalytics(CallingActivity.this, "TEL_キャンセル_" + String.valueOf(characterID));
			            //通話6秒未満の場合はポイントを返却
						if ((6 > second)) {
				            Const.sendAnalytics(CallingActivity.this, "TEL_キャンセル_ポイント非消費");
			        		// Reached when fewer than 6 ticks have passed; it adds back the points
			        		// split taken at answer, which is 0 and 0 for a continued call.
			        		SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
					        SharedPreferences.Editor edit = pref.edit();
					        edit.putInt("FreePoint", pref.getInt("FreePoint", 0) + useFreePoint);
							edit.putInt("MimikoiPoint", pref.getInt("MimikoiPoint", 0) + useMimikoiPoint);
					        edit.commit();
				     	}
					}
					finish();
				}
				break;
			}
		}

		/**
		 * Line ends drive the script; the ringtone loops and the question chime has no listener,
		 * so they don't arrive here.
		 */
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The closing jingle has ended; the result is recorded and the activity finishes.
			if (stateFlag == kState_TalkFinish) {
				if (clearFlag) {
					Const.sendAnalytics(CallingActivity.this, "TEL_正解_" + String.valueOf(characterID) + "_" + String.valueOf(packID));

					// 測定用カウントアップ
			    	SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
					// A missing MeasureCount reads as 2 and becomes 3; negative stored values are
					// left unchanged.
					int meaCnt = pref.getInt("MeasureCount", 2);
					if(meaCnt>=0){
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("MeasureCount", meaCnt+1);
						editor.commit();
					}
					// 初めて正解した場合
					if (!pref.getBoolean("TelephoneFirstClear", false)) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("TelephoneFirstClear", true);
						editor.commit();
				    	
						// The first clear ever shows a dialog that can't be cancelled and finishes
						// only on OK; the return keeps the activity open under it.
						AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
				    	dialog.setTitle("プレイのヒント");
				    	dialog.setMessage("全ての質問に対して適切な返答をすると、先程のジングルが鳴り、\nクリアとなります。\n\n１度クリアしたメッセージは、\n連絡先内のリストに登録され、\nいつでも通話可能となります。");
				    	dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    	    @Override
				    	    public void onClick(DialogInterface dialog, int which) {
				    	    	finish();
				    	    }
				    	});
				    	dialog.setCancelable(false);
				    	dialog.show();

						return;
					}
				}
				else {
					Const.sendAnalytics(CallingActivity.this, "TEL_不正解_" + String.valueOf(characterID) + "_" + String.valueOf(packID));

					// 一度着信させたら失敗情報を保存
					if(1 == conditionID){
						// Only condition 1 packs save the failed character and pack; failed stops
						// finish from wiping them.
						failed = true;
						SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor editor = pref.edit();
						editor.putInt("FailedCharacerID", characterID);
						editor.putInt("FailedPackID", packID);
				    	editor.commit();
					}
				}
				finish();
			}
			else if (stateFlag == kState_AnswerPhone) {
				// An answering-machine pack never clears; the end sound plays, and its completion
				// takes the wrong-answer branch above.
				clearFlag = false;
				stateFlag = kState_TalkFinish;
	        	charaNameText.setText("通話終了");
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(getContext(), R.raw.tel_se_end);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
			}
			else {
				// The branch fields are reset so old question targets don't carry over to a line
				// that isn't a question.
				yesMessageID = 0;
				noMessageID = 0;
				silenceMessageID = 0;
				correctFlag = 0;
		        // Looks up the row for the line that just ended; moveToNext's result isn't
		        // checked, so the row is expected to exist.
		        String sql = "SELECT next_message_id, yes_message_id, no_message_id, silence_message_id, correct_flag FROM mimifuku_s_telephone_message WHERE character_id = " + String.valueOf(characterID) + " AND pack_id = " + String.valueOf(packID) + " AND message_id = " + messageID + " ";
		        Cursor cursor = KoishiTelMainActivity.db.rawQuery(sql,null);
		        cursor.moveToNext();
		        
				// A positive next id chains straight to the next line.
				if (cursor.getInt(0) > 0) {
					messageID = cursor.getInt(0);
					playMessage();
				}
				else if (cursor.getInt(1) > 1) {
					// question
					messageID = 0;
					// A yes target above 1 marks the line as a question; the gesture or silence
					// answer picks the next line through questionAnswer.
					yesMessageID = cursor.getInt(1);
					noMessageID = cursor.getInt(2);
					silenceMessageID = cursor.getInt(3);
					correctFlag = cursor.getInt(4);
					stateFlag = kState_Question;
					
					// A short buzz and chime signal that an answer is wanted, then the 10 s
					// silence timer starts.
					vibration.vibrate(100);
					playQuestionChime();

					silentTimer = new Timer(true);
					silentTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							silenthandler.sendMessage(new Message());
						}
					}, 10000);
				}
				else {
					// talkFinish
					// メッセージプレイ広告フラグON
					KoishiTelMainActivity.interstitial = true;

					// 通話成功回数カウントアップ
					SharedPreferences pref = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			    	// NumOfTelSuccess counts every call that reaches the end of its script,
			    	// whether cleared or not.
			    	long clearCnt = pref.getLong("NumOfTelSuccess", 0);
			    	SharedPreferences.Editor editor = pref.edit();
					editor.putLong("NumOfTelSuccess", clearCnt+1);
					editor.commit();
					
					// リストフラグチェック
		        	String sql2 = "SELECT COUNT(*) FROM mimifuku_s_telephone_pack WHERE character_id = " + String.valueOf(characterID) + " AND pack_id = " + String.valueOf(packID) + " AND list_flag = 1 ";
					// Only packs with list_flag 1 can be recorded as cleared.
					Cursor cursor2 = KoishiTelMainActivity.db.rawQuery(sql2,null);
			        cursor2.moveToNext();
			        int list_flag = cursor2.getInt(0);
			        
					if (list_flag > 0) {
						KoishiTelMainActivity.db.beginTransaction();
						try {
							// A clear overwrites the row with correct_flag 1.
							if (clearFlag) {
					        	// クリアフラグ付与
					        	KoishiTelMainActivity.db.execSQL(String.format("REPLACE INTO mimifuku_d_telephone_clear_pack (character_id, pack_id, correct_flag) values (%d,%d,%d)" , characterID, packID, 1));
					        }
					        else {
					        	// レコードが無ければ未クリアで追加
					        	String sql3 = "SELECT COUNT(*) FROM mimifuku_d_telephone_clear_pack WHERE character_id = " + String.valueOf(characterID) + " AND pack_id = " + String.valueOf(packID) + " ";
								// A failure adds correct_flag 0 only when no row exists, so an
								// earlier clear is never lowered.
								Cursor cursor3 = KoishiTelMainActivity.db.rawQuery(sql3,null);
						        cursor3.moveToNext();
					        	if (cursor3.getInt(0) == 0) {
					        		KoishiTelMainActivity.db.execSQL(String.format("INSERT INTO mimifuku_d_telephone_clear_pack (character_id, pack_id, correct_flag) values (%d,%d, 0) ", characterID, packID));
					        	}
					        	cursor3.close();
					        }

							KoishiTelMainActivity.db.setTransactionSuccessful();
						}
						finally {
							KoishiTelMainActivity.db.endTransaction();
						}
					}
					else {
						// An unlisted pack plays the end sound, not the clear jingle.
						clearFlag = false;
					}

					cursor2.close();
					
					stateFlag = kState_TalkFinish;
		        	charaNameText.setText("通話終了");
		        	// Stopping the tick freezes the shown call time.
		        	if (timeTimer != null) {
		        		timeTimer.cancel();
		        		timeTimer = null;
		        	}
					mediaPlayer.release();
					// The clear jingle or the end sound plays with this listener, so its
					// completion reaches the TalkFinish branch.
					if (clearFlag) {
						mediaPlayer = MediaPlayer.create(getContext(), R.raw.tel_se_clear);
						checkNewReleaseMessage();
					}
					else {
						mediaPlayer = MediaPlayer.create(getContext(), R.raw.tel_se_end);
					}
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.start();
				}
				cursor.close();
			}
		}
		

		/*
		 * 加速度取得・検査
		 */
		private void setAcceleration( float[] acc )
		{
			// Each sample moves the estimate 1% toward the reading, and diff is that step times
			// 100, which equals the gap between reading and estimate; a Y reading of 9.8 against
			// an estimate of 0 gives diff[1] = 9.8.
			float[] tmp = {
					acc[0] * 0.01f + acceleration[0] * 0.99f ,
					acc[1] * 0.01f + acceleration[1] * 0.99f ,
					acc[2] * 0.01f + acceleration[2] * 0.99f
			};

			float[] diff = {
					Math.abs( ( tmp[0] - acceleration[0] ) * 100 ) ,
					Math.abs( ( tmp[1] - acceleration[1] ) * 100 ) ,
					Math.abs( ( tmp[2] - acceleration[2] ) * 100 ) ,
			};

			// yes
			if( diff[0] >= 0 && diff[1] >= 8 && diff[2] >= 0 ) {
				// The X and Z tests are always true, so a yes is any Y gap of 8 or more.
				questionAnswer( kQuestion_YES );
			}
			// no
			else if( diff[0] >= 10 && diff[1] >= 0 && diff[2] >= 0 ){
				// A no needs an X gap of 10 or more with a Y gap under 8; when both axes jump, yes
				// is chosen.
				questionAnswer( kQuestion_NO );
			}

			// The estimate is updated after the check, so the next sample is measured against it.
			acceleration = tmp;
		}
		
		private void playMessage() {
			// The previous line or chime has done its part.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
	 		try {
	 			// characterID 3, packID 12 and message 5 give "003/tel_voi_012_005", which is
	 			// decoded into tel.ogg.
	 			fileRemake(String.format("%03d/tel_voi_%03d_%03d",characterID,packID,messageID));

	 			// The completion listener makes each line's end call onCompletion, which moves the
	 			// script on; prepare blocks until the file is ready.
	 			mediaPlayer = new MediaPlayer();
	 			mediaPlayer.setOnCompletionListener(this);
	 			mediaPlayer.setDataSource(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + "tel.ogg");
	 			mediaPlayer.prepare();
	 			mediaPlayer.start();
	 		}
	 		catch (Exception e)	{
	 			e.printStackTrace();
	 			// A line that can't be played leaves the call silent until it is ended.
	 			if (mediaPlayer != null) {
	 				mediaPlayer.release();
	 				mediaPlayer = null;
	 			}
	 		}
		}
		
		// 先頭20バイトを除いた音声ファイルを作成
		private void fileRemake(String file_name) throws Exception {
    	    // Each call overwrites the single tel.ogg, so only the current line exists decoded,
    	    // and onDestroy deletes it.
    	    InputStream in = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + file_name);
    	    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.mimikoi/" + "tel.ogg");
    	    OutputStream out = new FileOutputStream(file, false);
    	    
    	    try {
    	      byte buffer[] = new byte[1024];
    	      int len;
    	      // The first read takes up to 1024 bytes and writes them without their first 20; a
    	      // full first read writes 1004 bytes.
    	      out.write(buffer,20,in.read(buffer)-20);
    	      
    	      // Later blocks are copied whole until read returns -1.
    	      while ((len = in.read(buffer)) > 0) {
    	        out.write(buffer, 0, len);
    	      }
    	      out.flush();
    	      
    	    } finally {
    	      out.close();
    	      in.close();
    	    }
    	    
    	    Const.LOG(file_name + " size : " + file.length());
	    }
		
		// 質問時のチャイム
		private void playQuestionChime() {
			// Releases the current player, which must not be null: the finished line, or the
			// previous chime when silence has no line.
			mediaPlayer.release();
	 		mediaPlayer = MediaPlayer.create(getContext(), R.raw.tel_question_chime);
	 		mediaPlayer.start();
		}
		
		/**
		 * Marks a new message as released when the character's count of cleared packs equals the
		 * condition_param of some condition 1 pack.
		 */
		private void checkNewReleaseMessage() {
			// Counts packs cleared with correct_flag 1 for this character; it runs after the clear
			// row is committed, so the new clear is included.
			String sqlClearCountSql =
					String.format("SELECT COUNT(*) FROM mimifuku_d_telephone_clear_pack " +
					"WHERE character_id = %d AND correct_flag = 1", characterID);
			
			// Counts condition 1 packs whose condition_param equals that total; with 4 clears and
			// such a pack at 4, the count is 1. This count is not limited to this character.
			String sql =
					String.format("SELECT COUNT(*) FROM mimifuku_s_telephone_pack " +
					"WHERE condition_id = %d AND condition_param = (%s)",
					1, sqlClearCountSql);
			Cursor cursor = KoishiTelMainActivity.db.rawQuery(sql, null);
			
			int newClearCount = 0;
			if (cursor.moveToNext()) {
				newClearCount = cursor.getInt(0);
			}
			
			cursor.close();
			
			if (newClearCount > 0) {
			    Const.setNewReleaseMessageInfo(getContext(), characterID, 1);
			}
		}

	}

	
}
