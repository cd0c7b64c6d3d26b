/*
 * Downloads a zip over a URL connection and extracts it entry by entry as it streams, first into a
 * temp directory; only after every entry is written is the tree moved into the destination.
 * doInBackground does the work off the main thread, and listeners added with addListener receive
 * the pre-execute, percentage-progress and final-result callbacks on the main thread. The temp
 * directory is cleared before the download and cleaned again after it finishes or is cancelled, so
 * it must be used by this task alone. The result is true only if extraction and the move both
 * succeed; an error, a cancel, or a URL count other than one gives false.
 */
package com.allevan.android.goevent.gcframework.util;

import android.os.AsyncTask;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An AsyncTask that handles zip file downloads. 
 * <BR> <BR> 
 * This task downloads the zip file and extracts it to the given path.
 * <BR>
 * To listen to the task callbacks implement and register ZipDownloadTaskListener 
 * with the addListener method. 
 *
 */
public class GCZipDownloadTask extends AsyncTask<URL, Integer, Boolean> {
	
	/** An interface to listen to the events on GCZipDownloadTask. 
	 *
	 */
	public interface ZipDownloadTaskListener {
		void onPreExecute();
		void onPostExecute(Boolean result);
		void onProgressUpdate(Integer progress);
	}
	
	private final static String TAG = GCZipDownloadTask.class.getSimpleName();

	
	private File tempFilesDir;
	private File filesDir;
	
	/**
	 * The LinkedHashSet calls listeners in the order they were added and ignores a listener added
	 * twice; listeners are read in several callbacks, so add them before executing.
	 */
	private Set<ZipDownloadTaskListener> listeners = new LinkedHashSet<GCZipDownloadTask.ZipDownloadTaskListener>();

	/**
	 * Creates an instance of GCZipDownloadTask
	 * @param downloadDir Must be temp, clean directory
	 * @param destDir Extraction directory
	 */
    public GCZipDownloadTask(File destDir, File downloadDir) {
    	filesDir = destDir;
    	tempFilesDir = downloadDir;
    }
    
    /**
     * Adds a listener to the task callbacks.
     * @param listener
     */
    public void addListener(ZipDownloadTaskListener listener) {
    	listeners.add(listener);
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		for (ZipDownloadTaskListener listener : listeners) {
			listener.onPreExecute();
		}
	}
	
