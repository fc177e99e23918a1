/*
 * Runs a full-screen Twitter posting flow. TweetView lays a TwitterView over the standard
 * background, fills it with a share message, starts it with callTwitter(1) during construction,
 * and finishes the activity whenever the TwitterView reports it is done. Like SettingActivity, it
 * passes the callback URI's oauth_verifier to the TwitterView in onNewIntent, and in onResume
 * cancels a token fetch that is still waiting.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class TwitterActivity extends Activity {
	
	private TweetView mainView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Const.setFullscreen(this);
		
		mainView = new TweetView(this);
		
		Intent intent = getIntent();
		// getExtras gives null when the intent has no extras, and the text set in TweetView then
		// stays.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// This replaces the text only after TweetView's constructor has already called
			// callTwitter(1).
			mainView.twitterView.setText((String)bundle.get("default"));
		}
		
		setContentView(mainView);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Const.LOG("TwitterActivity onNewIntent !");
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
	                mainView.twitterView.startGetAccessToken(oAuthVerifier);
                }
            }
        }
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mainView != null){
	        if (mainView.twitterView.isWaitingForAuthCallback()) {
	        	mainView.twitterView.cancelGetAccessToken();
	        }
        }
    }
    
	@Override
	public void finish() {
		super.finish();
		// 終了時のアニメーションを設定
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}
	
	public class TweetView extends FrameLayout{
		
		TwitterView twitterView;
		
		public TweetView(Context context) {
			super(context);
			
			//背景に指定色（黒）を描画
			setBackgroundColor(0xff000000);
			
			RelativeLayout rl_topView = new RelativeLayout(context);
			rl_topView.setBackgroundResource(R.drawable.tel_bg2);
			rl_topView.setLayoutParams(new FrameLayout.LayoutParams(
					KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			
			addView(rl_topView);
			
			twitterView = new TwitterView(context);
			// Set before callTwitter(1) below, so a text is in place even when onCreate finds no
			// extras.
			twitterView.setText("イケメンからの疑似電話恋愛、ミミ恋！ http://share.example/app #mimikoi");
			twitterView.setLayoutParams(new FrameLayout.LayoutParams(
					KoishiTelMainActivity.terminalWidth, KoishiTelMainActivity.terminalHeight, Gravity.CENTER));
			// The flag argument is ignored; any finish of the TwitterView closes this activity.
			twitterView.setTwitterFinishListener(new TwitterView.OnTwitterFinishListener(){
				@Override
				public void onTwitterFinishListener(int flag) {
					finish();
				}
			});
				    
			addView(twitterView);
			
			// Called while the view is still being built, before onCreate reaches setContentView.
			twitterView.callTwitter(1);
		}
		
	}
	
}
