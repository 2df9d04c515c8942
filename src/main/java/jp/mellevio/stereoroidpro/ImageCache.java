/*
 * Keeps bitmaps by string key in one static map that all callers share; a missing key gives null,
 * a repeated key replaces the old bitmap, and clearing swaps in a new, empty map.
 */
package jp.mellevio.stereoroidpro;

import android.graphics.Bitmap;
import java.util.HashMap;

/* =========================================================
	画像キャッシュクラス
	------------------------------------------------------------------------
	用途	ファイル一覧のアイコン画像をパスごとにキャッシュする
======================================================== */
public class ImageCache
{
	private static HashMap<String,Bitmap> cache = new HashMap<String,Bitmap>();
	public static Bitmap getImage(String key)
	{
		return(cache.get(key));
	}
	public static void setImage(String key, Bitmap image)
	{
		cache.put(key, image);
	}
	//	メモリ解放
	public static void clearCache()
	{
		cache = new HashMap<String,Bitmap>();
	}
}
