package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener {
	
	public static String Stype;
	public static int nDltx;
	public static int nDlty;
	private static int nSwap = 0;
	public static Uri uril = null;
	public static Uri urir = null;
	public static Uri uritmp = null;
	public static int nJpegquality = 0;
	public static int nCount = 0;
	public static String[] files = null;
	public static String dir = null;
	public static String strgdir = null;
	public static int nThread2 = 0;
	private static int sclong = 0;
	private static int scshort = 0;
	private static Bitmap	bl=null,br=null;
	private static String desdir = "multi_conv";
	private int nTmp, nTmpSwap;
	private static boolean bAlign = false;
	private static boolean bKdsize = false;
	private static boolean bOwrite = false;
	private static float fRotate = 0.0f;
	private static int nRotb = 0;
	private static boolean bPhant=false;
	private static boolean bSend = false;
	
	private static int[] nOut = new int[20];
	private static int[] nOut2 = new int[20];
	private static float fTTop=0, fTLeft=0, fTRight=0, fTBottom=0, fDratio=1.0f;
	private static Handler mHandler;
	private Uri UriTmp;
	private boolean bSBS;
	private TextView m_TView;
	private AlertDialog m_dlg;
	private int nMpocnt;
	private AlertDialog.Builder progressDialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent borrowIntent;
		ssoff();
		switch (item.getItemId()) {
		case 1:
			// ファイルリスト画面を開く
			Uri uritmp = uril;
			bitmapfree(bl);
			bitmapfree(br);
			System.gc();
			Intent intent = new Intent(this, FileList.class);	
			intent.putExtra("filelist.type", 2);
			if (uritmp!=null) {
				intent.putExtra("file.path", Getpathfromuri(uritmp));
			}
			startActivityForResult(intent, 123);
			break;
		case 2:
			// Pano, anim and wiggle modes are excluded from batch conversion, saving and email.
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.panomode), 1000).show();
				break;
			}
			else if (uril == null) { 
				Toast.makeText(getApplicationContext(), (String)getString(R.string.nosourcefile), 1000).show();
				break;
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.needsdcard), 1000).show();
				break;
			}
			// 変換中なら停止を要求
			if (nThread2 > 0) {
				nThread2 = 2;
				break;
			}
			// MPO一括変換の設定ダイアログ
			{ 		
    		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		final View layout = inflater.inflate(R.layout.custdlg, (ViewGroup)findViewById(R.id.layout_root));	 	
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.mpoconv);
    		builder.setView(layout);
    		TextView src = (TextView)layout.findViewById(R.id.customDlg_src);
    		String srcdir = Getpathfromstr(uril.getPath());
    		src.setText("Source files : "+srcdir+"/*.MPO");
    		EditText scl = (EditText)layout.findViewById(R.id.id_width);
    		scl.setText(""+sclong);
    		EditText scs = (EditText)layout.findViewById(R.id.id_height);
    		scs.setText(""+scshort);
    		EditText desfol = (EditText)layout.findViewById(R.id.dest_folder);
    		desfol.setText(desdir);
    		CheckBox cbauto = (CheckBox)layout.findViewById(R.id.autoadj);
    		cbauto.setChecked(bAlign);
    		CheckBox cbwrite = (CheckBox)layout.findViewById(R.id.overwrite);
    		cbwrite.setChecked(bOwrite);
    		CheckBox cbsize = (CheckBox)layout.findViewById(R.id.keepsize);
    		cbsize.setChecked(bKdsize);
    		builder.setPositiveButton(R.string.ok, 
    		   new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				//	   Setting処理
    				  EditText desfol = (EditText)layout.findViewById(R.id.dest_folder);
    				  desdir = desfol.getText().toString();
    				  EditText scl = (EditText)layout.findViewById(R.id.id_width);
    				  // The width and height fields must hold integers. Empty or other text makes
    				  // parseInt throw before multiconv is reached.
    				  sclong = Integer.parseInt(scl.getText().toString());
    				  EditText scs = (EditText)layout.findViewById(R.id.id_height);
    				  scshort = Integer.parseInt(scs.getText().toString());
       				  CheckBox cbauto = (CheckBox)layout.findViewById(R.id.autoadj);
       				  bAlign = cbauto.isChecked();
       				  CheckBox cbwrite = (CheckBox)layout.findViewById(R.id.overwrite);
       				  bOwrite = cbwrite.isChecked();
       				  CheckBox cbsize = (CheckBox)layout.findViewById(R.id.keepsize);
       				  bKdsize = cbsize.isChecked();
    				  multiconv(desdir, bAlign);
    				  }
    			});
    		builder.setNegativeButton(R.string.cancel,
    			   new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                					 
                	}
    			});
    		builder.create().show();
			}
			break;
		case 6:
			// ヘルプボタンを押したときの動作
			{
	    		Intent borrowIntent2 = new Intent(this, MenuList.class);	
				startActivityForResult(borrowIntent2, 124);
			}
			break;
		case 3:
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.panomode), 1000).show();
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.needsdcard), 1000).show();
			}
			else {
				setsavemode();
			}
			break;
		case 4:
			// ギャラリーを取得して表示する
			String stTmp = (String)getString(R.string.gallerie);
			File inf;
			try {
				// If the download fails, only the connection message is shown and the gallery is
				// not opened.
				inf = readfromhttp(stTmp, strgdir+"/3DSteroidPro/3DSteroidProt.tmp");
			} catch (Exception e1) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.connectinet), 1000).show();
				break;	
			}
			setgallerie(inf);
			break;
		case 5:
			// emailを送る
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.panomode), 1000).show();
				break;
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), (String)getString(R.string.needsdcard), 1000).show();
			}
			else {
				bSend = true;
        		Saveimage();
        		// A null UriTmp after Saveimage means no image was written, so there is nothing to
        		// attach.
        		if (UriTmp==null) {
        			Toast.makeText(getApplicationContext(), (String)getString(R.string.noimagesave), 3000).show();
        		}
        		else {
           			bSend = false;
        			Sendemail2(UriTmp);
           		}
			}
			break;
		case 8:
			// 赤外線経由でのステレオカメラの接続・画像取り込み
			try {
				borrowIntent = new Intent(this, IrdaIrssReceiveActivity.class);
				startActivityForResult(borrowIntent, 128);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			break;
		case 9:
			Toast.makeText(getApplicationContext(), (String)getString(R.string.version), 1000).show();
			break;
		case 7:
			// Webページを表示する
			Toast.makeText(getApplicationContext(), (String)getString(R.string.version), 1000).show();
	 	    Uri myUri =  Uri.parse((String)getString(R.string.webpage));
	 	    Intent webIntent = new Intent(Intent.ACTION_VIEW, myUri);
	 	    startActivity(webIntent);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	
	/**
	 * This registers the file in MediaStore as a JPEG, stamped with the current time. Failures are
	 * only logged.
	 */
	private void makeThumb(String fname) {
		long now = System.currentTimeMillis();
		try {
			ContentValues values = new ContentValues();
			ContentResolver cr = getContentResolver();
			values.put( MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg" );
			values.put( MediaStore.Images.ImageColumns.DATA,	fname );
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now);
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
			values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now);
			cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch ( Exception e){
			Log.e( "error", e.getStackTrace()[0].getFileName() +"(" +
					e.getStackTrace()[0].getLineNumber() +")" +
					e.getStackTrace()[0].getMethodName() +" "+ e.toString());		
		}
	}
	
	/**
	 * This deletes every MediaStore row whose DATA equals fname. Failures are only logged.
	 */
	private void removeThumb(String fname) {
		ContentResolver cr = getContentResolver();
		try {
	        String column = android.provider.MediaStore.Images.Media.DATA +"=?";
	        String[] arguments = { fname };
	        cr.delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, arguments);
		} catch ( Exception e){
			Log.e( "error", e.getStackTrace()[0].getFileName() +"(" +
					e.getStackTrace()[0].getLineNumber() +")" +
					e.getStackTrace()[0].getMethodName() +" "+ e.toString());		
		}
	}
	
	/**
	 * This maps Stype to the render type code in nTmp. Side-by-side types use 0, mrr uses 1, and
	 * any unknown type also falls back to 0.
	 */
	private void Setsavemode() {
		int nST;
    	nTmpSwap = nSwap;
    	getjpegquality();
    	if (Stype.equalsIgnoreCase("harf") || Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") 
    			|| Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("mrr") 
    			|| Stype.equalsIgnoreCase("wiggle") || Stype.equalsIgnoreCase("sbs50")) {
    		    		
    		// "sbsc" inverts the swap: 0 becomes 1 and 1 becomes 0. Only the copy nTmpSwap
    		// changes, while nSwap stays as set.
    		if (Stype.equalsIgnoreCase("sbsc"))
    			nTmpSwap = (nTmpSwap + 1) % 2;
        	if (Stype.equalsIgnoreCase("mrr"))
        		nST = 1;
        	else
        		nST = 0;
    	}
    	else if (Stype.equalsIgnoreCase("ab"))
    		nST = 2;
    	else if (Stype.equalsIgnoreCase("sgl"))
     		nST = 3;
    	else if (Stype.equalsIgnoreCase("anamono"))
     		nST = 4;
    	else if (Stype.equalsIgnoreCase("anacol"))
     		nST = 5;
    	else if (Stype.equalsIgnoreCase("anabymono"))
     		nST = 6;
    	else if (Stype.equalsIgnoreCase("anabycol"))
     		nST = 7;
    	else if (Stype.equalsIgnoreCase("anadubois"))
     		nST = 8;
    	else
    		nST = 0;
		nTmp = nST;
	}
	
	public void multiconv(String dnames, boolean bAL) {		
		String dname;
		dname = checkname(dnames);
		// A null name shows an error. An empty name returns without any message.
		if (dname == null) {
			Toast.makeText(getApplicationContext(), (String)getString(R.string.nodistdir), 1000).show();
			return;		
		}
		if (dname.length()<1) return;
		// An MPO holds both eyes in one file, so urir is cleared and each file is handled alone.
		// The right image is split out per file at splitmpo.
		if (Getextfromuri(uril).equalsIgnoreCase("Mpo")) {
			urir = null;
		}
		if (urir==null)
			bSBS = true;
		else
			bSBS = false;
		Setsavemode();

		nMpocnt = 0;
		// Visible the Progress dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.custom_progress_dialog, (ViewGroup)findViewById(R.id.layout_cust_root));	 
		progressDialog = new AlertDialog.Builder(this);
		// The back key cannot close the dialog while the worker thread still posts into m_TView.
		progressDialog.setCancelable(false);
		progressDialog.setView(layout);
		progressDialog.setTitle(R.string.mpoconvmes);
		progressDialog.setPositiveButton(R.string.stopcnv, null);
		m_dlg = progressDialog.show();
		
		// Dialogのビューを設定
		m_TView = (TextView)layout.findViewById(R.id.prog_text);
		// OKボタン
		Button buttonOK = m_dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
			//	 変換の停止を要求
		    	m_TView.setText(R.string.stopafconv);
		    	nThread2 = 2;
        	}
		});
		
		final String outdir;
		final boolean bAln = bAL;
		outdir = "/3DSteroidPro/"+dname;
		File fl = new File(strgdir+outdir);
		if (!fl.exists())
			fl.mkdirs();
		// This is set before the thread starts, so the menu item sees the batch as running at
		// once.
		nThread2 = 1;
		
		getimagesize(uril);
		initadjust();
		// Orientation stays fixed for the whole batch and is released in the completion runnable.
		setFixedOrientation(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				int ii, nCur=0;
				for (ii=0; ii<nCount; ii++) {
					nCur=ii+1;
					// uril is static and is overwritten on each pass, so after the batch it points
					// at the last file processed.
					uril = Uri.fromFile(new File(dir+File.separator+files[ii]));
					if (bSBS) {
						urir = null;
					} else {
						// 左右が別ファイルの場合は2ファイルずつ処理する
						ii++;
						urir = Uri.fromFile(new File(dir+File.separator+files[ii]));
						// Left and right come from separate files, so ii was advanced to take a
						// pair. Once ii passes nCount-3 the loop is ended, so files[ii+1] is never
						// read past the end. For example, with nCount=5 the pairs are (0,1) and
						// (2,3), and file 4 is skipped.
						if (ii>(nCount-3)) {
							ii = nCount;
						}
					}
					String stext = Getextfromuri(uril);
					String sfname = Getfilenamefromuriwoext(uril);
					// The output keeps the source base name with a .jpg extension. For example,
					// IMG_0001.MPO becomes /3DSteroidPro/multi_conv/IMG_0001.jpg under strgdir.
					final String outfile = outdir+"/"+sfname+".jpg";	
					// Existing outputs are skipped unless overwrite is checked. Skipped files do
					// not count in nMpocnt, so if every file was skipped the "no MPO" message is
					// shown.
					if (bOwrite || !(new File(strgdir+outfile).exists())) {
						if (stext.equalsIgnoreCase("Mpo")) {
			            	File fmpo2 = splitmpo(uril);
			            	
			            	if (fmpo2!=null) 
			            		urir = Uri.fromFile(fmpo2);
						}
						final int nCurr = nCur;
						// m_TView may only be touched on the UI thread, so progress goes through
						// mHandler. nCurr is a final copy for the inner Runnable.
						mHandler.post(new Runnable() {
				        	public void run() {
				        		if (bAln)
				        			m_TView.setText("("+nCurr+"/"+nCount+") (" + getString(R.string.adj_auto) + ")\n" + outfile);
				        		else
				        			m_TView.setText("("+nCurr+"/"+nCount+")\n" + outfile);
				        	}
						});
						nMpocnt++;
						// An old MediaStore row for this path is dropped before rendering. A new
						// one is added only when RenderBitmap2 returns 1.
						removeThumb(strgdir+outfile);
						//目的のフォルダに画像保存
						int nRet, nPh=0;
						if (bPhant)
							nPh = 1;
			            if (bAln) {
			            	multiautoaligne();	
	
			        		if (urir==null) {
								nRet = RenderBitmap2(uril.getPath(), "123", strgdir+outfile, 
										(float)nDltx*fDratio, (float)nDlty*fDratio, nTmpSwap, 
										fRotate, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);
			        		} else {
								nRet = RenderBitmap2(uril.getPath(), urir.getPath(), strgdir+outfile, 
										(float)nDltx*fDratio, (float)nDlty*fDratio, nTmpSwap, 
										fRotate, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);	
			        		}
			            } else {
			            	// Without auto alignment, the offsets and rotation are passed as zero.
			            	// Only nRotb and the trim values still apply.
			            	if (urir==null) {
								nRet = RenderBitmap2(uril.getPath(), "123", strgdir+outfile, 
										0*fDratio, 0*fDratio, nTmpSwap, 
										0, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut,nOut2, bKdsize);
			        		} else {
								nRet = RenderBitmap2(uril.getPath(), urir.getPath(), strgdir+outfile, 
										0*fDratio, 0*fDratio, nTmpSwap, 
										0, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);	
			        		}
			            }
						if (nRet == 1)
							makeThumb(strgdir+outfile);
		
						// A stop request (nThread2 == 2) is only checked after a file has
						// finished, so the current file always completes first.
						if (nThread2 > 1)
							ii = nCount;

					} 
				}
				mHandler.post(new Runnable() {
		        	public void run() {
		        		setFixedOrientation(false);
		        		m_dlg.dismiss();
		        		m_dlg = null;
		        		// The stop toast takes priority over the empty-result toast. nThread2
		        		// returns to 0 only after the dialog is gone.
		        		if (nThread2 == 2) {
		        			Toast.makeText(getApplicationContext(), (String)getString(R.string.stopconv), 1000).show();
		        		} else {
		        			if (nMpocnt==0)
		        			Toast.makeText(getApplicationContext(), (String)getString(R.string.nompofile), 1000).show();
		        		}
		        		nThread2 = 0;
		        	}
				});
			}
    	
		}).start();
	}
	

}
