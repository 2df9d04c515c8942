package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class StereoRoidPro extends Activity implements View.OnClickListener,SensorEventListener  {
	public static String Stype;
	private static Bitmap br=null;
	private static Handler mHandler;
	public static Uri uril=null;
	public static Uri urir=null;
	public static int nCount=0;
	public static int nCurrent=0;
	public static String[] files=null;
	public static String dir=null;
	public static String strgdir=null;
	public static int nSSMode=0;
	public static int nSSProg=0;
	public static int nThread=0;
	private static android.view.View progressBar;
	
	public static ByteBuffer bufl;
	public static int nDltx;
	public static int nDlty;
	private static float fRotate=0;
	private static TextView messageview=null;
	private static int nAdjust=0;
	
	private static int nMenu=0;
	private static String mestext="";
	/**
	 * Overwritten by Getintfromstr (values 50..1000) and by gif2bmp (a summed delay above 40).
	 */
	private static int nWGInt=100;
	private static int nWGx=0;
	private static int nViewHTC=8;
	
	private int nnearfar;
	private int nFrame =2;

	/**
	 * Cuts at the last '_' only when it comes after any ']'. So "img_L.jpg" gives "img", while
	 * "a[3_1]x.jpg" stays whole, and strings shorter than 2 give null.
	 */
	private String Getfilename(String str)
    {
    	int i,j=0;
    	if (str.length()<2) {
    		return null;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(str.length()-1-i)==']') {
    			i=str.length();
    		} else {
    			if (str.charAt(str.length()-1-i)=='_') {
    				j=str.length()-i;
    				i=str.length();
    			}
    		}
    	}
    	if (j!=0) str=str.substring(0,j-1);
    	return str;
    }

	/**
	 * Returns the text after the last '.', e.g. "mpo" for "/a/b.mpo". With no '.', the whole path
	 * comes back, and paths shorter than 3 give null.
	 */
	private String Getextfromuri(Uri uri)
    {
    	int i,j=0;
    	String str;
    	if (uri==null) {
    		return null;
    	}
    	str=uri.getPath();
    	if (str.length()<3) {
    		return null;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(str.length()-1-i)=='.') {
    			j=str.length()-i;
    			i=str.length();
    		}
    	}
    	str=str.substring(j);
    	return str;
    }

    private int Getintfromstr(String str)
    {
    	int i,j=0;
    	int k=0;
    	int a=2;
    	int b=0;
    	String[] stTmp;
    	if (str.length()<3) {
    		return 2;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(i)=='[') {
    			k=i;
    		}
    		if (str.charAt(i)==']') {
    			j=i;
    			i=str.length();
    		}
    	}
    	// k stays 0 when no '[' precedes the first ']', so a '[' at index 0 also counts as
    	// missing. Empty brackets give j-k of 1.
    	if (j<2 || k==0 || j-k<2) {
    		return 2;
    	}
    	// Expects "[a]" or "[a_b]". For example, "x[5_200].jpg" returns 5 and sets nWGInt to 200,
    	// and a value that fails to parse keeps its default.
    	stTmp=str.substring(k+1,j).split("_");
        try {
        	a=Integer.parseInt(stTmp[0]);
        	if (stTmp.length==2) b=Integer.parseInt(stTmp[1]);
        } catch (Exception e) {
        };
        // Counts outside 3..100 fall back to 2, and b outside 50..1000 leaves nWGInt unchanged.
        if (a<3 || a>100) a=2; 
        if (b<50 || b>1000) {
        	;
        } else {
        	nWGInt=b;
        };
    	return a;
    }

 	public void imagelist(){
 		Boolean fMpo=false;
 		Uri uri;
 		nCount=0;
 		nCurrent=0;
		if (uril==null) return;
	   	if (Getextfromuri(uril).equalsIgnoreCase("Mpo")){
	   		fMpo=true;
	   	}
 		files=new String[0];
 		dir=null;
 		if (urir==null || fMpo){
 			uri=uril;
 		} else {
 			String stFile1 = uril.getPath();
 			String stFile2 = urir.getPath();
 			// For a pair, the listing is anchored on whichever path sorts first, so nCurrent
 			// points at the first file of the pair.
 			if (stFile2.compareTo(stFile1) < 0) {
 				uri = urir;
 			} else {
 				uri = uril;
 			}
 		}
		dir=Getpathfromuri(uri);
		String filename=Getfilenamefromuri(uri);
		if (fMpo) {
			files = FileUtil.getAllFileNamesInFolder(new File(dir),FileUtil.supportedImagesTypesMpo,0);
		} else {
			files = FileUtil.getAllFileNamesInFolder(new File(dir),FileUtil.supportedImagesTypesWoMpo,0);
		};
		FileUtil.sortFile(files);
		nCount=files.length;
   		// The name match ignores case, and if nothing matches, nCurrent stays 0.
   		for(int i=0;i<nCount;i++){
   			if (filename.equalsIgnoreCase(files[i]))
   			{
   				nCurrent=i;
   			}
   		}
		getmessage();
 	}
	
 	public void aligndelete(Uri uril,Uri urir){
 		File pFile=null;
 		
 		if (uril!=null) {
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) pFile.delete();
 		};
 	}

 	public void alignwrite(Uri uril,Uri urir){
 		File pFile=null;
  		FileWriter bw;
 		String st;
 		
 		try{
 		if (uril!=null) {
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) pFile.delete();
 			pFile.createNewFile();
 			bw=new FileWriter(pFile);
 			if (urir==null) st=null;
 			else st=urir.getPath();
 			// Writes one CSV line beside the left image as path+".txt": right path (the text
 			// "null" when absent), dx, dy, rotation and near/far.
 			bw.write(st+","+nDltx+","+nDlty+","+fRotate+","+nnearfar+",,,\r\n");
 			bw.close();
 		};
 		}catch(IOException e){
 			System.out.println(e);
 		}
 	}

 	public void alignread(Uri uril,Uri urir){
 		File pFile=null;
 		BufferedReader br;
 		
 		try{
 		if (uril!=null) {
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) {
 			br = new BufferedReader(new FileReader(pFile));
 			String[] stTmp=br.readLine().split(",");
 			Boolean fuse=false;
 			if (urir==null) {
 				if (stTmp[0].equalsIgnoreCase("null")) fuse=true;
 			} else {
 				if (stTmp[0].equalsIgnoreCase(urir.getPath())) fuse=true;
 			}
 			// Saved offsets apply only to the same right image, and otherwise the current values
 			// are kept. A parse failure partway leaves the earlier fields already assigned.
 			if (fuse) {
 				nDltx=Integer.parseInt(stTmp[1]);
 				nDlty=Integer.parseInt(stTmp[2]);
 				fRotate=Float.parseFloat(stTmp[3]);
 				nnearfar=Integer.parseInt(stTmp[4]);
 			}
 			br.close();
 		};	
 		}
 		}catch(IOException e){
 			System.out.println(e);
 		} catch (Exception e) {
 			System.out.println(e);
 		}
	}

    public File splitmpo(Uri uril){
    	int n=0;
    	int j;
    	int k=0;

    	if (checkSD()) {
    		Toast.makeText(getApplicationContext(), getString(R.string.sdnotexist), 1000).show();
    		return null;
    	}
    	String str=uril.getPath();

   		File srcFile = new File(str);
		long filesize=srcFile.length();
    	int sizer=4096;
    	if (filesize==0) return null;
    	// Reads the middle third of the file, capped at 1,000,000 bytes and centred. For 3,000,000
    	// bytes that is bytes 1,000,000 to 2,000,000, and the second image is searched for there.
    	long readsize=(long)1*filesize/3;
    	if (readsize>1000000) readsize=1000000;
    	long filepoint=(filesize-readsize)/2;

		// The extra 8192 bytes absorb the last 4096-byte chunk, which can run up to 4095 bytes
		// past readsize.
		bufl=ByteBuffer.allocateDirect((int)readsize+8192);
		bufl.position(0);
    	InputStream input = null;
    	try {
    		input = new FileInputStream(srcFile);
    	} catch (FileNotFoundException e1) {
    		e1.printStackTrace();
    		return null;
    	}
   		byte[] buffer1=new byte[sizer];
		j=(int)filepoint;
    	try {
			input.skip(j);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		n=0;
		while (n<readsize) {
			try {
				input.read(buffer1);
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			};
			bufl.put(buffer1);
			n= n + buffer1.length;
		}
		// From here readsize counts whole chunks read, so the scan and copy below cover that
		// rounded-up length.
		readsize=n;
   		bufl.position(0);
   		k=0;

   		// look for a JPEG SOI followed by an APP1 marker (FF D8 FF E1)
   		while (bufl.position()<readsize)
    	{
    		j=bufl.position();
    		if (bufl.get()==(byte)0xFF) {
    			if (bufl.get()==(byte)0xD8) {
    				if (bufl.get()==(byte)0xFF) {
    					if (bufl.get()==(byte)0xE1) {
    						k=j;
    						break;
    					} else bufl.position(j+1);
    				} else 	bufl.position(j+1);
    			} else bufl.position(j+1);
    		} else bufl.position(j+1);
    	}
    	// A match at the very start of the window also lands here, since k stays 0 in both cases.
    	if (k==0) {
    		return null;
    	}
   		bufl.position(k);
    	// Every call writes to the same temporary file, replacing the previous extract.
    	File dstFile=new File(strgdir+"/3DSteroidPro/3DSteroidPro.tmp");
    	try {
    		dstFile.createNewFile();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		OutputStream output = null;
		try {
			output = new FileOutputStream(dstFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
   		j=k;
   		n=0;
		while(bufl.position()<readsize) {
			bufl.get(buffer1);
			n=buffer1.length;
			j+=n;
			// Trims the last chunk so the copy ends exactly at readsize. With k=100 and
			// readsize=8192, the second chunk pushes j to 8292 and only 3996 bytes are written.
			if (j>readsize) {
				n= buffer1.length-j+(int)readsize;
			}
			try {
				output.write(buffer1,0,n);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    	// The stream is still positioned just past the window, so this appends the rest of the
    	// file after the bytes copied from the buffer.
    	try {
    		while( -1 != (n = input.read(buffer1)))
    			output.write(buffer1,0,n);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    	return dstFile;
    }

    public File readfromhttp(String infile, String outfile) throws Exception {
		URL Url=new URL(infile);
    	HttpURLConnection http=(HttpURLConnection)Url.openConnection();
    	http.setRequestMethod("GET");
    	http.connect();
    	InputStream in = new BufferedInputStream(http.getInputStream());
 		File dstFile=new File(outfile);
		try {
			dstFile.createNewFile();
		} catch (IOException e) {
			in.close();
			http.disconnect();
			return null;
		}
		OutputStream output = null;
		try {
			output = new FileOutputStream(dstFile);
		} catch (FileNotFoundException e1) {
			in.close();
			http.disconnect();
			return null;
		}
		byte[] w = new byte[8192];
		while(true){
			int ss=in.read(w);
			// Stops at end of stream. Connection or read failures propagate to the caller, while
			// failing to create the local file returns null.
			if (ss<=0) break;
			output.write(w, 0, ss);
		}
		in.close();
		output.close();
		http.disconnect();
		return dstFile;
    }
 	
    public void stopprog() {
    	// 8 is View.GONE, so the progress bar is removed from layout.
    	progressBar.setVisibility(nViewHTC);
}

	public void nextimage(final float velocityX) {
		// nThread blocks a second load while one runs, and it is cleared only on the UI thread
		// after the loader posts back.
		if (nThread==0) {
			if (nAdjust==1) {
				nAdjust=0;
				adjustmodebutton(nAdjust);
	    		repaintimage(0);
			};
			nThread=1;
			if (nSSMode==0 || nMenu>0) progressBar.setVisibility(android.view.View.VISIBLE);
			resetrot();
			// Created on the calling thread, so posted work runs there; this local shadows the
			// static mHandler.
			final Handler mHandler=new Handler();
			new Thread(new Runnable()
			{
				public void run() {
					nextimagego(velocityX);
					nWGx=0;
					setnWGx(nWGx);
					mHandler.post(new Runnable(){
						public void run() {
							messageview.setText(mestext);
							stopprog();
							nThread=0;
						}
					});
				}
			}
			).start();
		}
	}

	private void getmessage() {
		File file;
		if (nCount <1 || nCurrent<0) {
			mestext="";
		} else {
			if (urir==null) {
				mestext=" "+files[nCurrent]+"  ("+(nCurrent+1)+"/"+nCount+") ";
			} else {
				file=new File(dir+File.separator+files[nCurrent]);
				// Paired listings count pairs, so nCurrent 4 of 10 files shows "(3/5)".
				mestext=" "+files[nCurrent]+"  ("+(nCurrent/2+1)+"/"+nCount/2+") ";
			}
		}
	}
	
	public void nextimagego(float velocityX) {
        File filel;
		String stTmp;
		String st1;
		initadjust();
		stTmp=getgallerielist();
		// A gallery list string longer than 5 switches to remote mode, where both images of the
		// pair are downloaded to temporary files.
		if (stTmp!=null && nCount>0 && stTmp.length()>5) {
	    	if (velocityX>0) {
	    		nCurrent+=2;
	    		// Wraps when fewer than two files remain, so a trailing unpaired file is never
	    		// shown.
	    		if (nCurrent>=nCount-1) nCurrent=0;
	    	}else{
	    	    nCurrent-=2;
	    		if (nCurrent<0) nCurrent=nCount-2;
	    		if (nCurrent<0) nCurrent=0;
	    	};
			try {
				dir=Getpathfromstr(stTmp);
				st1=dir+File.separator+files[nCurrent];
	    		mestext=" "+Getfilename(files[nCurrent])+"  ("+(nCurrent/2+1)+"/"+nCount/2+") ";
				filel=readfromhttp(st1, strgdir+"/3DSteroidPro/3DSteroidProl.tmp");
	    		uril=Uri.fromFile(filel);
			} catch (Exception e1) {
				e1.printStackTrace();
				uril=null;
			};
			try {
				// Identical names reuse the left image as the right. With a single file, the index
				// overrun is caught and urir becomes null.
				if (!files[nCurrent].equalsIgnoreCase(files[nCurrent+1])) {
					st1=dir+File.separator+files[nCurrent+1];
					filel=readfromhttp(st1, strgdir+"/3DSteroidPro/3DSteroidPror.tmp");
		    		urir=Uri.fromFile(filel);
				} else {
		    		urir=uril;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				urir=null;
			};
	    	if (uril!=null && urir!=null) {
	    		saveuri(uril.toString(), urir.toString());
	    	} else saveuri(null, null);
    		setcurrent(nCurrent);
    		repaintimage(0x14e);
    		nSSProg=0;
			return;
		}
    	if (uril==null) return;
    	// An MPO file holds both views, so the list steps one file at a time.
    	if (Getextfromuri(uril).equalsIgnoreCase("Mpo")){
    		urir=null;
    	};
    	if (nCount>0) {
	    	if (velocityX>0) {
	    		if (urir==null) {
	    			nCurrent++;
	    			if (nCurrent>=nCount) nCurrent=0;
	    		} else {
	    			nCurrent+=2;
	    			if (nCurrent>=nCount-1) nCurrent=0;
	    		}
	    	}else{
	    		if (urir==null) {
	       			nCurrent--;
	       			if (nCurrent<0) nCurrent=nCount-1;
	       		} else {
		    	    nCurrent-=2;
		    		if (nCurrent<0) nCurrent=nCount-2;
		    		if (nCurrent<0) nCurrent=0;
	       		}
	    	};
	    	getmessage();
	    	File file1=new File(dir+File.separator+files[nCurrent]);
	    	uril=Uri.fromFile(file1);
	    	if (urir!=null && files.length>nCurrent+1) {
	    		File file2=new File(dir+File.separator+files[nCurrent+1]);
	    		urir=Uri.fromFile(file2);
	    		saveuri(uril.toString(), urir.toString());
	    	} else saveuri(uril.toString(), null);
    	};
	    alignread(uril,urir);
    	if (Stype.equalsIgnoreCase("anim")) sensoroff();
		repaintimage(0x14e);
    	if (Stype.equalsIgnoreCase("anim")) sensoron();
    	nSSProg=0;
	}
	private Bitmap uri2bmp2(ContentResolver cont_reslv, Uri uri,int nsbs) {
		int[] pixels;
		Bitmap ret;
		InputStream in = null;

		int[] ns=getdisplaysize(nsbs);

		try{
			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inJustDecodeBounds = true;
			in = cont_reslv.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, option);
			in.close();
			int src_width = option.outWidth;
			int src_height = option.outHeight;
            int srcw=src_width;
			// A side-by-side source is fitted by half its width, but the full width is scaled so
			// both halves are kept.
			if (nsbs==2) srcw=src_width/2;
            float scale1 = getFitScale(ns[0], ns[1], srcw, src_height);
            float scale2 = getFitScale(ns[1], ns[0], srcw, src_height);
            float scale = Math.max(scale1,scale2);
            int dst_width = (int)(src_width * scale);
            int dst_height = (int)(src_height * scale);
            // decode at the target size with the native loader
			pixels = new int[dst_width * dst_height];
			LoadBitmapBySize(uri.getPath(), pixels, dst_width, dst_height);
			// RGB_565 holds no alpha and uses 2 bytes per pixel.
			ret = Bitmap.createBitmap(dst_width, dst_height,Bitmap.Config.RGB_565);
			ret.setPixels(pixels, 0, dst_width, 0, 0, dst_width, dst_height); 
			pixels = null;
			System.gc();
		}catch (Exception e) {
			if (in != null) {
				try{
					in.close();
				} catch (Exception e2) {
				}
			}
			ret = null;
		}
		return ret;
	}
    private Bitmap gif2bmp(ContentResolver cont_reslv, Uri uri,int nsbs,boolean bAL) {
        int w,h;
        int j;
        InputStream in = null;
        GifDecoder mGifDecoder =null;
        int n;
        Bitmap ret;
        try{
        in = cont_reslv.openInputStream(uri);
        mGifDecoder=new GifDecoder();
    	mGifDecoder.read(in);
    	n=mGifDecoder.getFrameCount();
		// Half the frames plus one are laid side by side, so 1 frame gives 2, 3 give 3, and 5 give
		// 4.
		nFrame=(n-1)/2+2;
		if (nFrame<2) {
			nFrame=1;
    	}
    	Bitmap mTmpBitmap = mGifDecoder.getFrame(0);
    	w=mTmpBitmap.getWidth();
    	h=mTmpBitmap.getHeight();
    	ret = Bitmap.createBitmap(nFrame*w, h, Bitmap.Config.RGB_565);
    	Canvas offScreen = new Canvas(ret);
    	j=0;
	  	for (int i=0;i<nFrame;i++)
	   	{
    	    mTmpBitmap = mGifDecoder.getFrame(i);
    	    // Sums the delays of all drawn frames but the last, and a total above 40 replaces
    	    // nWGInt.
    	    if (i<nFrame-1) j+=mGifDecoder.getDelay(i);
    	    offScreen.drawBitmap(mTmpBitmap, i*w, 0, null);	
   		};
   		if (j>40) {
   			nWGInt=j;
   		}
        }catch (Exception e) {
        	if (in != null) {
        		try{
        			in.close();
        		} catch (Exception e2) {
        		}
        	}
        	return null;
		}
   		return ret;
    }

}
