package jp.mellevio.stereoroidpro;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/* =========================================================
	サムネイル取得クラス
	------------------------------------------------------------------------
	用途	メディアストアにある画像のサムネイルを読み込む
======================================================== */
public class ThumbnailUtil
{
	/**
	 * The media store's thumbnail of image row id of that kind (MediaStore.Images.Thumbnails
	 * MINI_KIND, MICRO_KIND), decoded with options, or null when there is none.
	 */
	public static Bitmap getThumbnailBitmap(ContentResolver cr, long id, int kind, BitmapFactory.Options options, Uri baseUri)
	{
		Bitmap re = null;
		Cursor c = null;
		try {
			c = cr.query(baseUri, new String[] { MediaStore.Images.Thumbnails.DATA },
					MediaStore.Images.Thumbnails.IMAGE_ID + " = ? AND " + MediaStore.Images.Thumbnails.KIND + " = ?",
					new String[] { String.valueOf(id), String.valueOf(kind) }, null);
			if (c != null && c.moveToFirst()) {
				re = BitmapFactory.decodeFile(c.getString(0), options);
			}
		} catch (Exception e) {
			re = null;
		} finally {
			if (c != null) c.close();
		}
		return(re);
	}
}
