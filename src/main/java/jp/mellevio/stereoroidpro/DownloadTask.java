/*
 * Builds a 48-pixel icon for one image file on a background thread and puts it into the list row's
 * views, along with the attribute text extended by the image's pixel size. The constructor
 * captures the path from the ImageView tag and the attribute text from the TextView tag. Both
 * doInBackground and onPostExecute compare the view's current tag with that path, so work for a
 * row that was rebound is dropped. Icon creation tries the MediaStore micro thumbnail when an id
 * is given, falls back to a subsampled decode, scales the result and stores it with its text in
 * ImageCache and TextCache. Other static helpers read and write files under the storage path's
 * .spm_cache folder.
 */
package jp.mellevio.stereoroidpro;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class DownloadTask extends AsyncTask<ImageView,Void,Bitmap> {

        private  ImageView imagev;
        private  TextView textView;
        private  int nThumID;
        /**
         * Static, so every new task overwrites these for all tasks, and static helpers use
         * whichever FileList and resolver were passed last.
         */
        private  static FileList fileListView;
        private  static ContentResolver cont_reslv;
        private  String tag;
        private  String tagparam;
        /**
         * Target length of the icon's longer side in pixels.
         */
        private  static int ICONSIZE = 48;
        private  static ImageView curimageview;
        /**
         * Serializes icon creation across all tasks, so at most one image is decoded at a time.
         */
        private static final Object mLockForMake = new Object();
        
        public  DownloadTask(ImageView _imageView, TextView _textView,int _nThumID,ContentResolver _cont_reslv,FileList context){
        	imagev = _imageView;
        	fileListView = context;
            // Both tags must be set before construction; toString on a null tag throws
            // NullPointerException.
            tag = _imageView.getTag().toString();
        	textView = _textView;
        	tagparam = _textView.getTag().toString();
        	nThumID = _nThumID;
        	cont_reslv = _cont_reslv;
        }

        @Override
        protected Bitmap doInBackground(ImageView... imgv ) {
        	// imgv[0] is the view passed to execute; a changed tag means the row now shows another
        	// file.
        	if( tag.equals(imgv[0].getTag()) && CheckboxCursorAdapter.bShowImage == true )
        	{
        		File file = new File(imgv[0].getTag().toString());
        		Bitmap image = makeFileIcon(file,nThumID);
        		int[] size = getimagesizefromfile(file);
                // Appends the pixel size, e.g. base text T becomes "T (4000x3000)"; when the
                // bounds cannot be read BitmapFactory reports -1, giving "(-1x-1)".
                tagparam += " ("+size[0]+"x"+size[1]+")";
                // Nothing is cached when no icon was made, so the row's next getView starts
                // another attempt.
                if(image != null){
                	ImageCache.setImage(file.getPath(), image);
                	TextCache.setText(file.getPath(), tagparam);
                }
                return image;
        	}
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Checked again on the UI thread because the view may have been rebound while the task
            // ran.
            if( result != null && tag.equals(imagev.getTag()) && CheckboxCursorAdapter.bShowImage == true )
            {
            	imagev.setImageBitmap(result);
            	textView.setText(tagparam);
            }
        }
        
        /**
         * With inJustDecodeBounds only the header is read and no pixels are allocated.
         */
        public int[]  getimagesizefromfile(File file){
        	int[] outsize = new int[2];
        	BitmapFactory.Options opts = new BitmapFactory.Options();
    		opts.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(file.getPath(),opts);
    		outsize[0] = opts.outWidth;
    		outsize[1] = opts.outHeight;
    		return outsize;
        }
        
        /**
         * Scales so the longer side becomes ICONSIZE, enlarging small images too. Example: 96x64
         * gives min(0.75, 0.5) = 0.5 and a 48x32 icon; 24x24 gives 2.0 and 48x48. Only a rate of
         * exactly 1 skips the copy and returns the input unchanged.
         */
        private  static Bitmap resizeBitmapForIcon(Bitmap workBitmap, boolean isRecycle) {

            int width = workBitmap.getWidth();
            int height = workBitmap.getHeight();
            float rate = Math.min((float)ICONSIZE / (float) height, (float)ICONSIZE / (float)width);
            
            Matrix matrix = new Matrix();
            matrix.postScale(rate, rate);
            
            if(!matrix.isIdentity()){
                Bitmap bitmap = Bitmap.createBitmap(workBitmap, 0, 0, width, height, matrix, true);
                // The scaled bitmap is copied to ARGB_4444 and the intermediate recycled; the
                // source is recycled too when isRecycle is set, so callers must not use it
                // afterwards.
                Bitmap retBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                bitmap.recycle();
                if (isRecycle) {
                    workBitmap.recycle();
                }
                workBitmap = retBitmap;
            }
            return workBitmap;
        }

        private  static Bitmap getIconForImageThumnail(File file){
        	BitmapFactory.Options opts = new BitmapFactory.Options();
    		opts.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(file.getPath(),opts);
        	// Integer division picks a subsample factor from the larger side over 100. Example:
        	// 4000x3000 gives 40 and 30, so 40; the decoder rounds inSampleSize down to a power of
        	// two, 32, and decodes about 125x93. Images under 200 pixels on both sides use 1.
        	int scaleW = opts.outWidth / 100;
        	int scaleH = opts.outHeight / 100;
        	
        	                    // スケールは大きい方を適用する
        	int scale = Math.max(scaleW, scaleH);
        	scale = Math.max(scale, 1);
        	opts.inJustDecodeBounds = false;
        	opts.inSampleSize = scale;
        	opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        	return BitmapFactory.decodeFile(file.getPath(),opts);	
        }
        
        /**
         * Returns null whenever no bitmap could be made, including on OutOfMemoryError and any
         * exception, so callers need only a null check.
         */
        static Bitmap makeFileIcon(File file,int nThum) {
        	Bitmap bitmap = null;
            // サイズを指定して、Bitmap を生成する
            // 画像の場合
        	try {
        		synchronized(mLockForMake) {
        			Thread.sleep(0);
                    Bitmap retBitmap = null;
                    // An id of -1 means no MediaStore match, so the file is decoded directly.
                    if (nThum>-1) {
                    	retBitmap =loadOSthumb(file.getPath(),cont_reslv,nThum);
                    }
                    if (retBitmap == null) {
                    	retBitmap = getIconForImageThumnail(file);
                    }
                    if (retBitmap != null) {
                    	bitmap = resizeBitmapForIcon(retBitmap, true);
                    }
                }
        	} catch (OutOfMemoryError e) {
        		bitmap = null;
        	} catch (Exception x) {
        		bitmap = null;
        	}
            return bitmap;
        }

        /**
         * Chooses the internal thumbnail store for paths without "sdcard", the same rule the
         * adapter uses when looking up image ids, and asks for the micro size.
         */
        private static Bitmap loadOSthumb(String filename,ContentResolver cont_reslv,int nThum) {
        	Uri urit = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        	if(filename.indexOf("sdcard") == -1){
				urit = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
        	}
        	Bitmap bmp = ThumbnailUtil.getThumbnailBitmap(cont_reslv,nThum, MediaStore.Images.Thumbnails.MICRO_KIND, null, urit); //ここでthumbnailデータの取得
        	return bmp;
        }

        /**
         * Decodes a file under the .spm_cache folder at full size in ARGB_4444; decodeFile returns
         * null when the file is missing or cannot be decoded.
         */
        private static Bitmap loadthumbnailImage(String stFile) {
        	String path = fileListView.getstoragepath()+"/.spm_cache/" + stFile;
        	File srcFile = new File(path);
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	 opts.inJustDecodeBounds = false;
             opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
        	return BitmapFactory.decodeFile(srcFile.getPath(),opts);
        }

        /**
         * Compresses the whole bitmap into memory and returns its bytes.
         */
        private  static byte[] bmp2data(Bitmap src, Bitmap.CompressFormat format, int quality)
        {
        	ByteArrayOutputStream os = new ByteArrayOutputStream();
        	src.compress(format, quality, os);
        	return os.toByteArray();
        }
        /**
         * Overwrites the named file under .spm_cache; on failure the stream is closed and the
         * original exception rethrown. The parent folder must exist, or FileOutputStream throws
         * FileNotFoundException.
         */
        private  static void writeDataFile(String name, byte[] w)throws Exception
        {
        	String path = fileListView.getstoragepath()+"/.spm_cache/" + name;
        	File srcFile = new File(path);
        	OutputStream out = null;
        	try
        	{
        		out = new FileOutputStream(srcFile);
        		out.write(w, 0, w.length);
        		out.close();
        	}
        	catch (Exception e)
        	{
        		if (out != null) {
        			try {
        				out.close();
        			} catch (Exception e2) {
        			}
        		}
        		throw e;
        	}
        }
        
        /**
         * Sets the flag to 1 on every imglist.txt line whose name equals stFile, ignoring case,
         * then rewrites the list. A missing or empty list is left alone, so no line is added for a
         * new name, and lines without exactly three comma-separated fields are dropped on rewrite.
         */
        private static void Checkfilelist(String stFile) throws IOException{
    		boolean bExist[] = null;
    		String stname[] = null;
    		String stpram[] = null;
    		String path = fileListView.getstoragepath()+"/.spm_cache/" + FileList.currPath;
    		File srcFile = new File(path, "imglist.txt");
    		String str;

    		if(srcFile.exists()){
    			int nMaxfile=0;
    			BufferedReader br = new BufferedReader(new FileReader(srcFile));
    			str=br.readLine();
    			while (str != null){
    				nMaxfile++;
    				str=br.readLine();
    			}
    			br.close();
    			
    			if(0 != nMaxfile){
    				bExist = new boolean [nMaxfile];
    				stname = new String [nMaxfile];
    				stpram = new String [nMaxfile];
    				int i=0;
    				br = new BufferedReader(new FileReader(srcFile));
    				str=br.readLine();
    				while (str != null){
    					String stTmp [] = str.split(",");
    					if(stTmp.length==3){
    						if("0".equalsIgnoreCase(stTmp[0])){
    							bExist[i] = false;
    						}else{
    							bExist[i] = true;
    						}
    						stname[i] = new String(stTmp[1]);
    						stpram[i] = new String(stTmp[2]);
    						if (stFile.equalsIgnoreCase(stname[i])){
    							bExist[i] = true;
    						}
    						i++;
    					}
    					str=br.readLine();
    				}
    				br.close();
    				int nCount = i;
    				OutputStream output;
    				try {
    				// Opening the stream truncates the list; if it cannot be opened, the method
    				// returns and the file stays as it was.
    				output = new FileOutputStream(srcFile);
    				} catch (FileNotFoundException e) {
    				return;
    				}
    				for(i=0; i<nCount; i++){
    					String stw;
    					if (bExist[i]) {
    						stw = "1" + "," + stname[i] + "," + stpram[i] + "\n";
    					}else{
    						stw = "0" + "," + stname[i] + "," + stpram[i] + "\n";
    					}
    					// getBytes encodes with the platform default charset.
    					output.write(stw.getBytes());
    				}
    				output.close();
    			}
    		}
    	}       
    }
