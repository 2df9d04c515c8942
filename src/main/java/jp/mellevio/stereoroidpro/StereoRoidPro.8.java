package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.view.View;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener {
	
	private static Bitmap   bl=null,br=null;
	
	//Cpp version
	public static int ibwidth,ibheight;
	public static IntBuffer ibl,ibr;
	public static ByteBuffer bufl,bufr;

	//output argument
	public static int nDltx,nDlty;
	
	public static Uri uril=null,urir=null;
	public static int  nThread=0;
	
	private static SurfaceView3D mSurfaceView3D=null;

	public static  String   Stype;
	
	private static float  fRotate = 0.0f;
	private static  int    nRotb = 0;
	private static  int    nWGInt=100;
	private static  int    nWGx = 0;

	private static int     nZoom=100;
	
	private int    nalign01,nalign02;
	private int    nnearfar;
	private  static int[] nOut=new int[20];
	private static float fDratio=1.0f;
	private static boolean bGadmei=false;
	private int    nFrame=2;

	/**
	 * true locks the current orientation. If the orientation is neither landscape nor portrait,
	 * the request is left unchanged. false unlocks it.
	 */
	public void setFixedOrientation(Boolean flg) {
	    if (flg) {
	        Configuration config = this.getResources().getConfiguration();
	        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	    } else {
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	}
	/**
	 * Auto-alignment is skipped for pano, anim and wiggle. Its results are written to nDltx,
	 * nDlty, fRotate and nnearfar.
	 */
	private void multiautoaligne(){
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )				return;
		
		freeintbuf();
		
		if(uril==null )	return ;
		
		// With no right URI, the left image holds both views side by side and is split into
		// halves. With an odd width, the last column is dropped: 1001 gives two 500-wide halves.
		if(urir==null){
       		ContentResolver cont_reslv=getContentResolver();
       		Bitmap bmtmp;
       		
           	try {
                bmtmp=uri2bmp(cont_reslv,uril,2,false);
            } catch (Exception e) {
            	return;
            }
            if(bmtmp==null)	return ;
            int nx=bmtmp.getWidth();
            int ny=bmtmp.getHeight();
           	// fDratio is the full image width over the decoded width. For example, 4000 / 1000
           	// gives 4.0.
           	fDratio=(float)getimagesize(uril)[0]/nx;

           	// The split only happens when nRotb is 0. Otherwise bl and br stay null and no int
           	// buffers are built.
           	if(nRotb==0){
            	bl=Bitmap.createBitmap(bmtmp,0,0,nx/2,ny,null,true);
               	br=Bitmap.createBitmap(bmtmp,(int)(nx/2),0,(int)(nx/2),ny,null,true);
            }
    		bitmapfree(bmtmp);
		}else{
           	ContentResolver cont_reslv=getContentResolver();	
           	try {
                bl=uri2bmp(cont_reslv,uril,1,false);
                int nx=bl.getWidth();
                bl.getHeight();
               	fDratio=(float)getimagesize(uril)[0]/nx;
                
            } catch (Exception e) {
            	return;
            }
            if(bl==null)	return ;

            try {
                br=uri2bmp(cont_reslv,urir,1,false);
             } catch (Exception e) {
            	return;
            }
           if(br==null)	return ;

		}		

		if(bl!= null && br!=null  ) 	makeintbuf();

		{
			nalign01=3;
			nalign02=500;
		    // This local array shadows the static nOut field, so the results never reach that
		    // field.
		    int nOut[]=new int[10];
			opencvtestfunc(ibl,ibr,nOut, ibwidth,ibheight, nalign01, nalign02);
			nDltx =  nOut[0];
			// The vertical shift comes back with the opposite sign. Rotation arrives in tenths, so
			// 15 becomes 1.5.
			nDlty = -nOut[1];
			fRotate= (float)nOut[2]/10.0f ;
			nnearfar=nOut[3];
		}
	}
	
	private void freeintbuf(){
		bl=null;
		br=null;

		// Zero-length direct buffers replace the old ones so the large pixel buffers are no longer
		// referenced before gc runs.
		bufl = ByteBuffer.allocateDirect(0);
		bufl.order(ByteOrder.nativeOrder());
		ibl = bufl.asIntBuffer();
		
		bufr =ByteBuffer.allocateDirect(0);
		bufr.order(ByteOrder.nativeOrder());
		ibr = bufr.asIntBuffer();
		
		System.gc();		
	}
	/**
	 * Both buffers use the smaller width and the smaller height of the pair, so each holds a
	 * same-sized top-left crop of its image.
	 */
	private void makeintbuf(){
		int[] pixelsl;

		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )				return;
		
		ibwidth=0;
		ibheight=0;
		//bl and br are decleared
		int widthl,heightl;
		int widthr,heightr;
		widthl = bl.getWidth();
		heightl= bl.getHeight();
		widthr = br.getWidth();
		heightr= br.getHeight();
		if(widthl > widthr)		ibwidth=widthr;
		else					ibwidth=widthl;
		if(heightl > heightr)	ibheight=heightr;
		else					ibheight=heightl;
		//incase Cpp version
		//make Intbuffer
		pixelsl = new int[ibwidth*ibheight];
		bl.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		// Ten spare rows are allocated past the pixel data. Native byte order lets the native side
		// read the bytes back as the same ints.
		bufl = ByteBuffer.allocateDirect(ibwidth*(ibheight+10)*4);
		bufl.order(ByteOrder.nativeOrder());
		ibl = bufl.asIntBuffer();
		ibl.position(0);
		ibl.put(pixelsl);
		ibl.position(0);
		
		// The same array is reused for the right image. If reading it throws, the right buffer is
		// filled with the left pixels instead.
		try {
				br.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		} catch (Exception e) {
			bl.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		}
		bufr =ByteBuffer.allocateDirect(ibwidth*(ibheight+10)*4);
		bufr.order(ByteOrder.nativeOrder());
		ibr = bufr.asIntBuffer();
		ibr.position(0);
		ibr.put(pixelsl);
		ibr.position(0);
		
		pixelsl = null;
		System.gc();
	}
	private static int  nSwap=0;

	/**
	 * With nRe set to 1, both bitmaps are rebuilt at full size with a zero offset. Nothing runs
	 * while nThread is 1.
	 */
	private void  adjustimage(float fN,int nRe){
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )		return ;

		if(nThread==1)	return ;

		if(nRe==1){
			int[] pixelsl;
       		bitmapfree(bl);
       		bitmapfree(br);

       		pixelsl = new int[ibwidth*ibheight];
       		
       		if(geteditmode()) getPictureLeft2(ibl,pixelsl,ibwidth,ibheight,0,0);
       		else getPictureLeft(ibl,pixelsl,ibwidth,ibheight,0,0);

       		bl=Bitmap.createBitmap(ibwidth,ibheight,Bitmap.Config.RGB_565);
       		bl.setPixels(pixelsl, 0,  ibwidth,   0, 0,  ibwidth,   ibheight);
       		if(geteditmode()) getPictureRight2(ibr,pixelsl,ibwidth,ibheight,0,0);
       		else getPictureRight(ibr,pixelsl,ibwidth,ibheight,0,0);

       		br=Bitmap.createBitmap(ibwidth,ibheight,Bitmap.Config.RGB_565);
       		br.setPixels(pixelsl, 0,  ibwidth,   0, 0,  ibwidth,   ibheight);
       	
       		pixelsl=null;
       		System.gc();			
       	}

       	// nSwap only decides which bitmap is passed as the first view.
       	if(nSwap==0) mSurfaceView3D.adjustImageBitmap(bl,br,nDltx,nDlty,nSwap,fN);
       	else  mSurfaceView3D.adjustImageBitmap(br,bl,nDltx,nDlty,nSwap,fN);
	}
	public void setZoom(int nZ){
		nZoom=nZ;
	}

	/**
	 * The output has the input's size and is always RGB_565.
	 */
	public Bitmap ConvSbstoHint(Bitmap binput){
		int[] pixelsl1;
		int[] pixelsl2;
		int wx,hy;
		Bitmap boutput;
		
		wx= binput.getWidth();
		hy= binput.getHeight();
		pixelsl1 = new int[wx*hy];
		pixelsl2 = new int[wx*hy];
		binput.getPixels( pixelsl2,0,wx,0,0,wx,hy);
		getPictureSbstoHint(pixelsl2,pixelsl1, wx,hy);
		boutput=Bitmap.createBitmap(wx,hy,Bitmap.Config.RGB_565);
		boutput.setPixels(pixelsl1, 0, wx, 0, 0, wx, hy );
		pixelsl1 = null;
		pixelsl2 = null;
		
		return boutput;	
	}
	private void showimage(int nN){
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") ){
		}else{
			// Buffers smaller than 12 pixels are not drawn. This keeps ibwidth-10 and ibheight-10
			// at 2 or more.
			if (ibwidth < 12 || ibheight<12 ) return ;
			// The clamp keeps the sign. With ibwidth 640, -700 becomes -630. Math.abs(n)/n is ±1
			// here, and n is never zero.
			if (Math.abs(nDltx) > ibwidth-10 ) nDltx= Math.abs(nDltx)/nDltx  *(ibwidth-10); 
			if (Math.abs(nDlty) > ibheight-10) nDlty= Math.abs(nDlty)/nDlty *(ibheight-10); 
		}
		if(Stype.equalsIgnoreCase("pano")){
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
		}else if(Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
			mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
		}else if(Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("ab") || Stype.equalsIgnoreCase("sgl") || nN==334   ){
			nTmpSwap=nSwap;
			if(Stype.equalsIgnoreCase("sbsc")){
				// sbsc inverts the swap: 0 becomes 1 and 1 becomes 0.
				nTmpSwap=(nTmpSwap+1)%2;
			}
			//build new bmp
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			getPictureLeft(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			// The output shrinks by the shift. With width 640 and nDltx 30, it is 610 wide.
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			getPictureRight(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			if(nN!=334){
				if(nTmpSwap==0){
					if(Stype.equalsIgnoreCase("sgl")){
						mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);					
					}else{
						mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
					}
				}else{
					if(Stype.equalsIgnoreCase("sgl")){
						mSurfaceView3D.drawImageBitmap(br,null,Stype,nWGx,nWGInt,nFrame);				
					}else{
						mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
					}
				}
			}
				
			pixelsl=null;
			System.gc();
		}else if(Stype.equalsIgnoreCase("mrr")){
			//buid new bmp
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			// Only one view is mirrored: the left when swapped, otherwise the right.
			if(nSwap==1) getPictureLeftMirror(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			else		 getPictureLeft(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			if(nSwap==0) getPictureRightMirror(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			else		 getPictureRight(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
			
			pixelsl=null;
			System.gc();
		}else if(Stype.equalsIgnoreCase("harf")){
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			getPictureLeft50(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			// The half-width variants use (640-30)/2 = 305 columns per view.
			bl=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2, ibheight-Math.abs(nDlty));

			getPictureRight50(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2,   ibheight-Math.abs(nDlty));

			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();

		}else if(Stype.equalsIgnoreCase("sbs50")){
		    if(bGadmei==false){
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
		
			getPictureLeft50(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2, ibheight-Math.abs(nDlty));

			getPictureRight50(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2,   ibheight-Math.abs(nDlty));
			
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();
		    }else{
		    	//single view
				int[] pixelsl;
				int   nx,ny;
				bitmapfree(bl);

				// The width is rounded down to even for the combined single bitmap: 611 becomes
				// 610.
				nx=(ibwidth-Math.abs(nDltx))/2*2;
				ny=(ibheight-Math.abs(nDlty));
				pixelsl = new int[ibwidth*ibheight];
			
				getPictureSbs50(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
				bl=Bitmap.createBitmap(nx,ny,Bitmap.Config.RGB_565 );
				bl.setPixels(pixelsl, 0,  nx,   0, 0,  nx, ny);
				pixelsl=null;
				mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);
				System.gc();
		
		    }
		}else{
			int[] pixelsl;
			bitmapfree(bl);
			pixelsl = new int[ibwidth*ibheight];
			if(Stype.equalsIgnoreCase("anamono"))			getPictureMono(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anacol"))		getPictureColor(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anabymono"))	getPictureMonoBY(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anabycol"))		getPictureColorBY(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else 											getPictureDubois(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx), ibheight-Math.abs(nDlty));

			mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();
		}
	}
	private int nTmpSwap;

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String   Getpathfromuri(Uri uri){
	    String 	folderName=null;
		if(uri==null)	return folderName;
		String  fPath=uri.getPath();
		int i,j;
		j=0;
		if(fPath.length()<3)	return folderName;
		//get folder name
		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j-1);
	}
	private String Getpathfromstr(String fPath){
		int j;
		j=0;
		if(fPath.length()<3)	return null;
		//get folder name
		for(int i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j-1);		
	}
	/**
	 * Returns the text after the last '/', so "/sdcard/DCIM/a.jpg" gives "a.jpg". With no '/', the
	 * whole path is returned.
	 */
	private String Getfilenamefromuri(Uri uri){
	    String 	fname=null;
		//check uri
		if(uri==null)	return fname;
		String  fPath=uri.getPath();
		int i,j;
		j=0;
		if(fPath.length()<3)	return fname;
		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(j);
	}
	/**
	 * Only the last '.' is cut, so "a.b.jpg" gives "a.b".
	 */
	private String Getfilenamefromuriwoext(Uri uri){
		int j;
		j=0;
		String  fPath=Getfilenamefromuri(uri);
		if(fPath.length()<3)	return null;
		for(int i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='.'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		//no extension: keep the whole name
		if(j==0)	return fPath;
		return fPath.substring(0,j-1);
	}
	/**
	 * Keeps the text before the first space, so "IMG 01.jpg" gives "IMG". An empty string gives
	 * null.
	 */
	private String checkname(String fPath){
		if(fPath.length()<1){
			return null;
		}
		int j,i;
		i=0;
		j=fPath.length();

		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(i)==' '){
				j=i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j);
	}

	
}
