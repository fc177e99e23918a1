/*
 * Registers a Twitter account by OAuth and posts text through twitter4j, reporting each outcome as
 * a flag to the listener. When no access token is stored, callTwitter starts authorisation: a
 * worker fetches a request token, then the main thread parks this view in waitingView and opens
 * the authorisation page in a browser. The host later passes the verifier to startGetAccessToken,
 * which stores the token and secret in "pref" and either finishes or shows the form. Network work
 * runs through runInBackground, and every UI step is posted back to the main-thread handler.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitterのアカウント登録と投稿を行うオーバーレイ.
 * 投稿フォームを出すまでは非表示。エンドポイントはtwitter4jの設定（システムプロパティ）に従う。
 */
public class TwitterView extends FrameLayout implements View.OnClickListener {

	public interface OnTwitterFinishListener {
		// 3:投稿完了 1:アカウント登録完了 2:キャンセル 0:失敗
		void onTwitterFinishListener(int flag);
	}

	/**
	 * These are set on every Twitter instance that newTwitter creates.
	 */
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/** ブラウザでの認証を待っているView（認証はアプリ全体で一度に一つ） */
	private static TwitterView waitingView = null;

	private final String callbackUri;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ConnectionDialog connectionDialog = new ConnectionDialog();
	private OnTwitterFinishListener listener;
	/**
	 * Kept across the browser round trip; startGetAccessToken reads it on the waiting view to
	 * choose between finishing and showing the form.
	 */
	private int mode;
	private Twitter twitter;
	/**
	 * Both are set on the worker in startAuthorization and reused by startGetAccessToken, which
	 * needs this same request token.
	 */
	private RequestToken requestToken;
	private EditText tweetText;

	public TwitterView(Context context) {
		super(context);
		// ホストのActivityがManifestで受け取るコールバック
		callbackUri = "twitter-callback://" + context.getClass().getSimpleName().toLowerCase(Locale.US);

		// An alpha of 179 out of 255 dims the screen behind the form to about 70 percent black.
		setBackgroundColor(Color.argb(179, 0, 0, 0));
		setVisibility(View.INVISIBLE);

		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams flp_form = new FrameLayout.LayoutParams(Const.getRatioValue(1000), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		form.setLayoutParams(flp_form);
		form.setPadding(Const.getRatioValue(30), Const.getRatioValue(30), Const.getRatioValue(30), Const.getRatioValue(30));

		tweetText = new EditText(context);
		tweetText.setTextColor(Color.BLACK);
		tweetText.setMinLines(3);
		form.addView(tweetText);

		LinearLayout buttons = new LinearLayout(context);
		String[] buttonName = { "キャンセル", "投稿" };
		for (int cnt = 0; cnt < buttonName.length; cnt++) {
			Button button = new Button(context);
			button.setText(buttonName[cnt]);
			// ID 0 is cancel and ID 1 is post, which onClick relies on.
			button.setId(cnt);
			button.setOnClickListener(this);
			buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		form.addView(buttons);
		addView(form);
	}

	public void setTwitterFinishListener(OnTwitterFinishListener listener) {
		this.listener = listener;
	}

	/** 編集できる投稿文 */
	public void setText(String text) {
		tweetText.setText(text);
		tweetText.setEnabled(true);
	}

	/** そのまま投稿する文 */
	public void setFix(String text) {
		tweetText.setText(text);
		tweetText.setEnabled(false);
	}

	/** mode 0:アカウント登録 1:投稿 */
	public void callTwitter(int mode) {
		this.mode = mode;
		SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		// With no stored token, authorisation comes first whatever the mode, and the mode is
		// remembered for afterwards.
		if (sp.getString("TwitterAccessToken", "").length() == 0) {
			startAuthorization();
		} else if (mode == 1) {
			showForm();
		} else {
			new AlertDialog.Builder(getContext()).setMessage("Twitterアカウントは登録済みです。")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish(1);
						}
					}).setCancelable(false).show();
		}
	}

	public boolean validateAuthCallbackUri(Uri uri) {
		return uri.toString().startsWith(callbackUri);
	}

	public boolean isWaitingForAuthCallback() {
		return waitingView != null;
	}

	/** 認証を待っていたViewでアクセストークンを取得する */
	public void startGetAccessToken(final String verifier) {
		// The static is cleared before the exchange so a repeated callback finds nothing. The work
		// uses the waiting view's fields, so any instance can receive the verifier.
		final TwitterView view = waitingView;
		waitingView = null;
		if (view == null) {
			return;
		}
		view.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = view.twitter.getOAuthAccessToken(view.requestToken, verifier);
					// commit writes synchronously on the worker thread before the UI step is
					// posted.
					view.getContext().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
							.putString("TwitterAccessToken", accessToken.getToken())
							.putString("TwitterAccessTokenSecret", accessToken.getTokenSecret())
							.commit();
					view.handler.post(new Runnable() {
						@Override
						public void run() {
							if (view.mode == 0) {
								view.finish(1);
							} else {
								view.showForm();
							}
						}
					});
				} catch (Exception e) {
					view.failed(e);
				}
			}
		});
	}

	public void cancelGetAccessToken() {
		TwitterView view = waitingView;
		waitingView = null;
		if (view != null) {
			// Cancelling reports flag 2 on the view that was waiting.
			view.finish(2);
		}
	}

	private void startAuthorization() {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					twitter = newTwitter();
					requestToken = twitter.getOAuthRequestToken(callbackUri);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Set on the main thread only after the request token exists, so
							// isWaitingForAuthCallback turns true only as the browser is opened.
							waitingView = TwitterView.this;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
							getContext().startActivity(intent);
						}
					});
				} catch (Exception e) {
					failed(e);
				}
			}
		});
	}

	private void showForm() {
		setVisibility(View.VISIBLE);
	}

	private void tweet() {
		// The text is read on the main thread before the worker starts, since the worker must not
		// touch views.
		final String text = tweetText.getText().toString();
		final SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Twitter twitter = newTwitter();
					twitter.setOAuthAccessToken(new AccessToken(sp.getString("TwitterAccessToken", ""), sp.getString("TwitterAccessTokenSecret", "")));
					twitter.updateStatus(text);
					handler.post(new Runnable() {
						@Override
						public void run() {
							finish(3);
						}
					});
				} catch (Exception e) {
					failed(e);
				}
			}
		});
	}

	private static Twitter newTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}

	/** 通信中ダイアログを出してバックグラウンドで実行し、終わったら消す */
	private void runInBackground(final Runnable task) {
		// task posts its own result before this method posts the dialog removal, and the main
		// thread runs them in that order.
		connectionDialog.showConnectionDialog(getContext());
		new Thread(new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.post(new Runnable() {
					@Override
					public void run() {
						connectionDialog.deleteConnectionDialog();
					}
				});
			}
		}).start();
	}

	private void failed(Exception e) {
		e.printStackTrace();
		handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getContext()).setMessage("Twitterとの通信に失敗しました。")
						.setPositiveButton("OK", null).show();
				finish(0);
			}
		});
	}

	/**
	 * Hides the view on every outcome; the listener is optional.
	 */
	private void finish(int flag) {
		setVisibility(View.INVISIBLE);
		if (listener != null) {
			listener.onTwitterFinishListener(flag);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 1) {
			tweet();
		} else {
			// Any other ID, which is the cancel button, reports flag 2.
			finish(2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// フォーム表示中は下の画面に触らせない
		return getVisibility() == View.VISIBLE;
	}
}
