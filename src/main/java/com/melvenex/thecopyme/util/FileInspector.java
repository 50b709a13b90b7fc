/*
 * Reads a display name and a byte size for a URI through the app's ContentResolver; the two
 * methods are independent and hold no state.
 */
package com.melvenex.thecopyme.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileInspector {

  /**
   * Content URIs are asked for their DISPLAY_NAME first; if that gives nothing, or the scheme is
   * not content, the name is the path after its last slash, e.g. "/docs/notes.txt" gives
   * "notes.txt".
   */
  public String getFileName(Context context, Uri uri) {
    String result = null;

    if (uri.getScheme().equals("content")) {
      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

      try {
        if (cursor != null && cursor.moveToFirst())
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
      } finally {
        if (cursor != null)
          cursor.close();
      }
    }

    if (result == null) {
      result = uri.getPath();
      int cut = result.lastIndexOf('/');

      if (cut != -1)
        result = result.substring(cut + 1);
    }

    return result;
  }

  public long getFileSize(Context context, Uri uri) throws FileNotFoundException {
    // Opens the URI read-only just to read its length; AssetFileDescriptor reports -1
    // (UNKNOWN_LENGTH) when the provider cannot tell.
    AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
    long length = assetFileDescriptor.getLength();
    try {
      assetFileDescriptor.close();
    } catch (IOException e) {
      // The length is already read, so a failed close loses nothing.
    }
    return length;
  }
}
