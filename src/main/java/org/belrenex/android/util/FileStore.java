/*
 * Maps a key to a file directly in getFilesDir: Uri.encode escapes slashes and spaces, so "a/b c"
 * becomes the single name a%2Fb%20c and never a subfolder.
 */
package org.belrenex.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Downloaded files, kept in the application's files folder under their encoded key.
 */
public final class FileStore {
	private FileStore() {
	}

	public static File getFile(String key, Context context) {
		return new File(context.getFilesDir(), Uri.encode(key));
	}

	/**
	 * A new FileOutputStream truncates any existing file for the key; the caller must close the
	 * stream.
	 */
	public static FileOutputStream openOutput(String key, Context context) throws FileNotFoundException {
		return new FileOutputStream(getFile(key, context));
	}
}
