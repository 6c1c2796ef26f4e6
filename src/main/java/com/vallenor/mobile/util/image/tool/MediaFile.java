package com.vallenor.mobile.util.image.tool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a file through the media provider where the app may not write directly (secondary storage). */
public class MediaFile {
	private final ContentResolver cr;
	private final File file;
	private final Uri files = MediaStore.Files.getContentUri("external");

	public MediaFile(ContentResolver cr, File file) {
		this.cr = cr;
		this.file = file;
	}

	/** Makes the directory by having the provider write a temporary file in it. */
	public boolean mkdir() throws IOException {
		if (file.exists())
			return file.isDirectory();
		MediaFile tmp = new MediaFile(cr, new File(file, ".MediaWriteTemp"));
		tmp.write().close();
		cr.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[] { tmp.file.getAbsolutePath() });
		return file.isDirectory();
	}

	/** An output stream to the file, opened by the media provider. */
	public OutputStream write() throws IOException {
		if (file.isDirectory())
			throw new IOException("File exists and is a directory: " + file);
		String path = file.getAbsolutePath();
		cr.delete(files, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri uri = cr.insert(files, values);
		OutputStream out = uri == null ? null : cr.openOutputStream(uri);
		if (out == null)
			throw new IOException("The media provider cannot write " + path);
		return out;
	}
}