	@Override
	protected Boolean doInBackground(URL... urls) {
		Boolean result = false;
		
		// Exactly one URL is accepted; with zero or several URLs the task returns false before
		// touching the disk.
		if (urls.length != 1) return result;
		
		try {
			// Clears leftovers from an earlier run so the move below carries only this archive's
			// files; if clearing fails, the task aborts with false.
			GOFileUtils.deleteHierarchy(tempFilesDir);
		} catch (Exception e) {
			Log.w(TAG, "Error while creating temp directory", e);
			return result;
		}
		 boolean errors = false;          
		 final byte[] buffer = new byte[1024];
		 long progressTimestamp = 0;
		 InputStream urlStream = null;
		 long startTime = System.currentTimeMillis();
		 
         OutputStream fos = null;
         ZipInputStream zis = null;
         try
         {    	 
             Log.i(TAG, "Downloading " + urls[0].toString());
             URL url = urls[0];
             URLConnection urlcon = url.openConnection();
             urlcon.connect();
             
             int fileLength = urlcon.getContentLength();
             if (fileLength == -1) {
                 // An unknown length (-1) is reported once as progress -1, and no percentages
                 // follow, because the loop publishes only when the length is known.
                 publishProgress(-1);
             }
             else {
                 Log.i(TAG, "File size is " + fileLength + " bytes");
             }
             
             // The wrapper is read through getBytesRead below, so progress compares raw bytes
             // taken from the connection with the content length, not uncompressed sizes.
             urlStream = new CountingInputStream(urlcon.getInputStream());
             
             zis = new ZipInputStream(urlStream);
             
			 ZipEntry ze = zis.getNextEntry();
			 progressTimestamp = System.currentTimeMillis();
             while(ze != null && !isCancelled()){
                 
                 int len;
                 String fileName = ze.getName();
                 // Entries whose names start with "__" or ".", such as "__x/a" or ".hidden", are
                 // skipped without being written.
                 if (fileName.startsWith("__") || fileName.startsWith(".")) {
                	 zis.closeEntry();
                	 ze = zis.getNextEntry();
                	 continue;
                 }
                 File newFile = new File(tempFilesDir, fileName);
                 
                 // Skip entries that would be extracted outside the temp directory
                 if (!newFile.getCanonicalPath().startsWith(tempFilesDir.getCanonicalPath() + File.separator)) {
                	 zis.closeEntry();
                	 ze = zis.getNextEntry();
                	 continue;
                 }
                 
                 if (ze.isDirectory()) {
                 	if (newFile.exists()) {
                 		GOFileUtils.deleteHierarchy(newFile);
                 	} else {
                 		newFile.mkdir();
                 	}
                 } else {
                     Log.i(TAG, "Downloading " + fileName + " to " + newFile.getAbsolutePath());
                     
                     //create all non existing folders
                     //else you will hit FileNotFoundException for compressed folder
                     File parent = newFile.getParentFile();
                     // Parent folders are created here because a file entry can arrive before, or
                     // without, its directory entry.
                     if (parent != null && !parent.exists()){
                         parent.mkdirs();
                     }
                     
                     if (newFile.exists()) {
                    	 newFile.delete();
                     }
                     fos = new BufferedOutputStream(new FileOutputStream(newFile),65536);
                     // Cancellation is checked after each buffer read, so a cancel stops writing
                     // within one read of at most 1024 bytes.
                     while ((len = zis.read(buffer)) >= 0 && !isCancelled()){
                     	long bytesRead = ((CountingInputStream) urlStream).getBytesRead();
                     	fos.write(buffer, 0, len);
                     	if (fileLength > -1) {
                     		// Multiplying in long before dividing keeps precision and avoids int
                     		// overflow; for example, 512000 bytes read of 2048000 gives 25.
                     		int progress = (int) (100 * bytesRead / fileLength);
                         	long now = System.currentTimeMillis();
                     		// Progress is published at most once per second, so a fast download
                     		// may report few values or none at all.
                     		if (now - progressTimestamp > 1000) {
                     			progressTimestamp = now;
                     			publishProgress(progress);
                     		}
                     	} 
                     }
                     // fos is closed and nulled after each entry, so the finally block closes only
                     // a stream left open by an exception.
                     fos.close();
                     fos = null;
                 }
                 zis.closeEntry();
                 ze = zis.getNextEntry();             
             }
        } catch(Exception e) {
        	Log.w(TAG, "Error while downloading file", e);
        	errors = true;
         } finally {
			 if (fos != null) {
				 try {fos.close();} catch (IOException e) {}
			 }
			if(zis != null){
				try{zis.close();} catch (IOException e) {}
			}
		}
        
        // On an error or a cancel nothing is moved, so the destination is not touched by this run.
        if (errors || isCancelled()) return result;
        
     	// Copy files to their destination
     	try {
 			boolean success = false;
 			// The move runs only after the whole archive has been extracted, so a failed or
 			// cancelled download never reaches the destination.
 			success = GOFileUtils.moveFiles(tempFilesDir, filesDir);
 			if (!success) {
 				Log.w(TAG, "Copying resources failed");
 			} else {
 				Log.i(TAG, "File download succeeded");
 			}
 			Log.i(TAG, "Audioguid download took " + (System.currentTimeMillis() - startTime)/1000 + "s");
 			result = success;
 		} catch (Exception e) {
 			Log.w(TAG, "An error occured while moving files", e);
 		}

		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		try {
			// Runs for both true and false results; after a cancel AsyncTask calls onCancelled
			// instead, which does the same cleanup.
			GOFileUtils.deleteHierarchy(tempFilesDir, true);
		} catch (Exception e) {
			Log.w(TAG, "Error while cleaning files after download", e);
		}
		
		for (ZipDownloadTaskListener listener : listeners) {
			listener.onPostExecute(result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			Log.i(TAG, "Deleting all temp files");
			GOFileUtils.deleteHierarchy(tempFilesDir, true);
		} catch (Exception e) {
			Log.w(TAG, "Error while downloading files", e);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		for (ZipDownloadTaskListener listener : listeners) {
			// Only the first value is forwarded, since doInBackground publishes a single value per
			// call.
			listener.onProgressUpdate(values[0]);
		}
	}
}
