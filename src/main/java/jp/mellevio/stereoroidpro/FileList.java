/*
 * Runs a full-screen browser that lists the folders and supported image files of one directory and
 * hands the chosen folder path, or the chosen file names, back to the calling activity as its
 * result. populateFileList rebuilds a MatrixCursor from the directory and binds it through a
 * CheckboxCursorAdapter. The list listeners, buttons and key handler all build file paths from the
 * shared currPath and read the checked rows through selectedItems, which holds row positions that
 * stay valid only until the next relisting. Selecting or clicking an image shows a preview, taken
 * from a cached copy under the storage path's ".spm_cache" folder when that preference is on.
 * Confirmed deletes and picks from the storage volumes found at runtime also go through
 * populateFileList, and every exit clears ImageCache and finishes.
 */
package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/* Lists the image files and folders of a directory. The chosen folder or
 * files are returned to the calling activity.
 */
public class FileList extends Activity implements OnClickListener {

	/**
	 * Set from the "file_thumbnail" preference (default true); when true the resolution text under
	 * the preview is hidden, and the cache preference is read at all.
	 */
	public boolean bthumbnailmode = false;
	/**
	 * True only when thumbnail mode is on and the "thumbnail_cache" preference is set; previews
	 * then try the cached copy before decoding the original.
	 */
	public boolean bthumbfilemode = false;
	
    /**
     * Key used both for the start folder in the incoming intent and for the folder in the result
     * intent.
     */
    public static final String PROP_FILE_PATH = "file.path";
    /**
     * Present in the result only when files, not a folder, are returned.
     */
    public static final String PROP_FILE_NAME_ARRAY = "file.name.array";
    public static final String PROP_FILELIST_TYPE = "filelist.type";
    
    // records current file path ( this path is listed in the file listview)
    public static String currPath;
    /**
     * Static, so it keeps the list view of the most recently created instance; the listeners below
     * always fetch the adapter from it rather than holding an adapter of their own.
     */
    public static ListView fileListView;
    
    /**
     * One of these values is passed straight to FileUtil.getAllInFolder as the listing filter; the
     * incoming intent may omit it, and FILEFOLDER is then used.
     */
    public static final int FILELIST_TYPE_FILEONLY   = 0;
    public static final int FILELIST_TYPE_FOLDERONLY = 1;
    public static final int FILELIST_TYPE_FILEFOLDER = 2;
    public static final int FILELIST_TYPE_INVALID    = -1;
    
    private ImageView previewImageView;
    private TextView currDirView;
    private TextView FileInfoView;
    
    private Bitmap previewBitmap;
    
    /**
     * Positions of checked rows in the current adapter, in the order they were checked; they mean
     * nothing after populateFileList swaps the adapter, which is why it clears them.
     */
    private ArrayList<Integer> selectedItems;
    private int mode;
    /**
     * Taken from the "gid" extra (-1 when absent) and echoed back unchanged in every RESULT_OK
     * intent.
     */
    private int gID;
    /**
     * Static, so the storage volume picked last stays preselected for later instances in the same
     * process.
     */
    private static int nPathno=0;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	// The preferences are read before any view exists, because both listeners and the size
    	// label consult these flags.
    	bthumbfilemode = false;
       	bthumbnailmode = getthumbnailmode();
    	if(bthumbnailmode){
    		bthumbfilemode = getthumbfilemode(); 
    	}
    	// Window features must be requested before setContentView, otherwise Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        setContentView(R.layout.filelist);
        
        currDirView 		= (TextView)  findViewById(R.id.curr_dir_id);
        FileInfoView		= (TextView)  findViewById(R.id.curr_fileinfo_id);
        fileListView 	 	= (ListView)  findViewById(R.id.filelist_id);
        previewImageView	= (ImageView) findViewById(R.id.file_preview_id);
        
        mode        = getIntent().getIntExtra(PROP_FILELIST_TYPE, FILELIST_TYPE_FILEFOLDER);
        gID         = getIntent().getIntExtra("gid", -1);
        // A missing or empty start path falls back first to the storage path preference and, if
        // that does not exist on disk, to the system root directory.
        currPath    = getIntent().getStringExtra(PROP_FILE_PATH);
        
