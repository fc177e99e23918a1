/*
 * Builds a full-screen overlay that lets the user turn off incoming calls for one character,
 * either by picking a favourite message and posting it through TwitterView or, when the
 * "AMoAdEnable" preference is true, by watching a reward video. The constructor builds every view
 * and runs the database queries. The list dialog, setMessage and the post button all share
 * selectedMessageIndex, where 0 means the placeholder entry. A post that reports flag 3 stores a
 * per-character preference and fades the overlay out through closeWindow. The constructor leaves
 * the overlay INVISIBLE, so it appears only once something else makes it visible.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommunicatingSelectMessagePopup extends FrameLayout {

	/**
	 * Used both in the SQL queries and in the preference key written after a successful post.
	 */
	int characterID = 0;
	List<String> messageList;
	TextView messageText;
	/**
	 * This is a position in messageList and is set only through setMessage, using either 0 or a
	 * position chosen in the list dialog.
	 */
	int selectedMessageIndex = 0; // 0だと未選択状態
	View self;

	public CommunicatingSelectMessagePopup(Context context, int characterIDParam) {
		super(context);
		
		characterID = characterIDParam;
		self = this;
		
		// 好きなメッセージリストの作成
		messageList = new ArrayList<String>();
		// The placeholder takes position 0, so the dialog's item positions match messageList
		// indexes, and index 0 counts as "nothing chosen".
		messageList.add("未選択");
		String sqlstr = "";
		sqlstr += "SELECT pack_name FROM mimifuku_s_telephone_pack ";
		sqlstr += "WHERE character_id = " + characterIDParam + " ";
		sqlstr += "AND list_flag = 1 ";
		sqlstr += "ORDER BY pack_id ";
		// Returns the character's rows with list_flag 1, in pack_id order; if there are none, the
		// list holds only the placeholder and the post button can never get past its check.
		Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
		while (cursor.moveToNext()) {
			messageList.add(cursor.getString(0));
		}
		cursor.close();
		
		// Starts hidden and covers the whole terminal size with white at alpha 179 of 255, which
		// is about 70% opaque.
		setVisibility(View.INVISIBLE);
		setBackgroundColor(Color.argb(179, 255, 255, 255));
		setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
		
		SharedPreferences sp =  getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
		
		// 表示部分
		final FrameLayout mainPopup = new FrameLayout(context);
		// With the video option on, the frame image is taller (644 versus 535, each doubled) to
		// leave room for the extra button placed further down.
		if (sp.getBoolean("AMoAdEnable", false)) {
			// 広告ブロックのあるなしで画像サイズが変わる
			mainPopup.setBackgroundResource(R.drawable.pop_select_frame2);
			mainPopup.setLayoutParams(new FrameLayout.LayoutParams(Const.getRatioValue(518 * 2), Const.getRatioValue(644 * 2), Gravity.CENTER));
		} else {
			mainPopup.setBackgroundResource(R.drawable.pop_select_frame);
			mainPopup.setLayoutParams(new FrameLayout.LayoutParams(Const.getRatioValue(518 * 2), Const.getRatioValue(535 * 2), Gravity.CENTER));
		}
		// 閉じるボタン
		View closeButton = new View(context);
		closeButton.setBackgroundResource(R.drawable.bt_pop_close);
		FrameLayout.LayoutParams flp_closeButton = new FrameLayout.LayoutParams(Const.getRatioValue(86 * 2), Const.getRatioValue(45 * 2), Gravity.RIGHT | Gravity.TOP);
		flp_closeButton.setMargins(0, Const.getRatioValue(18 * 2), Const.getRatioValue(24 * 2), 0);
		closeButton.setLayoutParams(flp_closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWindow();
			}
		});
		mainPopup.addView(closeButton);
		
		// 説明文章
		TextView explanatory = new TextView(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Const.getRatioValue(448 * 2), LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		flp.setMargins(0, Const.getRatioValue(110 * 2), 0, 0);
		explanatory.setLayoutParams(flp);
		explanatory.setTextSize(17);
		explanatory.setTextColor(Color.BLACK);
		explanatory.setGravity(Gravity.TOP | Gravity.LEFT);
		sqlstr = "";
		sqlstr += "SELECT character_name FROM mimifuku_telephone_basic ";
		sqlstr += "WHERE character_id = " + characterIDParam + " ";
		cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
		cursor.moveToNext();
		// The explanation mentions the video option only when its button will actually be added
		// below.
		if (sp.getBoolean("AMoAdEnable", false)) {
			explanatory.setText(cursor.getString(0) + "ちゃんの着信をオフにするには、好きなメッセージを投稿して頂くか、動画を見て頂く必要があります。");
		} else {
			explanatory.setText(cursor.getString(0) + "ちゃんの着信をオフにするには、好きなメッセージを投稿して頂く必要があります。");
		}
		cursor.close();
		mainPopup.addView(explanatory);
		
		// 好きなメッセージを選択する窓
		FrameLayout messageBox = new FrameLayout(context);
		messageBox.setBackgroundResource(R.drawable.bt_select_mess);
		FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(Const.getRatioValue(415 * 2), Const.getRatioValue(49 * 2), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		flp1.setMargins(0, Const.getRatioValue(290 * 2), 0, 0);
		messageBox.setLayoutParams(flp1);
		messageText = new TextView(context);
		FrameLayout.LayoutParams flp_text = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		flp_text.setMargins(0, 0, Const.getRatioValue(25 * 2), 0);
		messageText.setLayoutParams(flp_text);
		messageText.setTextSize(17);
		messageText.setTextColor(Color.BLACK);
		messageText.setGravity(Gravity.CENTER);
		messageBox.addView(messageText);
		messageBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] itemState;
				itemState = messageList.toArray(new String[0]);
				// A one-element array lets the anonymous listener change the value; it starts at
				// the current choice, so opening and cancelling the dialog changes nothing.
				final int[] checkedIndex = { selectedMessageIndex };
				new AlertDialog.Builder(getContext())
	            .setTitle("好きなメッセージを選択して下さい。")
	            .setSingleChoiceItems(itemState, selectedMessageIndex, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// A tapped item is only checked. The positive button stores it and
	                	// refreshes the box; closing the dialog otherwise keeps the earlier choice.
	                	checkedIndex[0] = which;
	                }
	            })
	            .setPositiveButton("設定する", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	setMessage(checkedIndex[0]);
	                }
	            })
	            .show();
			}
		});
		mainPopup.addView(messageBox);
		
		// Twitter投稿
		final TwitterView twitterView = new TwitterView(getContext());
		twitterView.setLayoutParams(new FrameLayout.LayoutParams(KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
		twitterView.setTwitterFinishListener(new TwitterView.OnTwitterFinishListener() {
			@Override
			public void onTwitterFinishListener(int flag) {
				// Any other flag value leaves the overlay open and the preference untouched; for
				// character 5 the key written is "kPreferences_ChangeCalling5", and commit writes
				// it synchronously before the fade starts.
				if (flag == 3) {
					// 着信フラグONを設定
					SharedPreferences sp = getContext().getSharedPreferences("pref", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("kPreferences_ChangeCalling" + characterID, true);
					editor.commit();
					closeWindow();
				}
			}
		});
		
		View button = new View(context);
		button.setBackgroundResource(R.drawable.bt_select_twit);
		FrameLayout.LayoutParams flp_twitterButton = new FrameLayout.LayoutParams(Const.getRatioValue(415 * 2), Const.getRatioValue(49 * 2), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		flp_twitterButton.setMargins(0, Const.getRatioValue(369 * 2), 0, 0);
		button.setLayoutParams(flp_twitterButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index 0 is the placeholder entry, so posting it is refused.
				if (selectedMessageIndex == 0) {
					// メッセージが選択されていない
					new AlertDialog.Builder(getContext())
			        	.setMessage("先に好きなメッセージを選択して下さい。")
			        	.setNegativeButton("OK", null)
			        	.show();
					return;
				}
				String sqlstr = "SELECT BASIC.character_name, ACTOR.name FROM mimifuku_telephone_basic BASIC ";
				// The LEFT JOIN still returns the character row when there is no matching actor;
				// the actor column is then null, and string concatenation renders it as the text
				// null.
				sqlstr += "LEFT JOIN mimifuku_s_voice_actor ACTOR ON (BASIC.actor_id = ACTOR.actor_id) ";
				sqlstr += "WHERE BASIC.character_id = " + characterID + " ";
				Cursor cursor = KoishiTelMainActivity.db.rawQuery(sqlstr, null);
				cursor.moveToNext();
				// The post text is character name, then actor name in parentheses, then the chosen
				// message in 「」, then a fixed suffix.
				String fixedMessage = "ミミ恋内、お気に入りメッセージを紹介！" + cursor.getString(0) + "(" + cursor.getString(1) + ")「" + messageList.get(selectedMessageIndex) + "」 http://goo.gl/zhKxE1 #mimikoi";
				cursor.close();
				twitterView.setFix(fixedMessage);
				// twitterView is a child of this overlay, added after mainPopup, so it draws on
				// top of the popup.
				twitterView.callTwitter(1); // Twitter起動要求
			}
		});
		mainPopup.addView(button);
		
		if (sp.getBoolean("AMoAdEnable", false)) {
			// 動画ボタンが有効
			View btn = new View(context);
			btn.setBackgroundResource(R.drawable.bt_select_video);
			FrameLayout.LayoutParams flp_btn = new FrameLayout.LayoutParams(Const.getRatioValue(416 * 2), Const.getRatioValue(49 * 2), Gravity.CENTER_HORIZONTAL);
			flp_btn.setMargins(Const.getRatioValue(0), Const.getRatioValue(478 * 2), 0, 0);
			btn.setLayoutParams(flp_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 動画を再生
					Intent i = new Intent(getContext(), AMoAdRewardActivity.class);
					i.putExtra(AMoAdRewardActivity.IntentKey_RewardMode, AMoAdRewardActivity.RewardMode_CallOff);
					i.putExtra(AMoAdRewardActivity.IntentKey_CharacterID, characterID);
					getContext().startActivity(i);
					// The overlay closes right after the reward activity starts; that activity
					// receives the mode and the character id, so nothing here waits for the video
					// to finish.
					closeWindow();
				}
			});
			mainPopup.addView(btn);
		}
		
		addView(mainPopup);
		// Added last so it stacks above mainPopup.
		addView(twitterView);

		// 初期状態でメッセージを設定しておく（未選択）
		setMessage(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch stops taps from reaching the views behind the overlay.
		return true;
	}
	
	/**
	 * messageIndex must be between 0 and messageList.size() - 1; otherwise get throws.
	 */
	private void setMessage(int messageIndex) {
		selectedMessageIndex = messageIndex;
		messageText.setText(messageList.get(selectedMessageIndex));
	}
	
	private void closeWindow() {
		// Fades from opaque to transparent over 300 ms; the view is hidden in onAnimationEnd
		// because otherwise it would show again at full alpha once the animation ends.
		AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
		fadeout.setDuration(300);
		fadeout.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				self.setVisibility(View.INVISIBLE);
			}
		});
		self.startAnimation(fadeout);
	}

}
