// Stand-in for the device's media provider (authority "media"), not the real one. It answers the "scan_file"
// call that Android makes for a file:// camera output of an app targeting below SDK 30 with a content:// Uri of
// its own for that path, and tells its caller (the camera in a test) the file behind such a Uri.
package com.ixberel.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

public class MediaProvider extends ContentProvider {
	private final Map<Uri, File> _files = new ConcurrentHashMap<Uri, File>();

	/** Makes a provider and registers it under the "media" authority. */
	public static MediaProvider install() {
		return Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY).get();
	}

	/** The file that a Uri answered by scan_file stands for, or null. */
	public File file(Uri uri) {
		return _files.get(uri);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), _files.size() + 1);
		_files.put(uri, new File(arg));
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
