/*
 * Downloads a list of files from the game server into a hidden folder on external storage using a
 * background thread, while a non-cancelable horizontal progress dialog is shown, and reports the
 * outcome on the thread that built the object. getData takes two parallel lists, file paths at
 * index 0 and Integer sizes at index 1, and starts the worker thread. dataDownload then walks the
 * lists in order, calling getFile for each path. When the loop ends, fails or is cancelled,
 * dataDownloadFinished dismisses the dialog and, if a listener is still set, posts a message so
 * that onDownloadFinish runs through the Handler.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadView{
	private Context con;
	private int tagID;
	private volatile OnDownloadFinishListener listener;	//データ取得時のリスナ
	private ArrayList[] fileData = new ArrayList[2];	//データ取得に使用するリスト
	public boolean addByteFlag = false;
	private volatile boolean dataGetFlag;
	private boolean succeed = true;
	/**
	 * A Handler created without a Looper binds to the constructing thread's looper, so this object
	 * must be built on a thread with one, and the listener then runs there instead of on the
	 * worker.
	 */
	private final Handler dlhandler = new Handler(){//ダウンロード終了処理を親スレッドで動かすためのハンドラ
		public void handleMessage(Message msg){
			listener.onDownloadFinish(tagID, succeed);
		}
	};

	private ProgressDialog progressDialog;

	private DataDownloadThread dlThread;


	public DownloadView(Context context, int tag){
		con = context;
		tagID = tag;


		progressDialog = new ProgressDialog(con);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("データ取得中");

		// Only one thread is made per instance, and a Thread can be started only once, so getData
		// can be called only once per DownloadView.
		dlThread = new DataDownloadThread();
	}

	//データ取得が完了した時のリスナ
	void setDownloadFinishListener(OnDownloadFinishListener listener){
		this.listener = listener;
	}

	public void getData(ArrayList[] data){
		fileData = data;
		dataGetFlag = false;
		if(fileData[0].size()>1){
			progressDialog.setSecondaryProgress(0);
		}
		//進捗ダイアログを表示する
		progressDialog.show();
		dlThread.start();
	}

	private void dataDownload(){

		for(int cnt=0; cnt < fileData[0].size(); cnt++){
			// Checked before each file, so downloadCanceled stops the loop between files; a file
			// already being copied still finishes.
			if(dataGetFlag == true)return;

			progressDialog.setProgress(0);
			progressDialog.setMax((Integer)fileData[1].get(cnt));
			if(fileData[0].size()>1){
				// Integer division happens first: a 1000-byte file at index 2 of 4 gives
				// (1000/4)*2 = 500.
				progressDialog.setSecondaryProgress(((Integer)fileData[1].get(cnt)/fileData[0].size())*cnt);
			}
			try {
				getFile((String)fileData[0].get(cnt), false);
			} catch (Exception e) {
				e.printStackTrace();
				succeed = false;
		    	// Setting the flag on failure makes run still call dataDownloadFinished, so the
		    	// listener receives succeed == false.
		    	dataGetFlag = true;
		    	return;
			}
		}
    	dataGetFlag = true;
	}

	public boolean getFile(String filePath, boolean addByte) throws Exception{

		URL url = new URL(Const.kServerURL + "/app/data/tel/" + filePath);

		InputStream in = url.openStream();

		File file = Environment.getExternalStorageDirectory();
		if(addByteFlag)filePath = Const.removeFileExtension(filePath);
		File  dataFile = new File(file.getPath() + "/.mimikoi/" + filePath);
		File baseDir = new File(file.getPath() + "/.mimikoi").getCanonicalFile();
		// Canonical paths resolve ".." and links, so a path such as "../x" that lands outside the
		// .mimikoi folder is rejected; the input stream is closed here because the finally below
		// is not reached yet.
		if(!dataFile.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)){
			in.close();
			throw new IOException("invalid file path: " + filePath);
		}
		Const.LOG("download file : " + file.getPath() + "/.mimikoi/" + filePath);
		// mkdir creates only the immediate parent directory, and its result is not checked.
		dataFile.getParentFile().mkdir(); //ディレクトリ作成
		OutputStream out = null;

		try {
			out = new FileOutputStream(dataFile, false);
			int len;
			byte[] buf = new byte[1024];
			if(addByteFlag){
				String header = "5s2eq635twdksu5a7q2d";
				byte[] bytes = header.getBytes();
				// When addByteFlag is set, a fixed 20-byte header is written ahead of the
				// downloaded bytes.
				out.write(bytes, 0, 20);
			}
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				progressDialog.incrementProgressBy(len);
			}
			out.flush();
			return true;
	        } finally {
	            if (out != null) {
	                out.close();
	            }
	            in.close();
	        }
	}

	public class DataDownloadThread extends Thread {

	    @Override
	    public void run() {
	    	dataDownload();
	    	if(dataGetFlag == true) {
	    		dataDownloadFinished();
	    	}
	    }
	}

	public void dataDownloadFinished(){
		Const.LOG("download finished.");
		progressDialog.dismiss();
		if(listener != null)dlhandler.sendMessage(new Message());
	}

	//ダウンロード中に画面遷移しそのまま終了させる場合の処理
	public void downloadCanceled(){
		// With the listener cleared first, a finish that happens after cancelling still dismisses
		// the dialog but posts no message.
		listener = null;
		dataGetFlag = true;
	}

	//クラス外からファイルのDL終了後の処理を呼び出すためのインターフェイス
	public interface OnDownloadFinishListener {
        // リスナで実装する内容をメソッド化
        void onDownloadFinish(int tagID, boolean succeed);
    }

}
