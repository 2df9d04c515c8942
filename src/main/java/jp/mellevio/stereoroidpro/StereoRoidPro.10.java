package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class StereoRoidPro extends Activity implements View.OnClickListener,SensorEventListener {

    public static Uri uril=null;
    public static Uri urir=null;
    public static String strgdir=null;

    private static final int REQUEST_CODE_IMAGE =123;
    private static final int REQUEST_CODE_PERFS =124;	
    private static final int REQUEST_CODE_CAMERA =126;	
    private static final int REQUEST_CODE_SENDER =128;	
    
	public static String Stype;
	
    private static SurfaceView3D mSurfaceView3D = null;
    private static int nAdjust=0;
    private static int nRotb=0;			//自動回転角度
    private static boolean bRotCamera=false;	//カメラで自動回転 ?
    private static int nWGx=0;
    private static int nZoom=100;
    private static float fTTop =0,fTLeft =0,fTRight =0,fTBottom =0 ;	//トリミング範囲
    private static String savename=null;	//保存ファイル名
    private static boolean bSend=false;	//送信用保存
    private static int nJps=0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		 //リアルタイム微調整中なら終了
		 if(nAdjust==1){
			 nAdjust=0;
			 adjustmodebutton(nAdjust);
		 }
		
		if(requestCode==REQUEST_CODE_PERFS){		//設定画面からの戻り
			

			slidebutton();		//切り替えボタン設定
			messagemode();
			
			mzoombutton();		//Zoomバー表示切り替え
			if(!getmzoommode()){
				nZoom=100;
				mSurfaceView3D.zoomchange(nZoom);
			}
			
		}else if(requestCode==REQUEST_CODE_CAMERA || requestCode==REQUEST_CODE_SENDER){		//カメラ・送信からの戻り
			
			//プリファレンス読み取り
		    SharedPreferences mypref = PreferenceManager.getDefaultSharedPreferences(this);
		    String stpref = mypref.getString("resok", null);
		    if(stpref!=null){	//準備完了
				 Stype=mypref.getString("list_stereo","sbs");
				 uril=null;	urir=null;	
				 int nRt = Integer.parseInt(mypref.getString("orient", null));
				 stpref =mypref.getString("uril", null);
				 if(stpref!=null){
					 uril = Uri.parse(stpref);
				 }
				 stpref =mypref.getString("urir", null);
					 if(stpref!=null){
					 urir = Uri.parse(stpref);
				 }

				initadjust();
				resetrot();
				if(requestCode==REQUEST_CODE_CAMERA){	//カメラからの戻り
					// stpref now holds the saved "urir" value. The camera rotation is applied only
					// when a right image URI was stored.
					if(stpref!=null){	//Uri書き込み完了
						nRotb = nRt;
						bRotCamera=true;
						setRotBtn();
						setrotation(nRotb,true);
					}
				}
			}
			
		}else if(requestCode==REQUEST_CODE_IMAGE){				//ギャラリーからの戻り
			Intent intent = data;
			if(intent!=null){
				String[] strFileNames = intent.getStringArrayExtra("file.name.array");
				String strFilePath = intent.getStringExtra("file.path");

					if (strFilePath!=null && strFilePath.length() != 0) {

						if (strFileNames != null && strFileNames.length > 0) {
							// The first selected file is always taken as the left image.
							File fileLeft = new File(strFilePath + "/" + strFileNames[0]);
							uril = Uri.fromFile(fileLeft);
							// With more than two files, both URIs and the saved list are cleared,
							// but the views are still reset below.
							if(strFileNames.length>2){
								uril=null;	urir=null;
								saveuri(null,null);
								savegallerielist("");
							}else if(strFileNames.length > 1){
								File fileRight = new File(strFilePath + "/" + strFileNames[1]);
								urir = Uri.fromFile(fileRight);
								saveuri(uril.toString(),urir.toString());
								savegallerielist("");
							}else{
								urir=null;
								saveuri(uril.toString(),null);
								savegallerielist("");
							}
							nWGx=0;
							setnWGx(nWGx);

							imagelist();
							
							slidebutton();
							messagemode();
							mzoombutton();
							initadjust();
							resetrot();
						
							alignread(uril,urir);		//新規画像読み込み

						}
				 }else{
					 Toast.makeText(this,getString(R.string.noimageselect),Toast.LENGTH_SHORT).show();
				 }
				
			}
		}

	}

	//Uriから画像を読み込む
	private Bitmap uri2bmp(ContentResolver cont_reslv, Uri uri,int nsbs,boolean bAL)
	{
		InputStream in=null;
		Bitmap bitmap=null;
	
		//Display表示サイズ の2倍程度まで圧縮して読み込む
		int view_width=0;
		int view_height=0;
		//ディスプレイ表示最大タテヨコサイズ取得
		int ns[] = getdisplaysize( nsbs );
		if(nRotb==90 || nRotb==270){
			view_width = ns[1];
			view_height= ns[0];
		}else{
			view_width = ns[0];
			view_height= ns[1];
		}
		// The pixel budget is four times the display area, with width and height swapped when the
		// image is shown rotated by 90 or 270 degrees.
		int nsizemax = view_width*view_height*4;		//画面サイズの4倍

		boolean booleanValue = gethighreso();	//高解像度モード
		
		try{
			if(booleanValue && bAL) nsizemax=nsizemax*3;	//高解像度モードでは通常の3倍読み込む
			
			// JPEG画像のサイズを取得
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			in = cont_reslv.openInputStream( uri );
			BitmapFactory.decodeStream( in, null, option );
			in.close();
			int sample_size=1;
			int pixsize = option.outWidth * option.outHeight;
			// The sample size is the square root of the overshoot plus one. Example: a 4000x3000
			// image on a 1280x720 display gives 12000000/3686400 = 3.26, sqrt 1.80, so the sample
			// size is 2.
			if( pixsize > nsizemax ){
				double out_area=(double)(option.outWidth*option.outHeight)/nsizemax;
				sample_size=(int) ( Math.sqrt(out_area) + 1 );
			}
			//圧縮率を2のべき乗に切り上げ
			if(sample_size==3){
				sample_size=4;
			}
			if(sample_size>4 && sample_size<8){
				sample_size=8;
			}else if(sample_size>8 && sample_size<16){
				sample_size=16;			
			}else if(sample_size>16 && sample_size<32){
				sample_size=32;			
			}
			// If the image is still wider than 3000 or taller than 1500 after sampling, it is
			// halved once more outside high-resolution mode.
			if((option.outWidth/sample_size)>3000 || (option.outHeight/sample_size)>1500){
				if(!gethighreso()) sample_size = sample_size*2;	//非高解像度 時はさらに1/2
			}
			//パノラマ・3Dアニメは圧縮なし
			if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
				sample_size=1;
			}
			// 画像全体を読み込む
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			option.inJustDecodeBounds = false;
			option.inSampleSize = sample_size;
			in = cont_reslv.openInputStream( uri );
			bitmap =BitmapFactory.decodeStream( in, null, option );
			in.close();
			
			//ロードした画像を画面サイズにフィットするよう縮小
			Bitmap bmpdst=null;
			
			if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
				int src_width = bitmap.getWidth();
				int src_height = bitmap.getHeight();
				int ns0[] = getdisplaysize(0); 
				float fScale=1.0f;
				int nh=Math.min(ns0[0],ns0[1]);
				if(src_height> nh){	//画面の短辺に高さを合わせる
					fScale = (float)nh/src_height;
	// 縮小のみ
					Matrix matrix = new Matrix();
					matrix.postScale( fScale, fScale );
					bmpdst = Bitmap.createBitmap( bitmap, 0, 0, src_width,src_height, matrix, true );
					bitmapfree( bitmap );
					bitmap=bmpdst;
				}

			}else {
				if(bitmap!=null){
					int src_width = bitmap.getWidth();
					int src_height = bitmap.getHeight();
					//SBSの場合半分として計算
					int srcw = src_width;	
					if(nsbs==2) srcw = src_width/2;
					//ディスプレイ表示サイズ取得
					int ndisp[] = getdisplaysize(1); 
					int ns0 = ndisp[0];
					int ns1 = ndisp[1];
					if(gethighreso()){
						//高解像度モードでは2倍
						ns0 = ndisp[0]*2;
						ns1 = ndisp[1]*2;
					}
					if(!bAL ){
						//固定サイズで読み込む
						ns0 = 800;
						ns1 = 480;
					}
					
					// 横長画像
					float scale1 = getFitScale(ns0, ns1, srcw, src_height);
					// 縦長画像
					float scale2 = getFitScale(ns1, ns0, srcw, src_height);

					// Taking the larger of the landscape and portrait fits lets the image fill the
					// display in either orientation.
					float scale = Math.max(scale1, scale2);
					// Images are never enlarged. When even the larger fit is above 1 the decoded
					// bitmap is returned unscaled.
					if(scale>1.0f) return bitmap;
					Matrix matrix = new Matrix();
					matrix.postScale( scale, scale );
					bmpdst = Bitmap.createBitmap( bitmap, 0, 0, src_width,src_height, matrix, true );
					bitmapfree( bitmap );	//確保メモリを開放
				}
				// If decoding returned null, this path returns null. Any exception also returns
				// null after closing the stream.
				bitmap=bmpdst;

			}

		}catch(Exception e){
			try{
				if (in != null) in.close(); } catch (Exception em) {}
			bitmap = null;
		}
		return bitmap;
	}

	//表示先に収まる縮小率を求める
	public static float getFitScale(int dest_width, int dest_height, int src_width, int src_height)
	{
		// This returns the scale that fits the source inside the destination while keeping its
		// aspect ratio. Example: a 1600x1200 source into 800x480 gives 800/1600 = 0.5, but
		// 1200*0.5 = 600 exceeds 480, so the result is 480/1200 = 0.4.
		float ret;
		if(dest_width < dest_height){
			if(src_width < src_height){
				ret = (float)dest_height/src_height;
				if(src_width*ret > dest_width) ret = (float)dest_width/src_width;
			}else{
				ret = (float)dest_width/src_width;
			}
		}else if(src_width < src_height){
			ret = (float)dest_height/src_height;
		}else{
			ret = (float)dest_width/src_width;
			if(src_height*ret > dest_height) ret = (float)dest_height/src_height;
		}
		return ret;
	}

	//ファイル名を取り出す(拡張子なし)
	private static String getfilename(String fullpath){
		// Only the last path segment is examined for the extension. For example, "a/b.c.jpg" gives
		// "b.c", and a name with no dot is returned whole.
		int li = fullpath.lastIndexOf('/');
		String strdir="";
		String strfile=fullpath;
		
		if(li>=0){
			strdir = fullpath.substring( 0, li );
			strfile= fullpath.substring( li+1 );
		}
		li = strfile.lastIndexOf('.');
		String strbody=strfile;
		if(li>=0){
			strbody = strfile.substring( 0, li );
			String strext= strfile.substring( li+1 );
		}
		return strbody;
	}
	
    public static Uri addImageAsCamera( ContentResolver cr, Bitmap bitmap,  int nJpgqty )
    {
            long dateTaken = System.currentTimeMillis();
            Uri uri = null;
            
            boolean bjps = false;
       	 	// JPS is chosen only when nJps is 1 and the type is one of those listed. SBS50 always
       	 	// saves as JPS unless it is being sent.
       	 	if( ( ( Stype.equalsIgnoreCase("harf")|| Stype.equalsIgnoreCase("pano") ||
             		Stype.equalsIgnoreCase("anim")) ||
             		Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("sbs50") ||
             		Stype.equalsIgnoreCase("ab") || Stype.equalsIgnoreCase("mrr") 	||
             		Stype.equalsIgnoreCase("wiggle") )
             		&& (nJps==1) )bjps = true;		//最初からjps保存
//       	 	SBS50なら送信時以外jps保存
       	 	if( Stype.equalsIgnoreCase("sbs50") ){
       	 		if(!bSend) bjps = true;
       	 	}
            // The name has one-second resolution, so two saves within the same second get the same
            // name.
            if(bjps) savename = createName( dateTaken ) + ".jps"; 
            else savename = createName( dateTaken ) + ".jpg";
            String uriStr  = insertImage( cr, bitmap,	savename, null , nJpgqty, bjps);
            if (uriStr != null) uri = Uri.parse(uriStr);
            return uri;
    }

    //      仮の保存:戻り値は保存場所のuri
    public static Uri addImageTmp( ContentResolver cr, Bitmap bitmap,  int nJpgqty )
    {
            long dateTaken = System.currentTimeMillis();
            Uri uri = null;
            String uriStr = null;
            // The temporary save always uses the same name and is never JPS.
            String name = "tmp"  + ".jpg";
            uriStr  = insertImage( cr, bitmap, name, null ,  nJpgqty, false);

            if (uriStr != null) uri = Uri.parse(uriStr);
            return uri;
    }
	
    private static String createName(long dateTaken)
    {
            return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
    }
    
    //撮影画像を保存
    public static final String insertImage( ContentResolver cr, Bitmap source, String title, String description ,int nJpgqty, boolean bjps)
    {
	   ContentValues values = new ContentValues();
       values.put( MediaStore.Images.Media.TITLE, title );
       if( bSend ){
       	// The destination folder depends on bSend. The same values, including this path, are
       	// reused for the internal retry.
       	values.put("_data",  strgdir + "/3DSteroidPro/Send_image" + "/" +  title );
       }else{
       	values.put("_data",  strgdir + "/3DSteroidPro/Camera_saved" + "/" +  title );
       }
       values.put(MediaStore.Images.Media.DESCRIPTION, description );
       if(bjps) values.put("mime_type", "image/jps");
       else values.put("mime_type", "image/jpeg");
       Uri url = null;
       String stringUrl = null;    /* value to be returned */  

       try
       {
           url = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );

        	// A null source never produces a stored image. The row is inserted and then removed
        	// here, and again in the internal attempt, so null is returned.
        	if ( source != null )
           {
               OutputStream imageOut = cr.openOutputStream( url );
               try
               {
                       source.compress( Bitmap.CompressFormat.JPEG, nJpgqty, imageOut );
               }
               finally
               {
                       imageOut.close();
               }
           }
           else
           {
               //登録を削除
               cr.delete( url, null, null );
               url = null;
           }
           
       }
       catch ( Exception e )
       {
    	   // A failed write deletes the row it created, so no empty entry is left behind.
    	   if (url != null)
           {
               cr.delete( url, null, null );
               url = null;
           }
       }
       
       // If both the external and internal attempts fail, the result is null.
       if( url==null){		//外部保存に失敗したら内部へ
    	   try{
	    	   url = cr.insert( MediaStore.Images.Media.INTERNAL_CONTENT_URI, values );
	
	            if ( source != null )
	            {
	                OutputStream imageOut = cr.openOutputStream( url );
	                try
	                {
	                        source.compress( Bitmap.CompressFormat.JPEG, nJpgqty, imageOut );
	                }
	                finally
	                {
	                        imageOut.close();
	                }
	            }
	            else
	            {
	                cr.delete( url, null, null );
	                url = null;
	            }
	            
	        }
	        catch ( Exception e )
	        {
	        	if (url != null)
	            {
	                cr.delete( url, null, null );
	                url = null;
	            }
	        }       	   
       }
       
       if (url != null){
            stringUrl = url.toString();
       }

       return stringUrl;
    }

    //-----トリミングダイアログ	---
	private void InputTrimArea(){
	    final Dialog mDialog = new Dialog( this );
	    mDialog.setContentView( R.layout.mydialog);
	    mDialog.setTitle(R.string.trimtitle);
	    final EditText edittext01 = ( EditText ) mDialog.findViewById( R.id.textDialog01 );
	    final EditText edittext02 = ( EditText ) mDialog.findViewById( R.id.textDialog02 );
	    final EditText edittext03 = ( EditText ) mDialog.findViewById( R.id.textDialog03 );
	    final EditText edittext04 = ( EditText ) mDialog.findViewById( R.id.textDialog04 );
	    int nin[] = mSurfaceView3D.GetImageRect();
		// The stored trim values are fractions of the image rectangle. nin[2] and nin[3] convert
		// them to pixels for display.
		int x0 = Math.round(fTLeft*nin[2]);
		int x1 = Math.round(fTRight*nin[2]);
		int y0 = Math.round(fTTop*nin[3]);
		int y1 = Math.round(fTBottom*nin[3]);
		int x2 = x1-x0;
		int y2 = y1-y0;
		edittext01.setText("" + x0);
		edittext02.setText("" + y0);
		edittext03.setText("" + x2);
		edittext04.setText("" + y2);
		
		// ボタンのイベントリスナを登録
		mDialog.findViewById( R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    int nin[] = mSurfaceView3D.GetImageRect();
				int x0 = (int) Math.round(fTLeft*nin[2]);		//現在の値を保持
				int x1 = (int) Math.round(fTRight*nin[2]);
				int y0 = (int) Math.round(fTTop*nin[3]);
				int y1 = (int) Math.round(fTBottom*nin[3]);
				int x2 = x1-x0;
				int y2 = y1-y0;

				// A field that fails to parse keeps its current trim value instead of aborting.
				try {
				    CharSequence str = edittext01.getText();
				    int nIn = Integer.parseInt(str.toString());
				    x0 = nIn;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext02.getText();
				    int nIn = Integer.parseInt(str.toString());
				    y0 = nIn;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext03.getText();
				    int nIn = Integer.parseInt(str.toString());
				    x2 = nIn;
				    // Width and height are forced to at least 50 pixels.
				    if(x2<50) x2=50;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext04.getText();
				    int nIn = Integer.parseInt(str.toString());
				    y2 = nIn;
				    if(y2<50) y2=50;
				} catch (NumberFormatException e) {}
				
				
				fTLeft=(float)x0/(float)nin[2];
				// Right and bottom are computed from the unclamped left and top. The left and top
				// limits apply only to those two values.
				fTRight=(float)(x0+x2)/(float)nin[2];
					//トリミングダイヤログでテキストエディットで直接入力されたときの保護
					if(fTLeft<0)fTLeft=0;
					// Left and top are kept within 0 to 0.9, so some of the image always remains.
					if(fTLeft>0.9)fTLeft=0.9f;
				fTTop=(float)y0/(float)nin[3];
				fTBottom=(float)(y0+y2)/(float)nin[3];
					if(fTTop<0)fTTop=0;
					if(fTTop>0.9)fTTop=0.9f;
				if(fTRight>1)fTRight=1;
				if(fTRight>1)fTRight=1;
				if(fTBottom>1)fTBottom=1;

				// The image is redrawn only when the trim reports success. The dialog closes
				// either way.
				if( mSurfaceView3D.trimImageBitmap(fTLeft,fTTop,fTRight,fTBottom,1) ) showimage(30);	//トリミング後再表示
				
				mDialog.dismiss();
		    }
		});
		
		mDialog.show();
	}

	private float GetDistance(MotionEvent event)
	{
		// This is the distance between the first two touch points, used for pinch zoom.
		float x = WrapNew.getX0(event) - WrapNew.getX1(event);
		float y = WrapNew.getY0(event) - WrapNew.getY1(event);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	//Zoom中心点計算
	private void GetCenterPoint(MotionEvent event, PointF pt)
	{
		// The zoom centre is the midpoint of the first two touch points.
		pt.x = (WrapNew.getX0(event) + WrapNew.getX1(event))*0.5f;
		pt.y = (WrapNew.getY0(event) + WrapNew.getY1(event))*0.5f;
	}
	
}
