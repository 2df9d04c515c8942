/*
 * Binds a cursor of folder entries to list rows that each carry a checkbox, and keeps every row's
 * checked state in an array indexed by cursor position and sized once in the constructor. Each
 * cursor row holds an icon resource id in column 1, a name in column 2 and attribute text in
 * column 3. In thumbnail mode the constructor first maps file names in FileList.currPath to
 * MediaStore image ids. getView then shows a cached icon or starts a DownloadTask that fills in
 * the icon and size text later. Checkbox changes are stored and passed to FileList.onItemChosen,
 * which can undo them.
 */
package jp.mellevio.stereoroidpro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class CheckboxCursorAdapter extends SimpleCursorAdapter implements  CompoundButton.OnCheckedChangeListener {
    private LayoutInflater mInflater;
    private FileList fileListView;
    private ContentResolver cont_reslv;
    /**
     * Checked state per cursor position; its length is the cursor count at construction, so every
     * position used later must stay below that count.
     */
    private Boolean bCheck[];
    /**
     * Static and shared with DownloadTask, which decodes and applies icons only while it is true;
     * each constructor sets it to true.
     */
    public  static  boolean bShowImage = false;
    /**
     * Per-position flag filled by Checkfilelist from the first imglist.txt entry with the same
     * name and attribute text; false when none matches.
     */
    private Boolean bImgExist[];
    private boolean bthumbnailmode = false;
	private boolean bthumbfilemode = false;
	private boolean bcachefolder = false;
    /**
     * MediaStore image id per cursor position, -1 when checkIDinfolder found no match or did not
     * run; DownloadTask skips the system thumbnail lookup for -1.
     */
    private int nIID[];
    
    @SuppressWarnings("deprecation")
	public CheckboxCursorAdapter(FileList context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        // 親から inflater を得ます
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ListView を保持しておきます
        fileListView = context;
        cont_reslv = fileListView.getContentResolver();
        // Cursor から要素数を得てリストの領域を確保しします
    	bCheck = new Boolean[c.getCount()];
    	bImgExist = new Boolean[c.getCount()];
    	nIID = new int[c.getCount()];
    	// The Boolean arrays start out holding null, and setChecked(bCheck[position]) would throw
    	// on unboxing null, so each slot gets an explicit value.
    	for(int i=0; i<c.getCount(); i++){
    		bCheck[i] = false;
    		bImgExist[i] = false;
    		nIID[i] = -1;
    	}
    	bShowImage = true;
    	bthumbnailmode = context.bthumbnailmode;
    	bthumbfilemode = false;
    	// checkIDinfolder walks this cursor with moveToFirst/moveToNext; getView and
    	// onCheckedChanged reposition it through getItem before reading.
    	if(bthumbnailmode){
    		checkIDinfolder(c, cont_reslv);
    	}
    }	
	
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Plain mode lets SimpleCursorAdapter bind the from/to columns and only wires up the
    	// checkbox.
    	if(!bthumbnailmode){
            // System の View 処理をします。
            View row = super.getView(position, convertView, parent);
            
            // チェックボックスとイベントリスナをバインドします
            CheckBox chBox = (CheckBox)row.findViewById(R.id.selected_chbox_id);
            // The tag carries the position to onCheckedChanged. The listener is attached before
            // setChecked, so when a recycled box changes state here the callback runs, rewrites
            // this row's stored value and reports it to FileList again.
            chBox.setTag(position);
            chBox.setOnCheckedChangeListener(this);
            chBox.setChecked(bCheck[position]);
            return row;
    	}else{ 	
	    	ViewHolder holder;
	        View row = convertView;
	    	
	        // New rows are inflated once and their child views cached in a ViewHolder on the row
	        // tag; recycled rows reuse it.
	        if (row == null) {
	        	row = mInflater.inflate(R.layout.fileelement, parent, false);
	            holder = new ViewHolder();
	            holder.imageViewIcon = (ImageView) row.findViewById(R.id.file_icon_id);
	            holder.chBox = (CheckBox) row.findViewById(R.id.selected_chbox_id);
	            holder.textViewName = (TextView) row.findViewById(R.id.file_name_id);
	            holder.textViewParm = (TextView) row.findViewById(R.id.file_attr_id);
	            row.setTag(holder);
	         }else {
	            holder = (ViewHolder) row.getTag();	
	         }
	        
	       Cursor item = (Cursor) getItem(position);
	        String fileName = item.getString(2);
	 		holder.textViewName.setText(fileName);
	 		holder.textViewParm.setText(item.getString(3));
	    	
	 		// Only rows whose icon id equals R.drawable.file get a thumbnail; every other value is
	 		// shown as a folder.
	 		if( R.drawable.file == item.getInt(1)){
	 			File file = new File(FileList.currPath,fileName);
	 			Bitmap image = ImageCache.getImage(file.getPath());
	 			String stparam = TextCache.getText(file.getPath());
	 			// The full path in the icon's tag lets DownloadTask notice that this view was
	 			// rebound to another row before its work finished; the attribute text in the other
	 			// tag is the base to which the task appends dimensions.
	 			holder.imageViewIcon.setTag(file.getPath());
	 			holder.textViewParm.setTag(item.getString(3));
	 			if (image == null) {	
	 				holder.imageViewIcon.setImageDrawable(fileListView.getResources().getDrawable(R.drawable.file));
	 				holder.imageViewIcon.setTag(file.getPath());
	 				// nIID[position] lets the task try the MediaStore micro thumbnail before
	 				// decoding the file itself.
	 				DownloadTask task = new DownloadTask(holder.imageViewIcon,holder.textViewParm,nIID[position],cont_reslv,fileListView);
  	                // AsyncTask throws RejectedExecutionException when its executor cannot take
  	                // more work; the row then keeps the placeholder until getView runs for it
  	                // again.
  	                try
  	                {
  	                task.execute(holder.imageViewIcon);
  	                }
  	                catch(RejectedExecutionException e)
  	                {
  	                }
			     }
	 			else{			
	 				holder.imageViewIcon.setImageBitmap(image);
	 			}
	 			// Cached text already carries the "(WxH)" suffix added by DownloadTask, so it
	 			// replaces the plain column 3 text.
	 			if(stparam != null){
	 				holder.textViewParm.setText(stparam);
	 			}
	 		}else{
	 			holder.imageViewIcon.setImageResource(R.drawable.folder);
	 		}
	 		
	        holder.chBox.setTag(position);
	        holder.chBox.setOnCheckedChangeListener(this);
	        holder.chBox.setChecked(bCheck[position]);
        return row;
    }
}
    
    /**
     * Holds the four child views of the fileelement layout so findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
     public ImageView imageViewIcon;
     public CheckBox chBox;
     public TextView textViewName;
     public TextView textViewParm;
   }
  
    /**
     * Integer.valueOf parses the Integer position that getView placed in the tag; getItem moves
     * the cursor to that row to read its name.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = Integer.valueOf(buttonView.getTag().toString());
        bCheck[position] = isChecked;
        Cursor item = (Cursor) getItem(position);
        String fileName = item.getString(2);
        // When FileList refuses the choice the box is unchecked again, which calls this method
        // once more with false, storing false and reporting the deselection.
        if (! fileListView.onItemChosen(fileName, position, isChecked)) {
            buttonView.setChecked(false);
        }
    }
    
  
	/**
	 * Fills nIID by matching cursor file names against MediaStore image rows in the current
	 * folder. The first pattern keeps paths containing currPath and the second drops those with
	 * two or more further levels, e.g. for currPath /sdcard/DCIM it keeps .../DCIM/a.jpg and drops
	 * .../DCIM/x/b.jpg.
	 */
	private void checkIDinfolder(Cursor fileData, ContentResolver cont_reslv){
		if(0!=fileData.getCount()){
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			if(FileList.currPath.indexOf("sdcard") == -1){
				uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			}
			// With a null projection, column 0 is read as the image id, column 1 as the file path
			// and column 3 as the file name.
			Cursor c = cont_reslv.query(uri,null,MediaStore.Images.ImageColumns.DATA+" like ?" + " AND " +
					MediaStore.Images.ImageColumns.DATA+" not like ?",
					new String[] {"%"+FileList.currPath+"%","%"+FileList.currPath+"/%/%"},null);
			c.moveToFirst();
			int nCount = c.getCount();
			String szfile[] = new String[nCount]; 
			int nImgID[] = new int[nCount]; 
			// Kept entries are packed to the front of szfile and nImgID, and nCount is cut down to
			// j afterwards.
			int j=0;
			for(int i=0;i<nCount; i++){
				// Also requires the folder part of the stored path, as rebuilt by makefoldrname,
				// to appear inside currPath.
				if( -1 != FileList.currPath.indexOf(makefoldrname(c.getString(1))) ){
					szfile[j] = c.getString(3);
					nImgID[j] = Integer.parseInt(c.getString(0));
					j++;
				}
				c.moveToNext();
			}
			c.close();
			nCount = j;
			fileData.moveToFirst();
			for(int i=0;i<fileData.getCount(); i++){
				if( R.drawable.file == fileData.getInt(1)){
					for(j = 0; j<nCount; j++){
						// Names compare ignoring case; the first match wins, and setting j to
						// nCount ends the inner loop.
						if(szfile[j].equalsIgnoreCase(fileData.getString(2))){
							nIID[i] = nImgID[j];
							j = nCount;
						}
					}
				}
				fileData.moveToNext();
			}
		}
	}
	   	 
	/**
	 * Rebuilds a file's folder path without the leading slash, an optional mnt segment and the
	 * file name. Example: "/mnt/sdcard/DCIM/a.jpg" splits into "", "mnt", "sdcard", "DCIM",
	 * "a.jpg"; j becomes 2 and the result is "sdcard/DCIM". An input with no slash throws
	 * ArrayIndexOutOfBoundsException at stTmp[1].
	 */
	private String makefoldrname(String szin){
		String stTmp [] = szin.split("/");
		int j=1;
		if(-1 != stTmp[1].indexOf("mnt")){
			j=2;
		}
		String szout = stTmp[j];
		for(int i=j+1;i<stTmp.length-1;i++){
			szout = szout + "/" + stTmp[i];
		}
		return szout;
	}
	/**
	 * Syncs imglist.txt in the cache folder for currPath with this cursor. Each line is
	 * "flag,name,attributes"; a flag of "0" means false and any other value true, and lines that
	 * do not split into exactly three fields are dropped, so a name containing a comma is lost.
	 */
	private void Checkfilelist(Cursor fileData) throws IOException{
		int nMaxfile=0;
		File dstDir,srcFile;
		boolean bExist[] = null;
		String stname[] = null;
		String stpram[] = null;
		String path = fileListView.getstoragepath()+"/.spm_cache/" + FileList.currPath;
		srcFile = new File(path, "imglist.txt");
		String str;

		// The first pass only counts lines to size the arrays; the second fills them, and nMaxfile
		// is then reduced to the number of three-field lines.
		if(srcFile.exists()){
			BufferedReader br = null;
			br = new BufferedReader(new FileReader(srcFile));
			str=br.readLine();
			while (str != null){
				nMaxfile++;
				str=br.readLine();
			}
			br.close();
			if(0!=nMaxfile){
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
						i++;
					}
					str=br.readLine();	
				}
				br.close();
				nMaxfile = i;
			}
		}else{
			// With no list yet, the folder and an empty file are created; a failed createNewFile
			// is ignored, and FileWriter below opens the path either way.
			path = fileListView.getstoragepath()+"/.spm_cache/" + FileList.currPath;
			dstDir = new File(path);
			dstDir.mkdirs();
			srcFile = new File(path, "imglist.txt");
			try {
			// ファイルを新規作成
			srcFile.createNewFile();
			}catch (IOException e)
			{
			
			}
		}
		
		// FileWriter truncates the list, which is rewritten with one line per file row of the
		// cursor, folder rows omitted.
		BufferedWriter bw =new BufferedWriter(new FileWriter(srcFile));
		String stw;
		fileData.moveToFirst();
		for(int i=0;i<fileData.getCount(); i++){
			if( R.drawable.file == fileData.getInt(1)){
				for(int j = 0; j<nMaxfile; j++){
					// The first entry matching both name and attributes, ignoring case, supplies
					// the flag; clearing bExist[j] marks it as consumed.
					if(stname[j].equalsIgnoreCase(fileData.getString(2)) && stpram[j].equalsIgnoreCase(fileData.getString(3))){
						bImgExist[i] = bExist[j];
						bExist[j] = false;
						j = nMaxfile;
					}
				}
				if (bImgExist[i]) {
					stw = "1" + "," + fileData.getString(2) + "," + fileData.getString(3) + "\n";
				}else{
					stw = "0" + "," + fileData.getString(2) + "," + fileData.getString(3) + "\n";
				}
				bw.write(stw);
			}
			fileData.moveToNext();
		}
		bw.flush();
		bw.close();
		// Entries still true were never matched by a current file, so their same-named files in
		// the cache folder are deleted.
		for(int j = 0; j<nMaxfile; j++){
			if(bExist[j]){
				path = fileListView.getstoragepath()+"/.spm_cache/" + FileList.currPath;
				File f = new File(path, stname[j]);
				if(f.exists()){
					f.delete();
				}
			}
		}
	}
}
