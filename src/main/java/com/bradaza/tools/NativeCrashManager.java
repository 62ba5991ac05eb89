/*
 * Finds native crash dump files in FILES_PATH and uploads each with two generated text files to a
 * crash-report endpoint. handleDumpFiles lists the .dmp files, and for each one createLogFile
 * writes a UUID-named .faketrace with app and device details and a .desc with a user id and a
 * description from CrashLogManager. uploadDumpAndLog posts the three files as one multipart
 * request on its own thread, then deletes them whether or not the upload worked. FILES_PATH must
 * be set first; while it is null no dumps are found.
 */
package com.bradaza.tools;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import net.hockeyapp.android.Constants;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class NativeCrashManager {
	/**
	 * Folder holding dumps and generated files; null until set from outside.
	 */
	public static String FILES_PATH = null;
	
	/**
	 * With no dumps found, the custom log file is reset instead. Each dump gets its own fresh
	 * trace and description pair, and a dump whose log files could not be written is left on disk.
	 */
	public static void handleDumpFiles(
    		Activity activity, final String identifier) {
    	
    	Log.d("HockeyLog", "Path: " + FILES_PATH);
    	String[] filenames = searchForDumpFiles();
    	
    	if (filenames.length == 0)
    	{
    		CrashLogManager._instance.resetCustomLogFile();
    	}
    	
        for (String dumpFilename : filenames) {
            String logFileName = createLogFile();
            if (logFileName != null) {
            	
            	// createLogFile returns only the UUID base name, so the extensions are added here;
            	// the upload resolves these names against FILES_PATH.
            	String logFilePath = logFileName + ".faketrace";
            	String logDescPath = logFileName + ".desc";
            	uploadDumpAndLog(
            			activity,
            			identifier, 
            			dumpFilename, logFilePath, logDescPath);
            }
        }
    }
	
	/**
	 * Returns the base name, or null if the trace file failed or the description write hit an
	 * IOException. An IllegalArgumentException while writing the description still returns the
	 * name, so the upload goes ahead.
	 */
	public static String createLogFile() {
        Date now = new Date();
        String filename = null;
        
        try {
            filename = UUID.randomUUID().toString();
             
            String path = FILES_PATH + "/" + filename + ".faketrace";
            
            Log.d("HockeyLog", "Writing unhandled exception to: " + path);
            BufferedWriter write = new BufferedWriter(new FileWriter(path));
            write.write("Package: " + Constants.APP_PACKAGE + "\n");
            write.write("Version Code: " + Constants.APP_VERSION + "\n");
            write.write("Version Name: " + Constants.APP_VERSION_NAME + "\n");
            write.write("Android: " + Constants.ANDROID_VERSION + "\n");
            write.write("Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n");
            write.write("Model: " + Constants.PHONE_MODEL + "\n");
            write.write("Date: " + now + "\n");
            write.write("\n");
            write.write("MinidumpContainer");
            
            write.close();
        } catch (Exception another) {
            Log.d("HockeyLog", "Writing stacktrace exception");
            filename = null;
        }
        
        
        // filename is null if UUID generation or the .faketrace write failed, and then the
        // description is not written.
        if (filename == null) 
        {
        	filename = null;
        }
        else 
        {
	        try {
	        	String pathInfo = FILES_PATH + "/" + filename + ".desc";
	        	String desc = CrashLogManager._instance.getDescription();
	        	
	            BufferedWriter write = new BufferedWriter(new FileWriter(pathInfo));
	            write.write("User POGID: " + CrashLogManager._instance.getPogID() + "\n");
	            write.write(desc + "\n");
	            write.close();
	         }
	        catch (IllegalArgumentException e) {
	            Log.d("HockeyLog", "Writing description exception: " + e.getMessage());
	        }
	        catch (IOException  anotherException) {
	            Log.d("HockeyLog", "Writing description exception: " + anotherException.getMessage());
	            filename = null;
	        }
        }
        
        return filename;
    }
	
	/**
	 * Runs the upload on a new thread so the caller is not blocked by network I/O. The finally
	 * block runs even after the catch returns, so the dump and both log files are deleted after a
	 * failed upload too.
	 */
	public static void uploadDumpAndLog(
			final Activity activity, final String identifier,
			final String dumpFilename, final String logFilePath,
			final String logDescPath) {
		
		       Thread thread = new Thread() {
		           @Override
		           public void run() {
		        	   // Send request
		        	   try {
		        		   DefaultHttpClient httpClient = new DefaultHttpClient();
		        		   HttpPost httpPost = new HttpPost("https://rink.hockeyapp.net/api/2/apps/" + 
		        				   											identifier + "/crashes/upload");
		        		   MultipartEntity entity = new MultipartEntity();
		        		   
		        		   File fileDump = new File(FILES_PATH, dumpFilename);
		        		   // The dump and the description go as attachments, and the trace goes as
		        		   // the log part.
		        		   entity.addPart("attachment0", new FileBody(fileDump));
		        		   
		        		   File fileDesc = new File(FILES_PATH, logDescPath);
		        		   entity.addPart("attachment1", new FileBody(fileDesc));
		        		   
		        		   File fileLog = new File(FILES_PATH, logFilePath);
		        		   entity.addPart("log", new FileBody(fileLog));
		        		   
		        		   httpPost.setEntity(entity);
		        		   httpClient.execute(httpPost);
		        		   httpClient.getConnectionManager().shutdown();
		        		   
		        	   } catch (Exception e) {
		        		   e.printStackTrace();
		        		   return;
		        	   } finally {
		        		   // and delete the dump file from disk
		        		   
		        		   File fileDump = new File(FILES_PATH + "/" + dumpFilename);
		        		   File fileDesc = new File(FILES_PATH + "/" + logDescPath);
		        		   File fileLog = new File(FILES_PATH + "/" + logFilePath);
		        		   
		        		   boolean deleted = fileDump.delete();
		        		   String info = String.format("Deleted file: %s", fileDump.getName());
		        		   if (deleted) Log.d("HockeyLog", info);
		        		   
		        		   deleted = fileDesc.delete();
		        		   info = String.format("Deleted file: %s", fileDesc.getName());
		        		   if (deleted) Log.d("HockeyLog", info);
		        		   
		        		   deleted = fileLog.delete();
		        		   info = String.format("Deleted file: %s", fileLog.getName());
		        		   if (deleted) Log.d("HockeyLog", info);
		        	   }
	    		   }
	    	   };
		       
		       thread.start();
	}
	
	/**
	 * Creates the folder when missing. Returns an empty array when FILES_PATH is null or the
	 * folder can't be made, and otherwise the names, not full paths, of files ending in .dmp.
	 */
	private static String[] searchForDumpFiles() {
	       // Try to create the files folder if it doesn't exist
		if (FILES_PATH != null)
		{

	       File dir = new File(FILES_PATH + "/");
	       boolean created = dir.mkdir();
	       // mkdir also returns false for a folder that already exists, so existence is checked
	       // before giving up.
	       if (!created && !dir.exists()) {
	           return new String[0];
	       }
	
	       // Filter for ".dmp" files
	       FilenameFilter filter = new FilenameFilter() {
	           public boolean accept(File dir, String name) {
	               return name.endsWith(".dmp");
	           }
	       };
	
	       // Return file names
	       return dir.list(filter);
		}
		else
		{
			Log.d("HockeyLog", "Can't search for exception as file path is null.");
			return new String[0];
		}
	   }
}
