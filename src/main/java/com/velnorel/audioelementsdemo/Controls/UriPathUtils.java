package com.velnorel.audioelementsdemo.Controls;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns content, document and file Uris into filesystem paths through the "_data" column. It
 * returns null when a path cannot be resolved.
 */
public class UriPathUtils {
    /**
     * Returns _data from the first row, or null if there are no rows or a cursor. A missing column
     * throws IllegalArgumentException, which also yields null. The cursor is closed on every path.
     */
    public static String queryDataColumn(Context context, Uri uri, String str, String[] strArr) {
        Cursor cursor = null;
        try {
            String[] strArr2 = {"_data"};
            cursor = context.getContentResolver().query(uri, strArr2, str, strArr, null);
            if (cursor != null && cursor.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                if (cursor != null) {
                    cursor.close();
                }
                return string;
            }
        }
        catch (IllegalArgumentException unused) {
        }
        catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String queryDataColumn;
        Uri uri2;
        String[] split2;
        Uri uri3;
        // Document Uris are only handled from API 19 onwards.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // Document ids have the form "type:rest", so "primary:Music/a.wav" gives the
                // external storage directory plus "/Music/a.wav". Non-primary volumes fall through
                // and return null.
                split2 = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split2[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split2[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    // The downloads document id is parsed as a long, so a non-numeric id throws
                    // NumberFormatException.
                    queryDataColumn = DocumentsContract.getDocumentId(uri);
                    uri2 = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(queryDataColumn));
                    return queryDataColumn(context, uri2, null, null);
                }
                else if (isMediaDocument(uri)) {
                    // For example, "audio:42" queries the audio media table for the row with _id
                    // 42.
                    split2 = DocumentsContract.getDocumentId(uri).split(":");
                    String str = split2[0];
                    if ("image".equals(str)) {
                        uri3 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(str)) {
                        uri3 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(str)) {
                        uri3 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        uri3 = null;
                    }
                    return queryDataColumn(context, uri3, "_id=?", new String[]{split2[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }
}
