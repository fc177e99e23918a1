/*
 * Shows a modal AlertDialog with a large spinner, and optionally a message above it, while a web
 * connection is running. A single dialog field holds the dialog that is currently shown. Each show
 * call first dismisses any earlier dialog, and deleteConnectionDialog dismisses the dialog and
 * clears the field, so calling it twice does nothing more. CustomIndicatorView stacks a message
 * frame above a spinner frame in a vertical layout.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * @brief Web接続中のインジケータ表示を行う
 */
public class ConnectionDialog {

	/// インジケータView
	private AlertDialog dialog = null;
	
	/**
	 * @brief ctor
	 */
	public ConnectionDialog(){
		dialog = null;
	}
	
	/**
	 * @brief インジケータ表示用関数
	 * 
	 *        Web接続を開始する前に呼び出してください
	 * @param context アクティビティのインスタンス(NON NULL)
	 */
	public void showConnectionDialog(Context context){
		// Dismissing the earlier dialog first keeps one dialog on screen and leaves no dialog
		// shown without a reference that could close it.
		if(dialog!=null) deleteConnectionDialog();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("通信中");
		CustomIndicatorView indicatorView = new CustomIndicatorView(context);
		// GONE hides the message frame and removes its space from the layout, leaving only the
		// spinner.
		indicatorView.setMessageViewVisible(View.GONE);
		dialogBuilder.setView(indicatorView);
		// A dialog that cannot be cancelled cannot be closed with the back key, so only
		// deleteConnectionDialog removes it.
		dialogBuilder.setCancelable(false);
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * @brief インジケータ表示用関数（メッセージ指定）
	 * 
	 *        Web接続を開始する前に呼び出してください
	 * @param context アクティビティのインスタンス(NON NULL)
	 * @param message メッセージ
	 */
	public void showConnectionDialog(Context context, String message){
		if(dialog!=null) deleteConnectionDialog();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("通信中");
		CustomIndicatorView indicatorView = new CustomIndicatorView(context);
		// Unlike the other overload, this one shows the message frame and fills in the given text.
		indicatorView.setMessageViewVisible(View.VISIBLE);
		indicatorView.setMessage(message);
		dialogBuilder.setView(indicatorView);
		dialogBuilder.setCancelable(false);
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * @brief インジケータ表示を削除
	 * 
	 *        Web接続が完了したときに呼び出してください
	 */
	public void deleteConnectionDialog(){
		// The null check makes the call do nothing when no dialog is shown.
		if(dialog!=null){
			dialog.dismiss();
			// Clearing the field lets the next show call skip the dismissal step.
			dialog = null;		
		}
	}
	
	/**
	 * カスタムインジケーター
	 */
	private class CustomIndicatorView extends LinearLayout{ 
	
		/// メッセージ表示部分BaseView
		private FrameLayout messageBaseView = null; 
		/// インジケータベースView
		private FrameLayout indictorBaseView = null; 
		/// メッセージView
		private TextView messageView = null; 
		
		/**
		 * @brief ctor
		 */
		public CustomIndicatorView(Context context){ 
			super(context);
			// Colour 0 is fully transparent, so the dialog's own background shows through.
			this.setBackgroundColor(0);
			this.setOrientation(LinearLayout.VERTICAL);
			
			// メッセージBase
			messageBaseView = new FrameLayout(context); 
			LinearLayout.LayoutParams llp_messageBaseView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp_messageBaseView.setMargins(0, Const.getRatioValue(10), 0, 0);
			messageBaseView.setLayoutParams(llp_messageBaseView);
					
			// メッセージView
			messageView = new TextView(context); 
			messageView.setPadding(Const.getRatioValue(10), Const.getRatioValue(6), Const.getRatioValue(10), Const.getRatioValue(6));
			FrameLayout.LayoutParams flp_messageView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			messageView.setLayoutParams(flp_messageView);
			// COMPLEX_UNIT_PX makes the scaled value a pixel size rather than an sp size.
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Const.getRatioValueFloat(24 * 2));
			messageView.setTextColor(Color.argb(255, 0, 0, 0));
			messageView.setTypeface(Typeface.DEFAULT);
			messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			messageBaseView.addView(messageView);
			addView(messageBaseView);
			
			// インジケータ表示Base
			indictorBaseView = new FrameLayout(context); 
			LinearLayout.LayoutParams llp_indicatorBaseLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Equal margins above and below give the spinner space inside the dialog.
			llp_indicatorBaseLayout.setMargins(0, Const.getRatioValue(20), 0, Const.getRatioValue(20));
			indictorBaseView.setLayoutParams(llp_indicatorBaseLayout);
			
			// インジケータView
			ProgressBar indicatorView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			FrameLayout.LayoutParams flp_indicatorView = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			indicatorView.setLayoutParams(flp_indicatorView);
			indictorBaseView.addView(indicatorView);
			addView(indictorBaseView);
		}
		
		/**
		 * メッセージViewの表示設定
		 * @param visible View.VISIBLE : 表示
		 *                View.GONE : 表示しない
		 */
		public void setMessageViewVisible(int visible){
			// Takes a View visibility constant; the show methods pass VISIBLE or GONE.
			messageBaseView.setVisibility(visible);
		}
		
		/**
		 * メッセージ設定
		 * @param message 表示するメッセージ
		 */
		public void setMessage(String message){
			messageView.setText(message);
		}
	}	
}
