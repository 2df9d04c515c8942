/*
 * Receives a pushed file through a PushServer and stores it under the configured storage path in
 * 3DSteroidPro/From_irda/. The receive button shows a blocking progress dialog, then calls
 * receiving, which registers mBroadcastReceiver and connects. From then on the receiver drives the
 * flow: on PUT_STARTED it picks a target path, records it in the default SharedPreferences and
 * accepts; on a successful PUT_FINISHED it sets "resok" to "1" and finishes. A non-null
 * mPushServer marks a connection whose receiver is registered, and onStop, the dialog's cancel
 * button and a status-3 broadcast each unregister and clear it only under that check.
 */
package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.co.sharp.android.io.obex.server.PushServer;

public class IrdaIrssReceiveActivity extends Activity {

    ProgressDialog mProgressDialog = null;
    PushServer mPushServer = null;
    /**
     * Static, and rebuilt in every onCreate from the "storagepath" preference; it ends with a
     * slash, so file names are appended directly.
     */
    private static String ST_DIR;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_irda_irss_receive);
        ST_DIR = getstoragepath() + "/3DSteroidPro/From_irda/";
        // Putting a null value removes the key, so "resok" stays absent until a transfer succeeds.
        saveuri("resok", null);
        checkfolder();

        ImageButton btn_close = (ImageButton) findViewById(R.id.receive_close );
		btn_close.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});

        ImageButton btn_receive = (ImageButton) findViewById(R.id.receive_receive);
        btn_receive.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showProgress();
                receiving();
            }
        });
        CheckBox cbxmpo = (CheckBox)findViewById(R.id.checkmpo);
        cbxmpo.setChecked(getmpomode());
        cbxmpo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                boolean newState = cb.isChecked();
                setmpomode(newState);
            }
        });

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Only a live server has a registered receiver, so the unregister sits inside this check;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        if (mPushServer != null) {
            mPushServer.disconnect();
            mPushServer = null;
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    //保存复选框的状态
    private void setmpomode(boolean bmpo)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("mpomode",bmpo);
        ed.commit();
    }
    /**
     * Read again on each PUT_STARTED, so toggling the checkbox during a session affects the next
     * file.
     */
    public Boolean getmpomode()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        //mpomodeパラメータがなければtrueをdefault値とする
        return(pref.getBoolean("mpomode",true));
    }
    //保存图像的地址路径
    public void saveuri(String tagname,String stnri)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(tagname, stnri);
        ed.commit();
    }
    //检测目录为存在，不存在就建立一个
    private void checkfolder()
    {
        // createNewFile throws IOException when the parent directory is missing, which is the
        // signal to create the whole path; when the probe succeeds, its file is removed again.
        try
        {
            File fl = new File(ST_DIR + "test.txt");
            fl.createNewFile();
            fl.delete();
        }
        catch (IOException e)
        {
            File fl = new File(ST_DIR);
            fl.mkdirs();
        }
    }
    //得到文件的名字，没有扩展名称，方便改成mpo的扩展名称
    private String Getfilenamewoext(String fileName)
    {
        int j=0;//扩展名的位置
        if (fileName.length() >= 2)
        {
            // Scans from the end for the last dot; j becomes its index plus one, and setting i to
            // the length stops the loop. Example: "photo.jpg" finds the dot at i = 3, so j = 6 and
            // the result is "photo"; a name without a dot, or shorter than two characters, is
            // returned unchanged.
            for (int i = 0; i < fileName.length(); i++)
            {
                if (fileName.charAt(fileName.length() - 1 - i) == '.') {j = fileName.length() - i;i = fileName.length();}
            }
            if (j != 0) fileName = fileName.substring(0, j-1);
        }
        return fileName;
    }


    /**
     * Back cannot dismiss the dialog, so its button is the only way out while waiting; it does the
     * same teardown as onStop.
     */
    private void showProgress() {
    	mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setTitle(R.string.sample_irda_title);
    	mProgressDialog.setMessage(getResources().getString(R.string.sample_irda_wait));
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setButton(getResources().getString(R.string.sample_irda_cancel),
    	                          new DialogInterface.OnClickListener() {
    	                              public void onClick(DialogInterface dialog, int whichButton)
    	                              {
    	                              	if (mPushServer != null) {
    	                                    mPushServer.disconnect();
    	                                    mPushServer = null;
    	                                    unregisterReceiver(mBroadcastReceiver);
    	                                }
    	                                mProgressDialog.dismiss();
    	                              }
    	                          }
    	  );
    	mProgressDialog.show();
    }
    /**
     * The receiver is registered before connect so the status broadcasts that follow connect are
     * caught; it is unregistered wherever the server is dropped.
     */
    public void receiving(){
        IntentFilter filter = new IntentFilter();
        // IntentFilterへのブロードキャストアクションの登録
        filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.CONNECTION_STATUS");
        filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_STARTED");
        filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_PROGRESS");
        filter.addAction("jp.co.sharp.android.io.obex.server.intent.action.PUT_FINISHED");
        // Broadcast Receiverの登録
        registerReceiver(mBroadcastReceiver, filter);
        mPushServer = new PushServer();
        mPushServer.connect(1);
    }
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.CONNECTION_STATUS")) {
                // Missing extras default to status 3 and result -1, so a broadcast without them is
                // handled as a status-3 event.
                int status = intent.getIntExtra("status", 3);
                int result = intent.getIntExtra("result", -1);
                // Every status-3 event ends the session: a result of -8 shows the connect-failed
                // dialog, but only while the server is still set; then the progress dialog closes
                // and the server reference is dropped.
                if (status == 3) {
                    if (result == 0) {
                    } else if (result == -8) {
                        MessageDialog md = new MessageDialog();
                        if (mPushServer != null) {
                            md.show(context, R.string.sample_irda_connect_failed);
                        }
                    }
                    mProgressDialog.dismiss();
                    if (mPushServer != null) unregisterReceiver(this);
                    mPushServer = null;
                }
            }
            else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_STARTED")) {
            String filepath; // ファイルパス
                // "name" を指定
            String name = intent.getStringExtra("name");
            // Only the last path component of the sender's name is kept, so "dcim/IMG_01.JPG" is
            // written as IMG_01.JPG inside ST_DIR.
            if (name != null) {
                name = new File(name).getName();
            }
            // In MPO mode the extension is replaced: "IMG_01.JPG" becomes ST_DIR + "IMG_01.MPO".
            if (getmpomode()){
                filepath = (ST_DIR + Getfilenamewoext(name) + ".MPO");}
            else
            {
                filepath = ST_DIR + name;
            }
            File file = new File(filepath);
            Uri uril = Uri.fromFile(file);
            // Stores the target file URI under "uril", clears "urir" and sets "orient" to "0", all
            // before the server is given the path.
            saveuri("uril", uril.toString());
            saveuri("urir", null);
            saveuri("orient", "0");
            // The outcome of this transfer is reported later through PUT_FINISHED.
            mPushServer.accept(filepath);
            }

            else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_PROGRESS")) {
            }
            else if (action.equals("jp.co.sharp.android.io.obex.server.intent.action.PUT_FINISHED")) {
            int result = intent.getIntExtra("result", -1);
            // "resok" is the only result written to preferences, and it is set before finish.
            if (result == 0) {
                // The activity finishes at once, so the message outlives it as a toast.
                Toast.makeText(getApplicationContext(), R.string.sample_irda_receive_success, Toast.LENGTH_LONG).show();
                saveuri("resok", "1");
                IrdaIrssReceiveActivity.this.finish();
            }
            else {
                // This branch neither dismisses the progress dialog nor disconnects the server, so
                // the activity stays on screen.
                MessageDialog md = new MessageDialog();
                md.show(context, R.string.sample_irda_receive_failed);
            }
            }
        }
    };
    /**
     * ST_DIR is built from this value in onCreate, so a changed preference takes effect the next
     * time the activity is created.
     */
    public String getstoragepath() {
        SharedPreferences setting1 = PreferenceManager.getDefaultSharedPreferences(this);
        String stStoragepath = setting1.getString("storagepath", "");
        return(stStoragepath);
    }
}
