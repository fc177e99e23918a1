/*
 * Shows a rewarded video ad on a black full-screen activity and records the reward. The caller
 * passes a reward mode in the intent extras, plus a character ID for the call-off mode. The mode
 * picks the trigger key, the reward key and the analytics event. A successful trigger load leads
 * straight into showing the ad. A completed reward judge sets a preference flag and, for call-off,
 * also clears that character's arrival flag in the shared database. The activity closes itself
 * when the ad landing page closes or fails, or after the user confirms a load-failure dialog.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amoad.amoadsdk.AMoAdSdk;
import com.amoad.amoadsdk.video.APVideoLPEventListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoReward;
import com.amoad.amoadsdk.video.APVideoTrigger;

public class AMoAdRewardActivity extends Activity
{
    /**
     * Extra keys and mode values the launching code must use; the mode is read back with a cast to
     * Integer, so the extra has to be stored as an int.
     */
    public static final String IntentKey_RewardMode = "rewardMode";
    public static final String IntentKey_CharacterID = "characterID";
    public static final int RewardMode_Continue = 1;
    public static final int RewardMode_CallOff = 2;
    /**
     * Stays 0 until onCreate reads the extra. Any value other than RewardMode_Continue selects the
     * call-off trigger and reward keys, but only the two defined modes send analytics or grant a
     * reward.
     */
    public int rewardMode = 0;
    public int characterID = 0;

    /**
     * Set in onLoadTrigger and read by onTriggerClick, which is only called right after it is set.
     */
    APVideoTrigger videoTrigger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // フルスクリーン
        Const.setFullscreen(this);

        // 背景
        FrameLayout v = new FrameLayout(this);
        v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setBackgroundColor(Color.BLACK);
        setContentView(v);

        // 起動パラメータを取得
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        rewardMode = (Integer) bundle.get(IntentKey_RewardMode);
        if (RewardMode_CallOff == rewardMode)
        {
            // Read only in call-off mode because only that reward path uses it; in continue mode
            // it stays 0.
            characterID = (Integer) bundle.get(IntentKey_CharacterID);
        }

        // トリガーをロード
        loadTrigger();

        // Analytics
        if (RewardMode_Continue == rewardMode)
        {
            // コンテニュー
            Const.sendAnalytics(this, "MovieAD_Continue");
        }
        else if (RewardMode_CallOff == rewardMode)
        {
            // 着信お断り
            Const.sendAnalytics(this, "MovieAD_IncomeOFF");
        }

    }

    @Override
    public void finish()
    {
        super.finish();
        // Applied after super.finish so the close animation replaces the default exit transition;
        // every exit path here, including the SDK listener callbacks, goes through this override.
        this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    void loadTrigger()
    {
        // AMoAdSDKのトリガーキー
        String triggerKey = (RewardMode_Continue == rewardMode) ? "CONTINUE_TRIGGER_KEY" : "CALL_OFF_TRIGGER_KEY";

        // Callback-driven: on success the trigger is stored and the ad is shown at once, and on
        // failure the user gets a dialog.
        AMoAdSdk.loadTrigger(triggerKey, new APVideoLoadTriggerListener()
                {
                    @Override
                    public void onLoadTrigger(APVideoTrigger trigger)
                    {
                        // 動画広告の取得に成功した際に呼ばれます。
                        Log.v("AMoAdSdk", "onLoadTrigger :" + trigger);
                        videoTrigger = trigger;

                        // 広告LP終了時の処理を登録
                        AMoAdSdk.addLPEventListener(new APVideoLPEventListener()
                        {
                            @Override
                            public void onClose() {
                                Log.v("AMoAdSdk", "APVideoLPEventListener onClose.");
                                finish();
                            }

                            @Override
                            public void onFailure(String errMessage) {
                                Log.v("AMoAdSdk", "APVideoLPEventListener onFailure : " + errMessage);
                                finish();
                            }
                        });

                        // 広告を表示
                        onTriggerClick();
                    }

                    @Override
                    public void onFailedToLoadTrigger(String triggerKey, String errMsg)
                    {
                        // 動画広告の取得に失敗した際に呼ばれます。
                        Log.v("AMoAdSdk", "onFailedToLoadTrigger :" + errMsg);

                        // ダイアログを表示
                        Handler hdl = new Handler();
                        // The dialog is posted to a Handler bound to the current thread's Looper
                        // rather than built inline, so it appears on a later pass of that message
                        // loop.
                        hdl.post(new Runnable(){
                            @Override
                            public void run()
                            {
                                AlertDialog.Builder ad = new AlertDialog.Builder(AMoAdRewardActivity.this);
                                ad.setMessage("動画の取得に失敗しました。\n再度お試し下さい。");
                                // Not cancelable, so the back key cannot dismiss it; the OK button
                                // is the only way out, and it finishes the activity.
                                ad.setCancelable(false);
                                ad.setNegativeButton("OK", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    finish();
                                    }
                                });
                                ad.show();
                            }
                        });
                    }
                }
        );
    }

    void onTriggerClick()
    {
        // The "UUID" preference is passed to the SDK as the user identifier; if it was never
        // stored, an empty string is sent.
        SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
        Log.v("AMoAdSdk", "onTriggerClick() : " + sp.getString("UUID", ""));

        // 報酬判定をするためのRewardKeyを登録する一意のキーです。
        String rewardKey = (RewardMode_Continue == rewardMode) ? "CONTINUE_REWARD_KEY" : "CALL_OFF_REWARD_KEY";

        // The reward is applied in onCompletedRewardJudge. A failed view is only logged, and that
        // callback does not finish the activity.
        AMoAdSdk.onTriggerClick(this, videoTrigger, sp.getString("UUID", ""), rewardKey,
                new APVideoOnTriggerClickListener() {
                    @Override
                    public void onCompletedRewardJudge(APVideoReward reward)
                    {
                        // 報酬判定が完了した際に呼ばれます。
                        if(RewardMode_Continue == rewardMode)
                        {
                            SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putBoolean("ContinueFlag", true);
                            // commit writes to storage synchronously, so the flag is on disk when
                            // this callback returns.
                            spe.commit();
                        }
                        else if (RewardMode_CallOff == rewardMode)
                        {
                            SharedPreferences sp = getSharedPreferences("pref", MODE_PRIVATE);
                            SharedPreferences.Editor spe = sp.edit();
                            // The key is per character; for example, characterID 5 gives
                            // "kPreferences_ChangeCalling5".
                            spe.putBoolean("kPreferences_ChangeCalling" + characterID, true);
                            spe.commit();

                            // DBのarrival_flagを`0`にする。
                            KoishiTelMainActivity.db.beginTransaction();
                            try
                            {
                                String sqlstr = String.format("UPDATE mimifuku_d_telephone_character_info SET arrival_flag = %d WHERE character_id = %d ",0, characterID);
                                KoishiTelMainActivity.db.execSQL(sqlstr);
                                KoishiTelMainActivity.db.setTransactionSuccessful();
                            }
                            finally {
                                // endTransaction commits only if setTransactionSuccessful was
                                // reached, so an exception from execSQL rolls the update back.
                                KoishiTelMainActivity.db.endTransaction();
                            }
                        }
                    }

                    @Override
                    public void onFailedToViewdAd(String errMsg)
                    {
                        // 広告の表示が失敗した際に呼ばれます。
                        Log.v("AMoAdSdk", "onFailedToViewdAd :" + errMsg);
                    }
                });
    }

}