        if (currPath == null || currPath.length() == 0) {
  
        	final File f = new File(getstoragepath());
        	if(f.exists()){
        		currPath = f.getAbsolutePath();
        	}else{

            	currPath = Environment.getRootDirectory().getAbsolutePath() ;
        	}
        }
        // Must be created before the first populateFileList call, which clears it.
        selectedItems = new ArrayList<Integer>();
        // If currPath is not a directory, nothing is listed and no adapter is set.
        populateFileList(currPath);
        
        findViewById(R.id.filelist_ok_btn).setOnClickListener(this);
        findViewById(R.id.filelist_cancel_btn).setOnClickListener(this);
        findViewById(R.id.filelist_delete_btn).setOnClickListener(this);
        findViewById(R.id.goparent_dir_id).setOnClickListener(this);
        findViewById(R.id.sdcard_dir_id).setOnClickListener(this);
        
        fileListView.setFastScrollEnabled(true);
           
        // selecting an item changes the preview image
        fileListView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // For a cursor adapter, getItem returns the cursor moved to that row; column 2 is
                // "name" in the layout populateFileList builds.
                MatrixCursor selectedCursor = 
                	(MatrixCursor)fileListView.getAdapter().getItem(position);
            
                File f = new File(currPath, selectedCursor.getString(2));
                if (f.isFile() && FileUtil.isSupportedType(f, FileUtil.supportedImagesTypes)) {
                		
                	Bitmap bitmap = null;
                	File fthum;
                	if(bthumbfilemode){
                		// The cached copy mirrors the image's full path under the cache folder,
                		// e.g. storage "/mnt/sdcard" and image "/mnt/sdcard/a/b.jpg" give
                		// "/mnt/sdcard/.spm_cache/mnt/sdcard/a/b.jpg".
                		final String path = getstoragepath() + "/.spm_cache" + f.getPath();
   
                		fthum = new File(path);
                		if(fthum.exists()){
                   	 		bitmap = FileUtil.getBitmap(
                    		FileList.this, fthum, 100);
                		}
                	}
                	if(bitmap == null){
                		// Reached when caching is off, no cached copy exists, or it failed to
                		// decode; the original file is then decoded.
                		bitmap = FileUtil.getBitmap(
                  		FileList.this, f, 100);
                	}

                	if(bitmap != null) {
	                    previewImageView.setImageBitmap(bitmap);
	                    // The old bitmap is recycled only after the new one is on screen, so the
	                    // ImageView never draws a recycled bitmap.
	                    if (previewBitmap != null) previewBitmap.recycle();
	                    previewBitmap = bitmap;
						int[] xy = new int[2];
	
						// Size is read from the original file, not the cached copy, so the label
						// shows the real resolution.
						xy = getimagesizefromfile(f);
	
	                    String str;

	                    // E.g. a 1920 by 1080 image gives "1920X1080"; when the bounds could not
	                    // be read it shows "0X0".
	                    str = Integer.toString(xy[0]) + "X" + Integer.toString(xy[1]);
	                    if(bthumbnailmode){
	                    	FileInfoView.setVisibility(View.GONE);
	                    }else{
	                    	FileInfoView.setVisibility(View.VISIBLE);
	                    }
	                    FileInfoView.setText(str);
	                   
                	} else {
                    	// With no earlier preview, a failed decode leaves the image view and label
                    	// as they are.
                    	if (previewBitmap != null) {
                    		previewImageView.setImageResource(
                    			R.drawable.empty);
                    		previewBitmap.recycle();
                    		previewBitmap = null; 
                            FileInfoView.setText("");
                    	}
                    }
                } else {
                	if (previewBitmap != null) {
                		previewImageView.setImageResource(
                			R.drawable.empty);
                		previewBitmap.recycle();
                		previewBitmap = null;  
                        FileInfoView.setText("");
                	}
                }
            }
            
            public void onNothingSelected(AdapterView<?> parent) {
                ;
            }
        });
        
        // click to enter a folder / preview a file
        fileListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Mirrors the selection handler, so a click previews an image exactly as keyboard
                // selection does, except that directories are opened instead.
                MatrixCursor c = (MatrixCursor)fileListView.getAdapter().getItem(position);
                
                File f = new File(currPath, c.getString(2));

                if (f.isDirectory()) {
                	// Opening a folder relists it, which also drops every checked position.
                	populateFileList(f.getPath());
                } else {	
                    if (FileUtil.isSupportedType(f, FileUtil.supportedImagesTypes)) {
                		
                    	Bitmap bitmap = null;
                    	File fthum;
                    	if(bthumbfilemode){
                    		final String path = getstoragepath() + "/.spm_cache" + f.getPath();
       
                    		fthum = new File(path);
                    		if(fthum.exists()){
                       	 		bitmap = FileUtil.getBitmap(
                        		FileList.this, fthum, 100);
                    		}
                    	}
                    	if(bitmap == null){
                    		bitmap = FileUtil.getBitmap(
                      		FileList.this, f, 100);
                    	}

                    	if(bitmap != null) {
    	                    previewImageView.setImageBitmap(bitmap);
    	                    if (previewBitmap != null) previewBitmap.recycle();
    	                    previewBitmap = bitmap;
    						int[] xy = new int[2];
    	
    						xy = getimagesizefromfile(f);
    	
    	                    String str;

    	                    str = Integer.toString(xy[0]) + "X" + Integer.toString(xy[1]);
    	                    if(bthumbnailmode){
    	                    	FileInfoView.setVisibility(View.GONE);
    	                    }else{
    	                    	FileInfoView.setVisibility(View.VISIBLE);
    	                    }
    	                    FileInfoView.setText(str);
    	                   
                    	} else {
                        	if (previewBitmap != null) {
                        		previewImageView.setImageResource(
                        			R.drawable.empty);
                        		previewBitmap.recycle();
                        		previewBitmap = null; 
                                FileInfoView.setText("");
                        	}
                        }
                    } else {
                    	if (previewBitmap != null) {
                    		previewImageView.setImageResource(
                    			R.drawable.empty);
                    		previewBitmap.recycle();
                    		previewBitmap = null;  
                            FileInfoView.setText("");
                    	}
                    }
                }
            }
        });
        
        // long click to return a folder / the selected files and quit the file listing
        fileListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(
				AdapterView<?> parent, View view, int position, long id) {
				
				 MatrixCursor item = 
					(MatrixCursor)fileListView.getAdapter().getItem(position);
				
				 // Folder or file is decided by the icon resource stored in the row, not by asking
				 // the file system again.
				 int icon = item.getInt(item.getColumnIndex("icon"));
				 if ( icon == R.drawable.folder) {
					 
					 String folderNamePath = currPath + File.separator + 
						item.getString(item.getColumnIndex("name"));
					 
					 // A folder is returned only when it holds at least one supported image;
					 // otherwise a toast is shown and the browser stays open.
					 String imagecheck[] = 
						FileUtil.getAllFileNamesInFolder(
							new File(folderNamePath), 
							FileUtil.supportedImagesTypes, 0);
					 if(imagecheck.length != 0){
						 prepareReturns(folderNamePath);
					 }else{
						 Toast.makeText(FileList.this, 
  								 "No images found in this folder.", 
  								 Toast.LENGTH_SHORT).show();
					 }
				 } else {
					 CheckboxCursorAdapter checkAdapter = 
						 (CheckboxCursorAdapter)fileListView.getAdapter();
					 int nSelectedLen = selectedItems.size();
					 
					 // Long-pressing a checked file returns all checked files in the order they
					 // were checked, e.g. checks at rows 3 then 1 return row 3's name first;
					 // long-pressing an unchecked file returns that one file and ignores the
					 // others.
					 if (nSelectedLen > 0 && 
						 selectedItems.contains(position)) {
						 
						 String[] names = new String[nSelectedLen];
						 for (int i=0; i<nSelectedLen; i++) {
							 MatrixCursor mc = 
								 (MatrixCursor)checkAdapter.getItem(selectedItems.get(i));
							 names[i] = mc.getString(2);
						 }
						 prepareReturns(currPath, names);
						 
					 } else {
						 
						 prepareReturns(
							 currPath, 
							 new String[] { item.getString(item.getColumnIndex("name")) });
					 }
				 }
				 // Returning true consumes the long press, so no item click follows it.
				 return true;
			}

        });
    }
    
    
    /**
     * Decodes only the bounds (inJustDecodeBounds) through the content resolver using a file Uri,
     * so no pixel memory is allocated; returns {width, height}, or {0, 0} when any exception is
     * thrown.
     */
    public int[] getimagesizefromfile(File file){
		int[] outsize = new int[2];
		Uri uri = Uri.fromFile(file);
		ContentResolver cont_reslv = this.getContentResolver();
    	outsize[0] = 0;
    	outsize[1] = 0;
		if(uri != null){
			try{
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
		
				InputStream in = cont_reslv.openInputStream(uri);
				BitmapFactory.decodeStream(in, null, option);
				in.close();
		
				
		    	outsize[0] = option.outWidth;
		    	outsize[1] = option.outHeight;
			
			}catch(Exception e){
				;				
			}
    	}
		return outsize;
	}
    
    /**
     * Lists dirPath and makes it current; returns false and leaves the path, list and selection
     * untouched when it is null, empty or not a directory.
     */
    private boolean populateFileList(String dirPath) {
    	
    	if (dirPath == null || dirPath.length() == 0) return false;
    	
    	File f = new File(dirPath);
    	if (!f.isDirectory()) return false;
    	
    	// Updated before the rows are built, because every listener resolves row names against
    	// currPath.
    	currPath = dirPath;
    	
        String[] columns 	= new String[]{ "_id", "icon", "name", "attr" };
        
        // The image types and the mode filter what FileUtil returns; hidden entries are filtered
        // below.
        File[] files = FileUtil.getAllInFolder(f, FileUtil.supportedImagesTypes, mode);
        int filelen = files.length;
        File file;
        
        // Any preview belongs to the previous folder, so it is dropped and its bitmap recycled.
        if (previewBitmap != null) {
        	previewImageView.setImageResource(R.drawable.empty);
       		previewBitmap.recycle();  
       		previewBitmap = null; 
            FileInfoView.setText("");
    	}
        
        MatrixCursor matrixCursor = new MatrixCursor(columns, filelen);
       
        ImageCache.clearCache();
        
        // Counts only rows actually added, so _id stays contiguous when hidden entries are
        // skipped, e.g. [".x", "b", "c"] gives b id 0 and c id 1.
        int nIndex = 0;
        for (int i=0; i<filelen; i++) {
        	file = files[i];
		// Hidden entries are skipped unless their path contains ".spm_cache", so the thumbnail
		// cache folder and its contents stay visible.
		if(!file.isHidden() || (file.getPath().indexOf(".spm_cache") !=-1)){
		        if (file.isDirectory()) {
		        	
		        	matrixCursor.addRow(new Object[]{ 
		        		Long.valueOf(nIndex), 
		        		Integer.valueOf(R.drawable.folder),
		        		file.getName(), 
		        		DateFormat.format("yyyy/MM/dd kk:mm", file.lastModified()).toString()
		        	});
		        	
		        } else {
		        	// Size uses integer division, so 1500 bytes shows "1kB" and anything under
		        	// 1024 bytes shows "0kB".
		        	matrixCursor.addRow(new Object[]{ 
		        		Long.valueOf(nIndex), 
		        		Integer.valueOf(R.drawable.file),   
		        		file.getName(), 
		        		DateFormat.format("yyyy/MM/dd kk:mm", file.lastModified()).toString()
		        		+ "   " + (file.length()/1024) +"kB"   
		        	});
		        }
		        nIndex++;
	        }
        }
        
        // Once we have a cursor on the database we need to start managing it according to the 
        // application's activity lifecycle. We do that by handing it over to the activity to manage.
        startManagingCursor(matrixCursor);       
        
        // a new adapter is always created, so the selection starts empty
        String[] from 	  = new String[] { "icon", "name", "attr" };
        int []   to		  = new int[]    { R.id.file_icon_id, R.id.file_name_id, R.id.file_attr_id };
        
        // Cleared before the new adapter is bound, since the old positions would point at rows of
        // the new folder.
        selectedItems.clear();
        
        CheckboxCursorAdapter newAdapter = 
        	new CheckboxCursorAdapter(
        		this, 
        		R.layout.fileelement, 
        		matrixCursor, from, to);
        	        	
        fileListView.setAdapter(newAdapter);
        
        currDirView.setText(currPath);

        return true;
    }
    
    /**
     * Back is instead handled in onKeyUp, where it returns the checked files or cancels.
     */
    @Override
    public void onBackPressed() {
    	// Do nothing to disable the Back key
    }
    
    /**
     * Returns true only for the parent-folder key; the center and back branch end the activity but
     * still report the key as not handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	boolean bret = false;
    	
    	switch(keyCode) {
    	
    		 // DPAD - Left
    		case 21:
    			{
    				File f = new File(currPath);
    				String parentPath = f.getParent();
    				
    				// At the file system root getParent is null and the list stays where it is.
    				if (parentPath != null) {
    					populateFileList(parentPath);
    				}
    				bret = true;
    			}
    			
                break;
    			
    		 	// DPAD - Center
    		case 23:
    		 	// Back
    		case 4: 
    			{	
    				CheckboxCursorAdapter checkAdapter = 
   					 (CheckboxCursorAdapter)fileListView.getAdapter();
   					 int nSelectedLen = selectedItems.size();
   					 
   					// The checked names are returned as they are, unlike the OK button, which also
   					// requires each to be a regular file.
   					if (nSelectedLen > 0) {
   						 
   						 String[] names = new String[nSelectedLen];
   						 for (int i=0; i<nSelectedLen; i++) {
   							 MatrixCursor mc = 
   								 (MatrixCursor)checkAdapter.getItem(selectedItems.get(i));
   							 names[i] = mc.getString(2);
   						 }
   						 prepareReturns(currPath, names);
   						 
   					 } else {
   						setResult(RESULT_CANCELED);
   						ImageCache.clearCache();
   						finish();
   					 }
    			}
    			
    			break;

    	}
        return bret;
    }
    /**
     * Asks for confirmation; on OK it deletes every checked entry together with a sibling file
     * named after it plus ".txt", then relists the folder.
     */
    public void createdialog(){
        AlertDialog alertDialogBuilder = new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.confirm))

        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
   				CheckboxCursorAdapter checkAdapter = 
							 (CheckboxCursorAdapter)fileListView.getAdapter();
							 int nSelectedLen = selectedItems.size();
							 
							 // Each entry is handled in its own try block, so one failure is
							 // printed and the rest are still processed.
							 for (int i=0; i<nSelectedLen; i++) {
								 MatrixCursor mc = 
									 (MatrixCursor)checkAdapter.getItem(selectedItems.get(i));
								 try{
									 String filename = currPath + File.separator + mc.getString(2);
									 String filenametxt = currPath + File.separator + mc.getString(2)+".txt";
									 File file = new File(filename);
									 // Directories whose path does not contain the storage path
									 // followed by "/", or any directory while no storage path is
									 // set, are skipped here; only their deletion is logged.
									 if(file.isDirectory() && (getstoragepath().length() == 0 || file.getPath().indexOf(getstoragepath()+"/") == -1)){
					                	Log.d("debug", "Can not delete the internal folder !" + filename);
					                }else{
			    		           		File filet = new File(filenametxt);
			    		           		if(filet.exists()){
											filet.delete();
			    		           		}
										// Directories are removed with their whole contents
										// through deleteFile.
										if(file.exists()) deleteFile(file);
					                }
								 }catch(Exception e){
										e.printStackTrace(); 
								 }
							}
							// Relisting rebuilds the rows and clears selectedItems, so no stale
							// position survives the deletion.
							populateFileList(currPath);
    			}
    		})
    	.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
			
    			}
    		})
    		.create();
       	alertDialogBuilder.show();
    }
    /**
     * Handles the parent-folder, storage-volume, OK, cancel and delete buttons.
     */
    public void onClick(View v) {
		switch(v.getId()) {
		
			case R.id.goparent_dir_id :
			{
				File f = new File(currPath);
				String parentPath = f.getParent();
				
				if (parentPath != null) {
					populateFileList(parentPath);
				}
			}
			break;
			case R.id.sdcard_dir_id :
			{
				final Intent chooserIntent = new Intent(this, FileList.class)
		              	.putExtra(
		              		FileList.PROP_FILELIST_TYPE, 
		              		FileList.FILELIST_TYPE_FILEFOLDER);
				
				// The volume list is taken when the dialog opens; the index in nPathno refers to
				// this array.
				final String[] rmpath = getRemovableStoragePaths(getApplicationContext());

				new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(getString(R.string.selpath))
				.setSingleChoiceItems(rmpath, nPathno, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									nPathno = which;
								}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
											// nPathno holds the last index chosen in the dialog,
											// or the preselected one if the user only pressed OK;
											// one past the volumes found now picks none.
											if(nPathno < rmpath.length) populateFileList(rmpath[nPathno]);
								}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
				}).show();
			}
			break;
		
			case R.id.filelist_ok_btn:
			{
				CheckboxCursorAdapter checkAdapter = 
					 (CheckboxCursorAdapter)fileListView.getAdapter();
				int nSelectedLen = selectedItems.size();
				 
				// Every checked entry must be a regular file; a single folder among them blocks
				// the return and shows the selectimage message.
				if (nSelectedLen > 0) {
					boolean bOK = true;
					String[] names = new String[nSelectedLen];
					for (int i=0; i<nSelectedLen; i++) {
						MatrixCursor mc = 
							 (MatrixCursor)checkAdapter.getItem(selectedItems.get(i));
						try{
							names[i] = mc.getString(2);
						}catch(Exception e) {
							e.printStackTrace();
						}
						File file = new File(currPath, names[i]);
						// Any checked non-file sets the flag, but the loop still runs over all
						// entries.
						if(!file.isFile()) bOK = false;
					}
					if(bOK){
						prepareReturns(currPath, names);
					}else{
						 Toast.makeText(this,getString(R.string.selectimage), Toast.LENGTH_SHORT).show();
					}
				}else{
					 Toast.makeText(this,getString(R.string.noimage), Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
			case R.id.filelist_cancel_btn:
				// Cancelling returns no data; the cache is cleared before finishing, as on every
				// exit.
				setResult(RESULT_CANCELED);
				ImageCache.clearCache();
    			finish();
    			break;
			case R.id.filelist_delete_btn:
			{
				final CheckboxCursorAdapter checkAdapter = 
					 (CheckboxCursorAdapter)fileListView.getAdapter();
				final int nSelectedLen = selectedItems.size();
				// The delete button only validates; the actual removal happens in the dialog
				// created by createdialog.
				if (nSelectedLen > 0) {
					boolean bOK = true;
					final String[] names = new String[nSelectedLen];
					for (int i=0; i<nSelectedLen; i++) {
						MatrixCursor mc = 
							 (MatrixCursor)checkAdapter.getItem(selectedItems.get(i));
						try{
							names[i] = mc.getString(2);
						}catch(Exception e) {
							e.printStackTrace();
						}
						File file = new File(currPath, names[i]);
						// One directory outside the storage path, or any while no storage path is
						// set, blocks the whole delete, before the confirmation dialog is shown.
						if(file.isDirectory() && (getstoragepath().length() == 0 || file.getPath().indexOf(getstoragepath()+"/") == -1)){
							bOK = false;
						}
					}
					if(bOK){
						createdialog();
					}else{
						 Toast.makeText(this,getString(R.string.intfolder), Toast.LENGTH_SHORT).show();
					}
				}else{
					 Toast.makeText(this,getString(R.string.noimage), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
    
    /**
     * Calls StorageManager's getVolumeList and each volume's getPath through reflection and adds
     * every path without filtering; if a caught reflection error occurs midway, the paths gathered
     * so far are still returned, possibly none.
     */
    public static String[] getRemovableStoragePaths(Context ctx)
    {
        // Final set of paths
        final List<String> rv = new ArrayList<String>();
        try
        {
            // Use the StorageManager to access those paths
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            // Get all volumes via the StorageManager
            Method mMethodGetVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            // The reflective call returns an array of volume objects whose class is only reached
            // through reflection here.
            Object[] volumes = (Object[]) mMethodGetVolumeList.invoke(sm);
            // Loop through them
            for (Object volume : volumes)
            {
                // Get the volume path
                Method mMethodGetPath = volume.getClass().getDeclaredMethod("getPath");
                String path = (String) mMethodGetPath.invoke(volume);
                // Add it to our list
                rv.add(path);
            }
        }
        catch(ClassCastException e){e.printStackTrace();            
        }catch (NoSuchMethodException e){e.printStackTrace();
        }catch (InvocationTargetException e){e.printStackTrace();
        }catch(IllegalAccessException e){e.printStackTrace();}
        return rv.toArray(new String[rv.size()]);
    }
	
    /**
     * Keeps selectedItems in step with a row's check state: checking adds the position once,
     * keeping check order, and unchecking removes it; always returns true.
     */
    public boolean onItemChosen(String fileName, int position,  
			 boolean isChecked) {
	 File f = new File(currPath, fileName);
	 
	 if (!isChecked) {
		 // Integer.valueOf selects List.remove(Object); a plain int would remove by index and drop
		 // the wrong entry.
		 selectedItems.remove(Integer.valueOf(position));

	 } else if (!selectedItems.contains(position)) {
		 // checked
		 selectedItems.add(Integer.valueOf(position));
	 }

	 return true;
    }
    
    /**
     * Returns the current folder with the same rule as a long press on a folder: only when it
     * holds a supported image.
     */
    private boolean onChooseCurrentFolder() {

        File f = new File(currPath);
        String[] imagecheck = 
			FileUtil.getAllFileNamesInFolder(
				f, FileUtil.supportedImagesTypes, 0);
        if(imagecheck.length != 0){
        	prepareReturns(f.getAbsolutePath());
        	return true;
		}else{
			Toast.makeText(this, 
                   "No images found in this folder.", 
                   Toast.LENGTH_SHORT).show();
        }
    
        return false;
    }
    
    /**
     * Folder result: carries the path and gid but no file name array.
     */
    private void prepareReturns(String filePath) {
		
        final Intent resultValue = new Intent();
        
        resultValue.putExtra(PROP_FILE_PATH, filePath);
        resultValue.putExtra("gid", gID);
        
        setResult(RESULT_OK, resultValue);
        ImageCache.clearCache();
		finish();
	}
	
	/**
	 * File result: the names are relative to filePath, which is the folder being shown.
	 */
	private void prepareReturns(String filePath, String[] names) {
		final Intent resultValue = new Intent();
        
        resultValue.putExtra(PROP_FILE_PATH, filePath);
        resultValue.putExtra(PROP_FILE_NAME_ARRAY, names);
        resultValue.putExtra("gid", gID);
        setResult(RESULT_OK, resultValue);
        ImageCache.clearCache();
		finish();
	}
	
	/**
	 * Defaults to true when the preference has never been set.
	 */
	public Boolean getthumbnailmode(){
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	boolean getmode = prefs.getBoolean("file_thumbnail", true);
					return getmode;
					}
	/**
	 * Defaults to false, so the cache is used only after it is turned on explicitly.
	 */
	public Boolean getthumbfilemode(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean fgetmode = prefs.getBoolean("thumbnail_cache", false);
						return fgetmode;
						}
	/**
	 * Deletes depth-first, children before their parent, and stops at the first failure with
	 * false, which can leave part of the tree in place.
	 */
	public static boolean deleteFile(File dirOrFile) {
	    if (dirOrFile.isDirectory()) {
	        String[] children = dirOrFile.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteFile(new File(dirOrFile, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dirOrFile.delete();
	}
	/**
	 * Returns "" when the "storagepath" preference is unset; it roots the cache path, the start
	 * folder fallback and the folder deletion checks.
	 */
	public String getstoragepath(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String stStoragepath = prefs.getString("storagepath", "");
						return stStoragepath;
						
		}
}
