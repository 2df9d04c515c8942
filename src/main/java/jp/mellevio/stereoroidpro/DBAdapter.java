/*
 * Keeps galleries and their member paths in one SQLite database with two tables, where each paths
 * row refers to a gallery through gid. A single instance is opened lazily by getDBAdapter and
 * shared, and every insert, delete, query and update runs on its writable handle. Raising
 * DATABASE_VERSION drops both tables and recreates them empty.
 */
package jp.mellevio.stereoroidpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBAdapter {
	
    /**
     * The type column stores one of these drawable resource ids.
     */
    public static final int GALLERY_TYPE_FOLDER = R.drawable.folder_open;
    public static final int GALLERY_TYPE_GALLERY = R.drawable.gallery32;
    
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESC = "description";
    public static final String KEY_TYPE = "type";
    public static final String KEY_GALLERY_ID = "gid";
    public static final String KEY_GALLERY_PATH = "path";
    /**
     * Same text as KEY_DESC, so both tables name their description column "description".
     */
    public static final String KEY_GALLERY_PATH_DESC= "description";
    
    private static final String TAG = "DBAdapter";
    
    private static final String DATABASE_NAME = "mobysoft_image_data";
    private static final String DATABASE_TABLE_GALLERY = "gallery";
    private static final String DATABASE_TABLE_PATHS = "paths";
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_CREATE_1 =
        "create table " + DATABASE_TABLE_GALLERY + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_NAME + " text not null, "
        + KEY_TYPE + " integer, "
        + KEY_DESC + " text not null);";
    /**
     * SQLite applies ON DELETE CASCADE only on connections with foreign key enforcement turned on;
     * deleteGallery by itself removes just the gallery row.
     */
    private static final String DATABASE_CREATE_2 =
            "create table " + DATABASE_TABLE_PATHS + " (" + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_GALLERY_ID + " integer, "
            + KEY_GALLERY_PATH + " text not null,"
            + KEY_DESC + " text, "
    		+ "FOREIGN KEY("+KEY_GALLERY_ID+") REFERENCES "+DATABASE_TABLE_GALLERY+"(_id) ON DELETE CASCADE);";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {


        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_1);
            db.execSQL(DATABASE_CREATE_2);
        }

        /**
         * Any version change drops the paths and gallery tables and rebuilds them, losing every
         * row.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_GALLERY);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PATHS);
            onCreate(db);
        }
    }
    /**
     * Created by the first getDBAdapter call with that call's context and returned to every later
     * caller.
     */
    private static DBAdapter dbAdapter = null;

    /** 
     * DBAdapterを生成してDBを開きます
     */
    private static DBAdapter open(Context ctx) throws SQLException {
    	// getWritableDatabase creates or upgrades the file on first open and throws SQLException
    	// when it cannot be opened.
    	DBAdapter db = new DBAdapter();
        db.mDbHelper = new DatabaseHelper(ctx);
        db.mDb = db.mDbHelper.getWritableDatabase();
        return db;
    }
    
    public static DBAdapter getDBAdapter(Context ctx)
    {
    	if( dbAdapter == null )
    	{
    		dbAdapter = open(ctx);
    	}
    	return dbAdapter;
    }
    
    /** 
     * DBCloseします     */
    public static void close() {
    	// Closes the helper's database but leaves dbAdapter set, so getDBAdapter afterwards
    	// returns this same instance.
    	if( dbAdapter != null && dbAdapter.mDbHelper != null )
    		dbAdapter.mDbHelper.close();
    }

    /** 
     * ギャラリーデータを作成します 
     *  
     * @param FileName 
     * @param Type 
     * @param Description 
     * @return 作成した行のID
     */
    public int insertGallery(String FileName, int Type, String Description) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, FileName);
        initialValues.put(KEY_TYPE, Type);
        initialValues.put(KEY_DESC, Description);
        // insert returns the new row id, or -1 on failure, narrowed here to int.
        return (int)mDb.insert(DATABASE_TABLE_GALLERY, null, initialValues);
    }

    /** 
     * ギャラリーデータを削除します 
     *  
     * @param GalleryId 
     */
    public boolean deleteGallery(int GalleryId) {
        // True when at least one row was removed; the id is concatenated into the where clause as
        // text.
        return mDb.delete(DATABASE_TABLE_GALLERY, KEY_ROWID + "=" + GalleryId, null) > 0;
    }

    /** 
     * ギャラリーデータを取得します 
     *  
     * @param gID 
     * @return          Cursor 
     * @throws SQLException 
     */
    public Cursor fetchGallery(int gID) throws SQLException {

        Cursor cursor =
                mDb.query(DATABASE_TABLE_GALLERY, new String[] {KEY_ROWID,
                		KEY_NAME, KEY_TYPE,KEY_DESC}, KEY_ROWID + "=" + gID, null,
                        null, null, null);
        // The cursor is moved to its first row; when no gallery has the id it is empty and reading
        // a column fails, so callers check getCount first.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /** 
     * Fetch all gallery data 
     *  
     * @return Cursor 
     */
    public Cursor fetchAllGallery() {

        Cursor cursor =
                mDb.query(DATABASE_TABLE_GALLERY, new String[] { KEY_ROWID,
                        KEY_NAME, KEY_TYPE,KEY_DESC }, null, null, null, null,
                        null);
        // Same positioning as fetchGallery; an empty table yields an empty cursor.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;

    }
    /** 
     * パスデータを作成します 
     *  
     * @param GalleryId 
     * @param Paths 
     * @param desc 
     * @return 作成した件数
     */

    public int insertPaths(int GalleryId, String[] Paths, String desc) {
        // One ContentValues is reused: gid is set once, and path and description are overwritten
        // for each element. The result counts successful inserts, e.g. three paths with one failed
        // insert give 2, and an empty array gives 0. Without a transaction each insert commits by
        // itself, so earlier rows stay when a later one fails.
        ContentValues initialValues = new ContentValues();
        int res=0;
        initialValues.put(KEY_GALLERY_ID, GalleryId);
        
        for( String path : Paths )
        {
        	initialValues.put(KEY_GALLERY_PATH, path);
        	initialValues.put(KEY_GALLERY_PATH_DESC, desc); 
        	res += (mDb.insert(DATABASE_TABLE_PATHS, null, initialValues) == -1) ? 0:1; 
        }
        return res;
    }


    /** 
     * パスデータを作成します 
     *  
     * @param GalleryId 
     * @param Paths 
     * @param desc 
     * @return 作成した件数
     */

    public int insertPaths(int GalleryId,ArrayList<String> Paths, String desc) {
        // Same steps as the array overload, taking a list.
        ContentValues initialValues = new ContentValues();
        int res=0;
        initialValues.put(KEY_GALLERY_ID, GalleryId);
        
        for( String path : Paths )
        {
        	initialValues.put(KEY_GALLERY_PATH, path);
        	initialValues.put(KEY_GALLERY_PATH_DESC, desc); 
        	res += (mDb.insert(DATABASE_TABLE_PATHS, null, initialValues) == -1) ? 0:1; 
        }
        return res;
    }

    /**
     * ギャラリーパスデータを削除します
     * 
     * @param GalleryId
     * @param Paths
     * @return 削除した件数
     */
    public int deletePaths(int GalleryId,String[] Paths) {

        // The path is passed as a bound argument and the gallery id as text; counts are summed, so
        // a path listed twice adds 0 the second time.
        int nDeleted = 0;
        for(String path : Paths )
        { 
        	nDeleted += mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + GalleryId + " and " + KEY_GALLERY_PATH + " = ?", new String[] { path });
        }      
        return nDeleted;
    }
    /**
     * ギャラリーパスデータを削除します
     * 
     * @param GalleryId
     * @param pathId
     * @return 削除した件数
     */
    public int deletePaths(int GalleryId,int pathId) {

        // Deletes only when the path row belongs to GalleryId; a pathId from another gallery
        // returns 0.
        return mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + GalleryId + " and " + KEY_ROWID + " =" + pathId, null); 
    }

    /**
     * ギャラリーパスデータを削除します
     * 
     * @param GalleryId
     * @return 削除した件数
     */
    public int deleteAllPaths(int GalleryId) {

        // Returns the number of path rows removed for the gallery, 0 when it has none.
        return mDb.delete(DATABASE_TABLE_PATHS, KEY_GALLERY_ID + "=" + GalleryId, null); 
    }
    
    /**
     * 
     * ギャラリーIDよりギャラリーのパスを取得します 
     * @param gId
     * @return
     * @throws SQLException 
     */
    public Cursor fetchGalleryPaths(int gId) throws SQLException { 
        // Columns come back in the order _id, path, description, so callers read them at indexes
        // 0, 1 and 2; the cursor starts on its first row.
        Cursor mCursor = mDb.query(DATABASE_TABLE_PATHS, new String[] { KEY_ROWID,
        		 KEY_GALLERY_PATH, KEY_GALLERY_PATH_DESC}, KEY_GALLERY_ID + "=" + gId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }    
    


    /** 
     * ギャラリーデータを更新します 
     *  
     * @param gId 
     * @param FileName 
     * @param Type 
     * @param Description 
     */
    public boolean updateGallery(int gId, String FileName, int Type,String Description) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, FileName);
        args.put(KEY_TYPE,Type);
        args.put(KEY_DESC,Description);
        // True only when a row with gId exists; all three fields are overwritten.
        return mDb.update(DATABASE_TABLE_GALLERY, args,
                KEY_ROWID + "=" + gId, null) > 0;
    }
    /** 
     * ギャラリー名を更新します 
     *  
     * @param gId 
     * @param FileName 
     */
    public boolean updateGallery(int gId, String FileName) {
        // Changes only the name, leaving type and description as stored.
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, FileName);
        return mDb.update(DATABASE_TABLE_GALLERY, args,
                KEY_ROWID + "=" + gId, null) > 0;
    }
}
