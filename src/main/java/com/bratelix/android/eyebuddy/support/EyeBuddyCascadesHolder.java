/*
 * Copies two cascade files from the app's assets into a private "cascades" directory and passes
 * both file paths to the native eyebuddy_support library. loadCascades first asks the native side
 * whether cascades are already loaded, and only if not does it extract and load them. An extracted
 * file is reused while it exists and is not empty, so the copy runs only when the file is missing
 * or empty.
 */
package com.bratelix.android.eyebuddy.support;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EyeBuddyCascadesHolder {
	private static final String faceCascadeAssetName = "face_1.cascade";
	private static final String eyesCascadeAssetName = "eye_glasses_1.cascade";
	private static final String faceCascadeFileName = "face_1.xml.gz";
	private static final String eyesCascadeFileName = "eye_1.xml.gz";
	private static final String storageCascadesDirName = "cascades";
	private final EyeBuddyAppBase mainApp;
	
	static {
		System.loadLibrary("eyebuddy_support");
	}	
	
	public EyeBuddyCascadesHolder(EyeBuddyAppBase app) {
		mainApp = app;
	}
	
	/**
	 * Returns the extracted file's absolute path, or null when there is no app, the copy fails or
	 * the file ends up empty.
	 */
	private String fromAssetToFile(String assetFileName, String fileName) {
		String result = null;
		if (mainApp != null) {
			AssetManager assetManager = mainApp.getAssets();
			File eyeBuddyDir = mainApp.getDir(storageCascadesDirName, Context.MODE_PRIVATE);
			File outFile = new File(eyeBuddyDir, fileName);
			boolean isExtractOk = false;
			if (!outFile.exists() || (outFile.length() == 0)){
				byte buffer[] = new byte[4096];
				int read;
				try (FileOutputStream out = new FileOutputStream(outFile);
					 InputStream in = assetManager.open(assetFileName)) {
					while((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					isExtractOk = true;
				} catch (FileNotFoundException ex) {
					mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, 
								       "EyeBuddyCascadesHolder.fromAssetToFile: FileNotFoundException " + ex.getMessage());
				} catch (IOException ex) {
					mainApp.LogIt(EyeBuddyLogger.LOG_CAT_ERROR, 
								       "EyeBuddyCascadesHolder.fromAssetToFile: IOException " + ex.getMessage());
				}
				// A failed copy can leave a partial file; deleting it stops the next call from
				// seeing a non-empty file and reusing it.
				if (!isExtractOk) {
					outFile.delete();
					return result;
				}
			}
			result = (outFile.exists() && (outFile.length() > 0))? outFile.getAbsolutePath() : null;
		}
		return result;
	}
	
	public void loadCascades() {
		// Both files are extracted before the single native call, and either argument is null if
		// its extraction failed.
		if (!isCascadesLoaded()) { 
			loadCascades(fromAssetToFile(faceCascadeAssetName, faceCascadeFileName), 
						  fromAssetToFile(eyesCascadeAssetName, eyesCascadeFileName));
		}
	}
	
    private native static boolean loadCascades(String faceCascadeFileName, String eyesCascadeFileName);
    private native static boolean isCascadesLoaded();
}
