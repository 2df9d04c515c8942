/*
 * Keeps text in one static map shared by all callers: setText stores or overwrites per key,
 * getText reads it back, null when absent.
 */
package jp.mellevio.stereoroidpro;

import java.util.HashMap;

/* =========================================================
	文字リソースキャッシュクラス
	------------------------------------------------------------------------
	用途	必要に応じて文字リソースをキャッシュする
======================================================== */
public class TextCache
{
	private static HashMap<String,String> cache = new HashMap<String,String>();
	public static  String getText(String key)
	{
		String re = null;
		if (cache.containsKey(key)){
			re = cache.get(key);
		}
		return(re);
	}
	public static void setText(String key, String stText)
	{
		cache.put(key, stText);
	}
	//	メモリ解放
	public static void clearCache()
	{
		// Drops every entry at once by swapping in an empty map.
		cache = new HashMap<String,String>();
	}
}
