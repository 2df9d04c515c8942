/*
 * Filters, sorts and loads image files from local folders. isSupportedType does a case-insensitive
 * suffix match against one of the extension lists. The two folder listers apply it through the
 * same mode switch, then sort the result: names by locale collation, File objects with directories
 * first. getBitmap decodes an image scaled down toward a requested size, and falls back to the
 * bundled empty drawable when the file is missing or cannot be decoded.
 */
package jp.mellevio.stereoroidpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {
	/**
	 * Shared by every sortFile(File[]) call; it holds its own Collator, obtained for the default
	 * locale when the class is initialised.
	 */
	private static FileComparator  comparator = new FileComparator();
	/**
	 * Entries must be lower case with the leading dot, because isSupportedType lower-cases only
	 * the file name.
	 */
	public static String[] supportedImagesTypes = {".jpg", ".jpeg", ".jps", ".mpo", ".bmp", ".png", ".gif"};
	
	public static String[] supportedImagesTypesWoMpo = {".jpg", ".jpeg", ".jps", ".bmp", ".png", ".gif"};
	public static String[] supportedImagesTypesMpo = {".mpo"};

	
	/**
	 * Returns true on the first suffix match, and false for an empty types array; for example
	 * "IMG_01.MPO" becomes "img_01.mpo" and matches ".mpo".
	 */
	public static boolean isSupportedType(File f, final String[] types){
		String fName = f.getName().toLowerCase();
		boolean isJpeg = false;
		for(String type: types) {
			if(fName.endsWith(type)){
				isJpeg = true;
				break;
			}
		}
		return isJpeg;
	}
	

	public static Bitmap getBitmap(Context context, File imageFile, int size){
		Bitmap mBitmap = null;
		if(imageFile.exists() && !imageFile.isDirectory()) {


			InputStream photoStream = null;
			try {
				photoStream = new FileInputStream(imageFile);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass reads only the dimensions into outWidth and outHeight, and it
				// consumes the stream, so the stream is reopened for the real decode.
				opts.inJustDecodeBounds = true;
				opts.inSampleSize = 1;
				mBitmap = BitmapFactory.decodeStream(photoStream, null, opts);
				// The sample size is the longer side divided by size, truncated: 4000x3000 with
				// size 500 gives 8, a result of about 500x375; images already within size keep 1.
				if (opts.outWidth >= opts.outHeight && opts.outWidth > size){
					opts.inSampleSize = opts.outWidth / size;
				} else if (opts.outWidth < opts.outHeight && opts.outHeight > size){
					opts.inSampleSize = opts.outHeight / size;
				}
				if (opts.inSampleSize < 1){opts.inSampleSize = 1;}
				opts.inJustDecodeBounds = false;
				photoStream.close();
				photoStream = new FileInputStream(imageFile);
				mBitmap = BitmapFactory.decodeStream(photoStream, null, opts);
			} catch (Exception e) {
				e.printStackTrace();
			}	finally {
				if(photoStream != null){
					try {
						photoStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Still null here when any step threw or the decoder could not read the data.
			if(mBitmap == null) {
				mBitmap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.empty);
			}
		} else {
			mBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.empty);
		}
		return mBitmap;
	}
	
	public static String[] getAllFileNamesInFolder(File file, final String[] types, final int mode) {
    	if(file.exists() == false) {
    		return new String[0];
    	}
    	// Mode 0 keeps regular files with a listed extension, 1 keeps directories, 2 keeps
    	// directories plus any entry with a listed extension, and any other value keeps nothing.
    	String[] fName = file.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				boolean isOk = true;
				File f = new File(dir, filename);
				switch(mode){
				case 0: //ファイルのみ
					isOk = f.isFile() && FileUtil.isSupportedType(f, types);
					break;
				case 1: //ディレクトリのみ
					isOk = f.isDirectory();
					break;
				case 2: //上と組合せ
					isOk = f.isDirectory() || FileUtil.isSupportedType(f, types);
					break;
				default:
					isOk = false;
					break;
				}
				return isOk;
			}
		});	
		// list returns null when the path is not a directory or cannot be read, so callers get an
		// empty array instead.
		if(fName == null) {return new String[0];}
		FileUtil.sortFile(fName);
		return fName;
	}
	public static File[] getAllInFolder(File file, final String[] types, final int mode) {
		if(file.exists() == false) {
    		return new File[0];
    	}
    	// Same filter as getAllFileNamesInFolder, but the result is File objects ordered with
    	// directories first.
    	File[] f = file.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String filename) {
				boolean isOk = true;
				File f = new File(dir, filename);
				switch(mode){
				case 0: //ファイルのみ
					isOk = f.isFile() && FileUtil.isSupportedType(f, types);
					break;
				case 1: //ディレクトリのみ
					isOk = f.isDirectory();
					break;
				case 2: //上と組合せ
					isOk = f.isDirectory() || FileUtil.isSupportedType(f, types);
					break;
				default:
					isOk = false;
					break;
				}
				return isOk;
			}
		});	
		if(f == null) {return new File[0];}
		FileUtil.sortFile(f);
		return f;
	}
	
	public static void sortFile(File[] files) {
		Arrays.sort(files, comparator);
	}
	public static void sortFile(String[] names) {
		Arrays.sort(names, Collator.getInstance());
	}
	
	/**
	 * ディレクトリー優先のコンパレータ
	 */
	private static class FileComparator implements Comparator<File> {
		private Collator c = Collator.getInstance();
		@Override
		public int compare(File f1, File f2) {
			if (f1 == f2) {
			    return 0;
			} else if ((f1.isDirectory() && f2.isFile())) {
			    return -1;
			} else if ((f1.isFile() && f2.isDirectory())) {
			    return 1;
			} else {
			    return c.compare(f1.getName(), f2.getName());
			}
		}
	}
}
