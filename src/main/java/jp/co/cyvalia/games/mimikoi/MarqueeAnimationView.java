/*
 * Shows a half-transparent black strip with white text that slides from the right edge until it is
 * fully off the left, and repeats forever. The text is in a horizontal LinearLayout inside a
 * HorizontalScrollView that swallows touches, so only the animation moves it.
 * setTextAndStartAnimation splits the text into TextViews of up to 20 characters, adds them to
 * those already in ll_texts, and starts the animation. stopAnimation detaches it.
 */
package jp.co.cyvalia.games.mimikoi;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MarqueeAnimationView extends RelativeLayout{


	//グルグルと無限にまわるマーキーを表示する。
	LinearLayout ll_texts;
	
	public MarqueeAnimationView(Context context){
		super(context);
		setBackgroundColor(Color.argb(128,0,0,0));
	    
	    HorizontalScrollView sv = new HorizontalScrollView(context);
	    // Returning true consumes every touch, so the user can never scroll the text by finger.
	    sv.setOnTouchListener(new View.OnTouchListener() {												//HorizontalScrollViewのタッチをスルー
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
        sv.setHorizontalScrollBarEnabled(false);
        sv.setHorizontalFadingEdgeEnabled(false);
        sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(sv);
        
	    ll_texts = new LinearLayout(context);
	    ll_texts.setOrientation(LinearLayout.HORIZONTAL);
	    
	    sv.addView(ll_texts);
	}
	public void setTextAndStartAnimation(String text){
		int length = text.length();
		// The travel width is estimated at 45 ratio units per character of the whole text, not
		// measured from the laid-out views.
		int width = Const.getRatioValue(text.length() * 45);
		int index = 0;
		while(index < length){
			
			String str;
			// Example: a 45-character text gives chunks 0–20 and 20–40, then at index 40 only 5
			// remain (not more than 20), so substring(40) takes the rest.
			if(length - index > 20){
				str = text.substring(index, index + 20);
			}else{
				str = text.substring(index);
			}
			index += 20;
			TextView textView = new TextView(getContext());
			textView.setSingleLine();
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setText(str);
			textView.setTextColor(Color.WHITE);
			ll_texts.addView(textView);
		}
		
		
		// The animation starts at x = terminalWidth, just past the right edge, and ends at -width,
		// where the estimated text is wholly off the left.
		TranslateAnimation anim = new TranslateAnimation(KoishiTelMainActivity.terminalWidth, -width, 0, 0);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		// The duration is 8 ms per pixel of travel, and with the linear interpolator the speed
		// stays constant. If terminalWidth is 1080 and width is 2000, one pass takes (1080 + 2000)
		// × 8 = 24640 ms.
		anim.setDuration((KoishiTelMainActivity.terminalWidth + width) * 8);
		ll_texts.startAnimation(anim);
	}
	public void stopAnimation(){
		ll_texts.setAnimation(null);
	}
}
