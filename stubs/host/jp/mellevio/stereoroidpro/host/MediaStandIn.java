// Stand-in for the device's media store (authority "media") under the old contract the app was
// written for: image rows in SQLite in the old column order (_id, _data, _size, _display_name,
// ...), `_data` naming the file, openOutputStream writing that file. Robolectric's own media
// provider refuses `_data`, so the host registers this one in its place.
package jp.mellevio.stereoroidpro.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
				+ " _display_name TEXT, mime_type TEXT, title TEXT, description TEXT, date_added INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER, orientation INTEGER, volume TEXT)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER, volume TEXT)");
		return true;
	}

	/** content://media/VOLUME/images/{media|thumbnails}[/ID]: the table's name. */
	private static String table(Uri uri) {
		return "thumbnails".equals(uri.getPathSegments().get(2)) ? "thumbnails" : "media";
	}

	/** The rows of uri's volume (and id, when it names one) that also match selection. */
	private static String where(Uri uri, String selection) {
		String w = "volume = ?";
		if (uri.getPathSegments().size() > 3) w += " AND _id = ?";
		return selection == null ? w : w + " AND (" + selection + ")";
	}

	/** where()'s values: the volume, the id when uri names one, then the caller's own. */
	private static String[] args(Uri uri, String[] args) {
		List<String> a = new ArrayList<String>();
		a.add(uri.getPathSegments().get(0));
		if (uri.getPathSegments().size() > 3) a.add(String.valueOf(ContentUris.parseId(uri)));
		if (args != null) a.addAll(Arrays.asList(args));
		return a.toArray(new String[0]);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		v.put("volume", uri.getPathSegments().get(0));
		String data = v.getAsString("_data");
		if (data != null && table(uri).equals("media") && !v.containsKey("_display_name")) v.put("_display_name", new File(data).getName());
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, args), null, null, order);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The file `_data` names, created with its folder for writing. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		String data = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (data == null) throw new FileNotFoundException(uri.toString());
		File f = new File(data);
		if (mode.contains("w")) f.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}
}
