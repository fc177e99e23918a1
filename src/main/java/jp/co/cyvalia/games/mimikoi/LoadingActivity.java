/*
 * Shows a loading screen with a tip, checks for mounted external storage and a network connection,
 * and then runs a background thread that pulls a comma-separated update list from the server into
 * the shared SQLite tables and downloads the listed image files into a hidden folder on external
 * storage. When the download ends, dbDownloadFinished flags missing voice files and runs a chain
 * of dialogs: invitation code, reward points or the daily login bonus. These dialogs are driven
 * through dlhandler message codes 0, 3, 4, 5 and 10. Each dialog's OK button calls
 * dbDownloadFinished again until that pass reaches checkFinish. The screen closes only on the
 * second checkFinish call, with the first normally coming from a five-second timer. State is
 * shared through the "pref" SharedPreferences, the static database on KoishiTelMainActivity and
 * static fields on Const.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
	
	/**
	 * Read from the "ShowTitleActivity" extra, defaulting to true; finish uses it to decide
	 * whether to open TitleActivity.
	 */
	boolean mShowTitleActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Const.setFullscreen(this);
		// Keeps the display awake while the update list and files are downloading.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mShowTitleActivity = getIntent().getBooleanExtra("ShowTitleActivity", true);
		
		View mainView = new LoadingView(this);
		setContentView( mainView );
	}
	
	@Override
	public void finish(){
		// Every path that closes this screen calls this method, including the no-storage and
		// no-network dialogs, so each of them leads to TitleActivity unless the caller passed
		// false.
		super.finish();
		
		overridePendingTransition(R.anim.activity_direct_action, R.anim.activity_direct_action);
		
		if(mShowTitleActivity){
			Intent intent = new Intent(this,TitleActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // A Back key press is consumed by returning true, so the user cannot leave during the
	    // download. Menu and every other key fall through to the default dispatch.
	    switch(event.getAction()) {
	      case KeyEvent.ACTION_DOWN:
	        switch(event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	      	  return true;
	        case KeyEvent.KEYCODE_MENU:
	      	  break;
	        }
	        break;
	    }

	    return super.dispatchKeyEvent(event);
	  }
	
	/**
	 * Copies the server file under /app/data/tel/ to the same relative path under .mimikoi on
	 * external storage, overwriting any old copy. For example, "005/tel_ico_normal.png" is saved
	 * as <storage>/.mimikoi/005/tel_ico_normal.png. It returns true whenever it completes, and any
	 * network or file failure reaches the caller as an exception.
	 */
	public boolean getFile( String filepath, boolean addByte ) throws Exception{
		
	    URL url = new URL(Const.kServerURL + "/app/data/tel/" + filepath);
	    InputStream  in = url.openStream();// 接続
	    
	    OutputStream out = null;

	    File dir = Environment.getExternalStorageDirectory();
		String dirStr = dir.getPath();
	    
	    File f = new File(dirStr + "/.mimikoi/" + filepath);
	    // mkdir creates only the last directory level, such as "005", so this depends on the
	    // constructor having already created .mimikoi.
	    f.getParentFile().mkdir();

	    try {
	    	out = new FileOutputStream(f,false);
			byte buf[]=new byte[1024];
			int len;
			
			byte preHeader[];
			if( addByte ){
				String header = "5s2eq635tw";
				preHeader = header.getBytes();
				// When addByte is set, exactly 10 bytes of the fixed header string are written
				// ahead of the downloaded data.
				out.write(preHeader,0,10);
			}
			
			do{
				len=in.read(buf);
				// read returns -1 at end of stream, which ends the copy.
				if(len<=0)break;
				out.write(buf,0,len);
			} while(true);
			
			out.flush();
			
		} finally {
			// Both streams are closed even when the copy throws, and the exception still
			// propagates to dbDownload.
			if (out != null) {
				out.close();
			}
			in.close();
		}
		
	    return true;
	}
	
	/**
	 * Runs the network and database work off the UI thread. It continues to dbDownloadFinished
	 * only when dbDownload has set dataGetFlag, which happens on success and in each of its catch
	 * blocks.
	 */
	public class DataDownloadThread extends Thread {
		private LoadingView delegate;

		public DataDownloadThread(LoadingView view) {
			delegate = view;
		}

		@Override
		public void run() {
			delegate.dbDownload();
			if (delegate.dataGetFlag) {
				delegate.dbDownloadFinished();
			}
		}
	}
	
	
	private class LoadingView extends FrameLayout implements Const.OnInvitationFinishListener {

		/**
		 * Relative file paths collected while parsing section 9. Message 0 uses the count as the
		 * progress maximum, and the download loop fetches them in order.
		 */
		private ArrayList<String> filePath = new ArrayList<String>();
		/**
		 * Taken from section 1000 of the response. It is saved as LastUpdateServerTime only after
		 * every file has downloaded.
		 */
		private String serverTime;
		private TextView titleText;
		private TextView tipsText;
		private TextView alertText;
		/**
		 * The first checkFinish call only sets this flag; the second call closes the activity.
		 */
		private boolean finishFlag = false;
		private boolean dataGetFlag;
		private boolean incrementedLoginCount = false;
		private DataDownloadThread dlThread;
	    private ProgressDialog progressDialog;
	    //--------------------------------------------------------------------------------------
	    private final Handler dlErrorhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AlertDialog.Builder dialog = new AlertDialog.Builder( getContext() );
	    		dialog.setCancelable(false)
	    		.setMessage("通信エラーが発生しております。\n暫くお待ちいただき、再度アクセスをお願い致します。")
	    		.setPositiveButton("OK",null).show();
			}
		};
		/**
		 * Message codes are: 0 opens the progress dialog, 10 asks for an invitation code, 1 to 5
		 * show the bonus dialogs indexed into titleStr and messageStr. Index 0 of those arrays is
		 * an unused blank.
		 */
		private final Handler dlhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Sent just before the file loop starts, so the maximum equals the number of paths
				// collected during the parse.
				if (msg.what == 0) {
					alertText.setText("");
					progressDialog.setProgress(0);
					progressDialog.setMax(filePath.size());
					progressDialog.show();
				}else if( msg.what == 10 ){
					// The invitation code field accepts digits only, up to 10 characters.
					final EditText editView = new EditText( LoadingActivity.this );
					editView.setInputType(InputType.TYPE_CLASS_NUMBER);
					InputFilter[] inputFilter = new InputFilter[1];
					inputFilter[0] = new InputFilter.LengthFilter(10);
					editView.setFilters(inputFilter);
					//コード登録関連
					new AlertDialog.Builder( LoadingActivity.this )
					.setMessage("招待コードを入力して、ポイントをゲットしよう！\n※招待コードが無い場合はキャンセルをタップして進めて下さい。")
					.setView( editView )
					.setCancelable(false)
					.setPositiveButton("登録",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The UUID, code and context are placed in Const statics before
							// InvitationHandler is signalled. The result comes back through
							// onInvitationFinish, because dbDownloadFinished registered this view
							// as Const.InvitationListener.
							Const.UUID = getContext().getSharedPreferences( "pref", Context.MODE_PRIVATE ).getString("UUID","");
							Const.InvitationCode = editView.getText().toString();
							Const.InvitationContext = LoadingView.this.getContext();
							Const.InvitationHandler.sendMessage( new Message() );
					    }
					})
					.setNegativeButton("キャンセル",new DialogInterface.OnClickListener() {
						// After the follow-up notice, OK re-enters dbDownloadFinished.
						// InvitationCheck is already true by then, so that pass goes on to the
						// login bonus checks.
						public void onClick(DialogInterface dialog, int whichButton) {
							AlertDialog.Builder d = new AlertDialog.Builder(LoadingView.this.getContext());
				    		d.setMessage("友達を招待してもポイントがもらえるよ！\n招待アイコンからやってみよう！")
				    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dbDownloadFinished();
								}
							})
							.setCancelable(false)
							.show();
					    }
					})
					.show();
				}else{
					final SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
					int continuous = sp.getInt("ContinuousDate", 0);
					final int freePoint = sp.getInt("FreePoint", 0);
					// continuous * 0 + 60 is 60 for any stored streak, so the 100 cap leaves it at
					// 60 and the login text shows 60 points.
					int point = continuous * 0 + 60;
					if(point > 100) point = 100;
					String[] titleStr = {"","ポイントプレゼント","アプリ起動ボーナス","ミミ恋ポイント追加","ログインプレゼント！","ログインプレゼント！"};
					String totalLoginCountStr = String.format("累計ログイン：%d日",
							getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("TotalLoginCount", 0));
					String[] messageStr = {"","無料通話ポイント(100P)を\nプレゼント！！","１日１回アプリ起動時に\n無料通話ポイント(10P)を\nプレゼント！","以下行動によりミミ恋ポイント" +
							sp.getInt("RewardGetPoints", 0) + "Pが追加されました。\n・アプリをインストールした\n・友人を招待した\nありがとうございます！！",
							point + "ポイントプレゼント、明日もログインしてくれたらポイントプレゼント！\n\n" + totalLoginCountStr,
							point + "ポイントプレゼント、明日もログインしてくれたらポイントプレゼント！\n\n" + totalLoginCountStr};
					// Copied into a final local so the click listener can tell which dialog it
					// belongs to.
					final int messageID = msg.what;
			    	AlertDialog.Builder dialog = new AlertDialog.Builder( LoadingView.this.getContext() );
				    dialog.setTitle(titleStr[msg.what])
				    .setMessage(messageStr[msg.what])
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//ログインプレゼントのときだけ
								if( 4 == messageID || 5 == messageID ){
									KoishiTelMainActivity.imobileInterstitialAtStart = true;
									KoishiTelMainActivity.quickCall = true;
									if( freePoint > 100 ){
										AlertDialog.Builder overDialog = new AlertDialog.Builder( LoadingView.this.getContext() );
										overDialog.setTitle("ポイントオーバー！")
									    .setMessage("ボーナスポイントが上限の100Pを超えちゃってるよ！！\n今日中であれば超えちゃった分のポイントも使えるから、電話しちゃおう！")
									    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dbDownloadFinished();
												}
											})
									    .setCancelable(false)
									    .show();
										return;
									}
								}
								// Re-entering dbDownloadFinished now finds PointCheckTime equal to
								// today. It therefore shows the reward dialog (3) if points are
								// pending, and otherwise calls checkFinish.
								dbDownloadFinished();
						}
						})
						.setCancelable(false)
						.show();
						//獲得したリワードポイントをミミ恋ポイントに加算
					    if( msg.what == 3 ){
					    	SharedPreferences.Editor editor = sp.edit();
					    	int nowPoints = sp.getInt("MimikoiPoint", 0) + sp.getInt("RewardGetPoints", 0);
					    	if( nowPoints > 999999999 ){
					    		nowPoints = 999999999;
					    	}
					    	editor.putInt("MimikoiPoint",nowPoints);
					    	editor.putInt("RewardGetPoints",0);
					    	editor.commit();
					    }
				}
			};
		};
		//----------------------------------------------------------------------

		public LoadingView(Context context) {
			super(context);
			
			setBackgroundColor(Color.BLACK);
			
			// 背景レイアウト
			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.info);
			// The background is sized to the terminal dimensions held statically on
			// KoishiTelMainActivity and centred in the black frame.
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth,
					KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			
			// タイトル用FrameLayout
			FrameLayout fl_title = new FrameLayout(context);
			RelativeLayout.LayoutParams rlp_title;
			// The title box and the tips box are both 804 by 650 in Const.getRatioValue units. The
			// tips box starts 100 units below the title, at 784 against 684.
			rlp_title = new RelativeLayout.LayoutParams(Const.getRatioValue(804.0),Const.getRatioValue(650.0));
			rlp_title.setMargins(Const.getRatioValue(136.0),Const.getRatioValue(684.0),0,0);
			fl_title.setLayoutParams(rlp_title);
			// タイトル用TextView作成
			titleText = new TextView(context);
			titleText.setTextSize(16.0f);
			titleText.setSingleLine();
			titleText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    		titleText.setGravity(Gravity.CENTER);
    		titleText.setTextColor(Color.BLACK);
    		fl_title.addView(titleText);
    		rl_topView.addView(fl_title);
    		
    		// tips用FrameLayout
			FrameLayout fl_tips = new FrameLayout(context);
			RelativeLayout.LayoutParams rlp_tips;
			rlp_tips = new RelativeLayout.LayoutParams(Const.getRatioValue(804.0),Const.getRatioValue(650.0));
			rlp_tips.setMargins(Const.getRatioValue(136.0),Const.getRatioValue(784.0),0,0);
			fl_tips.setLayoutParams(rlp_tips);
			// tips用TextView作成
			tipsText = new TextView(context);
			tipsText.setTextSize(16.0f);
			tipsText.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
			tipsText.setGravity(Gravity.TOP | Gravity.LEFT);
    		tipsText.setTextColor(Color.BLACK);
    		fl_tips.addView(tipsText);
    		rl_topView.addView(fl_tips);
		
    		RelativeLayout.LayoutParams rlp_alertText;
    		rlp_alertText = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		rlp_alertText.setMargins(0, Const.getRatioValue(300.0), 0, 0);
    		
			alertText = new TextView(context);
			alertText.setLayoutParams(rlp_alertText);
    		
    		alertText.setGravity(Gravity.CENTER);
    		alertText.setTextColor(Color.WHITE);
    		
    		//--------------------------------------------------------------------------------------
			addView(rl_topView);
			
			String status = Environment.getExternalStorageState();
			// Without mounted external storage, the only option is a dialog whose button closes
			// the screen.
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder( context );
			    dialog.setMessage("このアプリケーションは\nSDカードが必要です。")
			    .setPositiveButton("終了する", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		LoadingActivity.this.finish();
			    	}
			    })
			    .setCancelable(false)
			    .show();
			} else {
				
				//データフォルダが無ければ作り、DBを初期化する
				File outdir = new File(Environment.getExternalStorageDirectory(),"/.mimikoi/");
				// A missing .mimikoi folder is treated as a fresh install. All seven tables are
				// emptied in one transaction, and LastUpdateServerTime is reset to "0.0" so the
				// next request asks for the full data set.
				if( !outdir.exists() ){
					outdir.mkdir();
					KoishiTelMainActivity.db.beginTransaction();
					try {
						KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_telephone_basic ");
						KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_commodity ");
				    	KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_pack ");
				    	KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_telephone_message ");
				    	KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_d_telephone_keep_pack ");
				    	KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_d_telephone_pack_download_flag ");
						KoishiTelMainActivity.db.execSQL("DELETE FROM mimifuku_s_voice_actor ");
						KoishiTelMainActivity.db.setTransactionSuccessful();
					}
					finally {
						KoishiTelMainActivity.db.endTransaction();
					}
					//SharedPreferenceも初期化
					SharedPreferences.Editor editor = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
					editor.putString("LastUpdateServerTime", "0.0");
					editor.putBoolean("FirstDownloadFlag", false);
					editor.commit();
				}
				
				//ネットワークにつながれているかを確認
				ConnectivityManager cm = (ConnectivityManager)this.getContext().getSystemService(CONNECTIVITY_SERVICE); 
				//接続状態を取得 
				boolean connect = cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnected();
				if (!connect) {// 未接続の場合
					AlertDialog.Builder dialog = new AlertDialog.Builder( context );
				    dialog.setMessage("ネットワークに接続されていません。")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		//以前にダウンロード済みならアクティベーション
							if( getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("FirstDownloadFlag", false) ){
								KoishiTelMainActivity.activationFlag = true;
							}
				    		LoadingActivity.this.finish();
				    	}
				    })
				    .setCancelable(false)
				    .show();
				} else {
					KoishiTelMainActivity.activationFlag = true;
					//---------------------------------------------------------------------------------------
					String titles[] = getResources().getStringArray(R.array.tip_titles);
					String tips[] = getResources().getStringArray(R.array.tips);
					
					SharedPreferences sp = this.getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
					// A stored TipID of 0 or more is shown once and then reset to -1; otherwise a
					// random tip is picked. The same index is used for titles, so both arrays need
					// matching lengths.
					int tipID = sp.getInt("TipID", -1);
					if( tipID < 0 ){
						Random rand = new Random();
						tipID = rand.nextInt(tips.length);
					}else{
						sp.edit().putInt("TipID", -1).commit();
					}
					titleText.setText( titles[tipID] );
					tipsText.setText(tips[tipID]);
					
					// The progress dialog is built here but only shown when message 0 arrives from
					// the download thread.
					progressDialog = new ProgressDialog( context );
					progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
					progressDialog.setCancelable(false);
					progressDialog.setMessage("データ取得中");
					
					alertText.setText("更新の確認");
					dataGetFlag = false;
					dlThread = new DataDownloadThread(this);
					dlThread.start();
					
					//5秒後に終了していたらそのまま、終了してなかったらsetFinishしてから終了する
					Timer check = new Timer(true);
					check.schedule(new TimerTask() {
						@Override
			            public void run() {
							LoadingView.this.checkFinish();
			            }
					}, 5000);
					
				}
			}
		}
		
		/**
		 * Requests every change since LastUpdateServerTime. Each "id,N" line selects a section,
		 * and the following rows are written to that section's table, all in one transaction,
		 * before visibility and update flags are recomputed. Any exception rolls the transaction
		 * back through endTransaction, shows the error dialog and skips the file downloads.
		 */
		public void dbDownload() {

			// サーバーから更新チェック
			try {
				String afterTime = "0";
				
				// GETの組み立て
				SharedPreferences sp = this.getContext().getSharedPreferences("pref",Context.MODE_PRIVATE);
				String beforeTime = sp.getString("LastUpdateServerTime", "0.0");
				// The stored UUID is sent as both the uuid and the udid parameter.
				URL url = new URL(Const.kServerURL + "/app/server/getUpdateListAndroid_5.cgi?lud=" + beforeTime + 
						"&uuid=" + sp.getString("UUID", "") + "&udid=" + sp.getString("UUID", "") + "&vf=1");

				// 接続
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				http.setRequestMethod("GET");
				http.setConnectTimeout(10000);
				http.setReadTimeout(10000);
				http.connect();

				// 取得(カンマで区切られる)
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(http.getInputStream(), "UTF-8"));
				String line;
				int checkID = 0;
				
				KoishiTelMainActivity.db.beginTransaction();
		        try{
		        	
					while ((line = reader.readLine()) != null) {
						// A limit of -1 keeps trailing empty fields, so column positions stay
						// fixed even when the last values are blank.
						String[] splitData = line.split(",", -1);

						// For example, "id,9" switches to character rows. Rows before any header,
						// or in an unknown section, fall through every branch and are ignored.
						if (splitData[0].equals("id")) {
							checkID = Integer.parseInt(splitData[1]);
						}else if( checkID == 4 ){
							ContentValues values = new ContentValues();
							// In section 4, a fifth column of "1" deletes the actor; any other
							// value inserts the row or replaces it by key.
							if( splitData[4].equals("1") ){
								KoishiTelMainActivity.db.delete(
										"mimifuku_s_voice_actor",
										"actor_id = ?", new String[] { splitData[0] });
							}else{
								values.put("actor_id", splitData[0]);
								values.put("name", splitData[1]);
								values.put("reading", splitData[2]);
								values.put("eng_name", splitData[3]);
								KoishiTelMainActivity.db.replace("mimifuku_s_voice_actor", null, values);
							}
						}else if (checkID == 9) {

							ContentValues values = new ContentValues();
							values.put("character_id", splitData[0]);
							values.put("actor_id", splitData[1]);
							values.put("character_name", splitData[2]);
							values.put("read_category", splitData[3]);
							values.put("read_priority", splitData[4]);
							values.put("mistake_flag", splitData[5]);
							values.put("tel_number", splitData[6]);
							values.put("twitter_message", splitData[7]);
							values.put("has_present", splitData[8]);
							values.put("marquee", splitData[9]);
							values.put("mistake_byte", splitData[10]);
							values.put("mistake_last_update",splitData[11]);
							values.put("profile_byte", splitData[12]);
							values.put("profile_last_update", splitData[13]);

							KoishiTelMainActivity.db.replace(
									"mimifuku_telephone_basic", null, values);

							//アイコンとプレゼントイラストのダウンロードファイルリストに加える
							filePath.add(String.format("%03d/tel_ico_normal.png",Integer.parseInt(splitData[0])));
							filePath.add(String.format("%03d/tel_ico_dere.png",Integer.parseInt(splitData[0])));
							//プレゼントイラスト
							if( Integer.parseInt(splitData[8]) > 0 ){
								filePath.add(String.format("%03d/tel_present.jpg",Integer.parseInt(splitData[0])));
							}
						} else if (checkID == 10) {

							ContentValues values = new ContentValues();
							values.put("character_id", splitData[0]);
							values.put("commodity_flag", splitData[1]);
							values.put("pack_id_list", splitData[2]);
							values.put("start_date", splitData[3]);
							values.put("end_date", splitData[4]);
							values.put("product_id", splitData[5]);

							KoishiTelMainActivity.db.replace(
									"mimifuku_s_telephone_commodity", null, values);

						} else if (checkID == 11) {

							ContentValues values = new ContentValues();
							values.put("character_id", splitData[0]);
							values.put("pack_id", splitData[1]);
							values.put("pack_name", splitData[2]);
							values.put("list_flag", splitData[3]);
							values.put("start_time", splitData[4]);
							values.put("end_time", splitData[5]);
							values.put("condition_id", splitData[6]);
							values.put("condition_param", splitData[7]);
							KoishiTelMainActivity.db.replace(
									"mimifuku_s_telephone_pack", null, values);

						} else if (checkID == 12) {

							//空の項目は0にする
							for( int cnt2 = 0; cnt2 < splitData.length; cnt2++ ){
								if( splitData[cnt2].length() == 0){ 
									splitData[cnt2] = "0";
								}
							}
							
							ContentValues values = new ContentValues();
							values.put("character_id", splitData[0]);
							values.put("pack_id", splitData[1]);
							values.put("message_id", splitData[2]);
							values.put("next_message_id", splitData[3]);
							values.put("yes_message_id", splitData[4]);
							values.put("no_message_id", splitData[5]);
							values.put("silence_message_id", splitData[6]);
							values.put("correct_flag", splitData[7]);
							values.put("file_byte", splitData[8]);
							values.put("file_last_update", splitData[9]);
							KoishiTelMainActivity.db.replace(
									"mimifuku_s_telephone_message", null, values);
						} else if( checkID == 900 ){
							// imobileインタースティシャルの表示フラグのバージョン設定
							Const.LOG("imobile interstitial " + splitData[2]);
							SharedPreferences.Editor editor = sp.edit();
		                    editor.putString("AppVersionNameForFunctionSwitch", splitData[2]);
		                    editor.commit();
						} else if( checkID == 901 ){
							// ボーナスポイント設定
							Const.LOG("reward points" + splitData[0]);
							SharedPreferences.Editor editor = sp.edit();
		                    editor.putInt("RewardGetPoints",Integer.parseInt(splitData[0]));
		                    editor.commit();
						} else if( checkID == 902 ){
							Const.LOG("banner ad : " + splitData[0]);
							SharedPreferences.Editor editor = sp.edit();
		                    editor.putInt("TopBanner",Integer.parseInt(splitData[0]));
		                    editor.commit();
						} else if( checkID == 903 ){
							Const.LOG("Invitation Code : " + splitData[0]);
							SharedPreferences.Editor editor = sp.edit();
		                    editor.putString("InvitationCode",splitData[0]);
		                    editor.commit();
						} else if( checkID == 1000 ){
							Const.LOG("server time" + splitData[0]);
							// The server time becomes afterTime, which closes the date windows
							// used below.
							serverTime = splitData[0];
							afterTime = splitData[0];
						}
					}
					
					// open is reset on every character first, then set to 1 only for characters
					// with a commodity whose start_date to end_date range contains afterTime.
					KoishiTelMainActivity.db.execSQL("UPDATE mimifuku_telephone_basic SET open=0");
		    		String sqlstr = "UPDATE mimifuku_telephone_basic SET open=1 " +
		    				 "WHERE character_id IN ( SELECT character_id FROM mimifuku_s_telephone_commodity WHERE start_date <= ? " +
		    				 "AND end_date >= ? ) ";
		    		KoishiTelMainActivity.db.execSQL(sqlstr, new Object[] { afterTime, afterTime });
					
		    		//-----------------------------------------------------
		    		//間違え電話更新フラグ立て
		    		//-----------------------------------------------------
		    		sqlstr = "UPDATE mimifuku_telephone_basic SET mistake_update_flag = 1 " +
		    				 "WHERE mistake_flag = 1 " + 
		    				 "AND ? < mistake_last_update " +
		    				 "AND mistake_last_update <= ? ";
		    		KoishiTelMainActivity.db.execSQL(sqlstr, new Object[] { beforeTime, afterTime });
		    		//-----------------------------------------------------
		    		//プロフィール更新フラグ立て
		    		//-----------------------------------------------------
		    		sqlstr = "UPDATE mimifuku_telephone_basic SET profile_update_flag = 1 " +
		    				 "WHERE ? < profile_last_update " +
		    				 "AND profile_last_update <= ? ";
		    		KoishiTelMainActivity.db.execSQL(sqlstr, new Object[] { beforeTime, afterTime });
		    		//-----------------------------------------------------
		    		//再ダウンロードのための更新フラグをセット
		    		//-----------------------------------------------------
		    		sqlstr = "UPDATE mimifuku_s_telephone_message SET update_flag = 1 " +
		    				 "WHERE ? < file_last_update " +
		    				 "AND file_last_update <= ? ";
		    		KoishiTelMainActivity.db.execSQL(sqlstr, new Object[] { beforeTime, afterTime });
		    		
		    		//---------------------------------------------------------------------------------------
					//character_addition
					//---------------------------------------------------------------------------------------
		    		sqlstr = "SELECT COM.character_id AS cid, " +
							"COUNT(ADDI.character_id) AS cnt " +
							"FROM mimifuku_s_telephone_commodity COM " +
							"LEFT JOIN mimifuku_d_telephone_character_addition ADDI ON ( COM.character_id = ADDI.character_id ) " +
							"WHERE COM.character_id != 1 " +
							"AND COM.start_date <= ? " +
							"AND COM.end_date >= ? " + 
							"GROUP BY COM.character_id " +
							"HAVING cnt = 0 ";
		    		Cursor cursor = KoishiTelMainActivity.db.rawQuery( sqlstr, new String[] { afterTime, afterTime });
		    		while( cursor.moveToNext() ){
		    			KoishiTelMainActivity.db.execSQL("REPLACE INTO mimifuku_d_telephone_character_addition(character_id, addition_flag) " + 
		    					"VALUES ( " + cursor.getInt(0) + ", " + ( sp.getBoolean("FirstDownloadFlag", false) ? 1 : 0 ) + " ) ");
		    		}
		    		cursor.close();
					
		    		KoishiTelMainActivity.db.setTransactionSuccessful();
		        }
		        finally {
		        	KoishiTelMainActivity.db.endTransaction();
		        }

				reader.close();
				http.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
				// ひとまず成功
				dataGetFlag = true;
				dlErrorhandler.sendMessage( new Message() );
				return;
			}

			// ファイルダウンロード
			// プログレスバー開始
			Message msg = new Message();
			// The progress dialog is started before the loop so the user sees the file count.
			msg.what = 0;
			dlhandler.sendMessage(msg);
			// Files are fetched one at a time, and the first failure stops the remaining
			// downloads.
			for (int cnt = 0; cnt < filePath.size(); cnt++) {
				try {
					if (!getFile(filePath.get(cnt), false)) {
						return;
					} else {
						progressDialog.incrementProgressBy(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 更新時刻を保存せず、次回の起動で取り直す
					dataGetFlag = true;
					dlErrorhandler.sendMessage( new Message() );
					return;
				}
			}

			// 正常に終了したらダウンロードフラグをtrue
			SharedPreferences.Editor editor = this.getContext().getSharedPreferences("pref",
					Context.MODE_PRIVATE).edit();
			// Reached only when the parse and every file download have succeeded.
			editor.putString("LastUpdateServerTime", serverTime);
			editor.putBoolean("FirstDownloadFlag",true);
			editor.commit();
			dataGetFlag = true;
		}
		
		/**
		 * First called from the download thread and then again from the dialog OK handlers. Each
		 * pass re-checks the prefs and so moves one step further along the dialog chain.
		 */
		public void dbDownloadFinished() {
		
			String sqlstr;
			progressDialog.dismiss();
			
			//ダウンロードしてないけど以前ダウンロードしたはずのファイルの更新を行う
			KoishiTelMainActivity.db.beginTransaction();
			try {
				
				// Pairs every message with the packs the user keeps. For character 3, pack 12,
				// message 5, the expected file is .mimikoi/003/tel_voi_012_005, and if it is
				// missing that message's update_flag is set.
				sqlstr = "SELECT MES.character_id AS cid, " +
						 "MES.pack_id AS pid, " +
						 "MES.message_id AS mid " +
						 "FROM mimifuku_s_telephone_message MES, " +
						 "mimifuku_d_telephone_keep_pack KEEP " +
						 "WHERE MES.character_id = KEEP.character_id " +
						 "AND MES.pack_id = KEEP.pack_id ";
	    		Cursor cursor = KoishiTelMainActivity.db.rawQuery( sqlstr, null);
	    		//---------------------------------------------------------------------------------------
		    	//ファイルが現在もっているはずなのに無い場合ダウンロードフラグを立てる
		    	//---------------------------------------------------------------------------------------
		    	
		    	//全てのファイルを検索、ありえないけどファイルがなかったらフラグを立てる
		    	while( cursor.moveToNext() ){
					File outdir = new File(Environment.getExternalStorageDirectory(),
							"/.mimikoi/" +  String.format("%03d/tel_voi_%03d_%03d", cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
					if( !outdir.exists() ){
						KoishiTelMainActivity.db.execSQL("UPDATE mimifuku_s_telephone_message SET update_flag = 1 WHERE character_id = " + cursor.getInt(0) +
								" AND pack_id = " + cursor.getInt(1) + " AND message_id = " + cursor.getInt(2));
					}
				}
	    		cursor.close();
	    		
				KoishiTelMainActivity.db.setTransactionSuccessful();
			}
			finally {
				KoishiTelMainActivity.db.endTransaction();
			}
			
			//ダウンロードしたラストのserverTimeを比較する。
			//１日２回以上貰えないようにする
			final SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
			//serverTime になにがはいってるかをチェックして８文字取れば現在の日付になる（更新が一度も成功していなければ0）
			final int serverTime = Const.getLastUpdateServerDate( sp );

			Const.LOG( "serverTime : " + serverTime );
			
			// PointCheckTime is raised from 0 to 1. When no update has ever succeeded, the server
			// date is 0, so 1 >= 0 skips the login bonus.
			if( sp.getInt("PointCheckTime", 0) == 0 ){
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("PointCheckTime",1);
				editor.commit();
			}
			
			//初回のみ招待コード入力ダイアログを表示
			if( !sp.getBoolean("InvitationCheck", false) ){
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("InvitationCheck",true);
				editor.commit();
				Const.InvitationListener = this;
				Message msg = new Message();
				msg.what = 10;
				dlhandler.sendMessage( msg );
			}else{
				// A PointCheckTime at or beyond the server date means today's bonus has already
				// been given.
				if( sp.getInt("PointCheckTime", 0) >= serverTime ){
					// ログイン済みの場合
					if( sp.getInt("RewardGetPoints", 0) > 0 ){
						Message msg = new Message();
						msg.what = 3;
						dlhandler.sendMessage( msg );
					}else{
						checkFinish();
					}
				}else{
					//連続ログイン日数をプラス
					int continuous = sp.getInt("ContinuousDate", 0);
					// The date is split as v/10000, v/100%100 and v%100. The streak grows only
					// when the last bonus day is the day before this one, and any gap resets it to
					// 0.
					if( Const.getBeforeDate( serverTime/10000,  serverTime/100%100,  serverTime%100, 1 ) == sp.getInt("PointCheckTime", 0) ){
						continuous++;
					}else{
						//飛び飛びになった時はリセット
						continuous = 0;
					}
					
					int point = continuous * 0 + 60;
					if( point > 100 )point = 100;
					
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("PointCheckTime",serverTime);
					// The stored free points are capped at 100 before the 60 are added, so the
					// stored value never exceeds 160 after this step.
					int freePoints = sp.getInt("FreePoint", 0);
					if( freePoints > 100 ){
						 freePoints = 100;
					}
					freePoints += point;
					editor.putInt("FreePoint", freePoints );
					editor.putInt("ContinuousDate",continuous);
					editor.putInt("TotalLoginCount",sp.getInt("TotalLoginCount", 0) + 1);
					incrementedLoginCount = true;
					editor.commit();
					
					// Runs after the commit, so it reads the incremented TotalLoginCount.
					checkNewReleaseMessage();
					
					Message msg = new Message();
					// With point fixed at 60, this sends code 4.
					if( point == 100 ){
						msg.what = 5;
					}else{
						msg.what = 4;
					}
					dlhandler.sendMessage( msg );
				}
			}
		}
		
		/**
		 * Synchronized because the timer thread and the thread running dbDownloadFinished can both
		 * call it.
		 */
		synchronized void checkFinish() {
			if (finishFlag) {
				LoadingActivity.this.finish();
			} else {
				finishFlag = true;
			}
		}
		
		//---------------------------------------------------
		// Invitationコードをインサートした結果の返り値
		//---------------------------------------------------
		@Override
		public void onInvitationFinish( boolean succeed ) {
			// On success the chain continues; on failure the code dialog is shown again.
			if( succeed ){
				dbDownloadFinished();
			}else{
				Message msg = new Message();
    			msg.what = 10;
    			dlhandler.sendMessage(msg);
			}
		}
		
		/** 新リリースの台詞があるか否かをチェック */
		private void checkNewReleaseMessage() {
			Log.v("checkNewReleaseMessage","checkNewReleaseMessage()");
			int totalLoginCount = this.getContext().getSharedPreferences( "pref", Context.MODE_PRIVATE ).getInt("TotalLoginCount",0);
			// Looks for packs with condition 8 whose parameter equals the new total login count.
			// On the 10th login, for example, characters with such packs with parameter 10 are
			// marked through Const.setNewReleaseMessageInfo.
			final String sql = String.format(
					"SELECT character_id, COUNT(*) FROM mimifuku_s_telephone_pack WHERE condition_id = %d AND condition_param = %d GROUP BY character_id "
					,8,totalLoginCount);
			final Cursor cursor = KoishiTelMainActivity.db.rawQuery( sql, null);
			try {
				while(cursor.moveToNext()) {
					int characterID = cursor.getInt(0);
					int count = cursor.getInt(1);
					if(count > 0) {
						Const.setNewReleaseMessageInfo(this.getContext(), characterID, 8);
					}
				}
			} finally {
				cursor.close();
			}
		}
	}
}
