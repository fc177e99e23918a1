/*
 * Builds the loading layout in code: a background image with a single-line title box and a tip
 * body box below it. It fills both boxes from matching positions in the tip_titles and tips string
 * arrays, and saves the chosen index under "TipID" in the "pref" preferences. While shown, the
 * screen is kept on, Back presses are swallowed, and leaving plays the activity_direct_action
 * transition for both enter and exit.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Loading screen that shows one random tip. One second after each resume it moves on to
 * KoishiTelMainActivity, unless it is paused before then.
 */
public class LightweightLoadingActivity extends Activity{
	// The pending move to the main screen; onPause removes it.
	private final Handler handler = new Handler();
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Const.setFullscreen(this);
		// FLAG_KEEP_SCREEN_ON stops the display from sleeping while the delayed hand-off is
		// pending.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	    LoadingView mainView = new LoadingView(this);
	    setContentView(mainView);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The 1000 ms delay is posted on each onResume and removed in onPause.
		handler.postDelayed(new Runnable()
		{
		    public void run()
		    {
		    	// The main screen is started first and then this activity finishes, so the loading
		    	// screen is not left in the back stack.
		    	Intent intent = new Intent(LightweightLoadingActivity.this, KoishiTelMainActivity.class);
		    	startActivity(intent);
		    	finish();
		    }
		}, 1000);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Passing null as the token removes every pending callback on this handler. A paused
		// screen therefore never launches the main screen, and the next onResume starts a fresh
		// full second.
		handler.removeCallbacksAndMessages(null);
	}
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.activity_direct_action, R.anim.activity_direct_action);
	}
	/**
	 * Only the press-down of Back is consumed (returns true); every other key event and action
	 * goes to the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if(action==KeyEvent.ACTION_DOWN){
			switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_BACK:	//戻るキーを無効化
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	 
	
    /**
     * The view that holds the tip text; its constructor also picks and stores the tip.
     */
    private class LoadingView extends FrameLayout{
    	private TextView titleText;
    	private TextView tipsText;
    	private int tipID;
    	
        public LoadingView(Context context)
        {
        	super(context);
        	setBackgroundColor(Color.BLACK);
        	RelativeLayout rl_topView = new RelativeLayout(context);
        	rl_topView.setBackgroundResource(R.drawable.info);
        	rl_topView.setLayoutParams(new FrameLayout.LayoutParams(Const.terminalWidth, Const.terminalHeight,Gravity.CENTER));
        	
        	FrameLayout fl_title = new FrameLayout(context);
        	// The title and tip boxes are the same size (804 by 650 ratio units) and share a left
        	// margin of 136; the tip box starts 100 units lower.
        	RelativeLayout.LayoutParams rlp_title = new RelativeLayout.LayoutParams(Const.getRatioValue(804), Const.getRatioValue(650));
        	rlp_title.setMargins(Const.getRatioValue(136), Const.getRatioValue(684),0 , 0);
        	fl_title.setLayoutParams(rlp_title);
        	titleText = new TextView(context);
        	titleText.setTextSize(16);
    		titleText.setSingleLine();
    		titleText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    		titleText.setGravity(Gravity.CENTER);
    		titleText.setTextColor(Color.BLACK);
    		fl_title.addView(titleText);
    		rl_topView.addView(fl_title);
    		
        	FrameLayout fl_tips = new FrameLayout(context);
        	RelativeLayout.LayoutParams rlp_tips = new RelativeLayout.LayoutParams(Const.getRatioValue(804), Const.getRatioValue(650));
        	rlp_tips.setMargins(Const.getRatioValue(136), Const.getRatioValue(784),0 , 0);
        	fl_tips.setLayoutParams(rlp_tips);
        	tipsText = new TextView(context);
        	tipsText.setTextSize(16);
        	tipsText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    		tipsText.setGravity(Gravity.TOP | Gravity.LEFT);
    		tipsText.setTextColor(Color.BLACK);
    		fl_tips.addView(tipsText);
    		rl_topView.addView(fl_tips);

    	  	
        	addView(rl_topView);
        	String[] titles  = getResources().getStringArray(R.array.tip_titles);
        	String[] tips  = getResources().getStringArray(R.array.tips);
        	
        	Random rand = new Random();
        	// nextInt gives an index from 0 up to tips.length - 1, so titles needs at least as
        	// many entries as tips. An empty tips array makes nextInt throw
        	// IllegalArgumentException.
        	tipID = rand.nextInt(tips.length);
        	titleText.setText(titles[tipID]);
        	tipsText.setText(tips[tipID]);
        	
        	SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        	// commit() writes synchronously before the constructor returns; its boolean result is
        	// ignored.
        	sp.edit().putInt("TipID", tipID).commit();
        }
    }
}
