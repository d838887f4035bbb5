/*
 * Resolves a content or file Uri to a file-system path string. getPathFromUri picks a branch by
 * Uri kind. Document Uris from the external storage, downloads or media providers become a built
 * path or a provider query, other content Uris are queried directly, and file Uris give their own
 * path. queryDataColumn runs the queries and reads the first row's _data column. Unmatched cases
 * return null.
 */
package com.velnorel.audioelementsdemo.Controls;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathUtils {
    /**
     * Queries uri with the given filter for the _data column and returns the first row's value. It
     * returns null when the cursor is null or empty. An IllegalArgumentException, which
     * getColumnIndexOrThrow raises when the column is absent, is swallowed and also gives null.
     * Any other throwable closes the cursor and is rethrown.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            String[] projection = {"_data"};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                if (cursor != null) {
                    cursor.close();
                }
                return path;
            }
        }
        catch (IllegalArgumentException e) {
        }
        catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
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
        String documentId;
        Uri contentUri;
        String[] parts;
        // Below API 19, or for Uris that are not document Uris, the scheme decides the branch.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // The document id is split on colons. For example, primary:Music/a.mp3 gives
                // primary and Music/a.mp3, so the path is the external storage directory plus
                // /Music/a.mp3. Any other first part falls through to null.
                parts = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(parts[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    documentId = DocumentsContract.getDocumentId(uri);
                    // The downloads document id is parsed as a number and appended to the public
                    // downloads Uri. A non-numeric id makes Long.valueOf throw
                    // NumberFormatException.
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                    return queryDataColumn(context, contentUri, null, null);
                }
                else if (isMediaDocument(uri)) {
                    parts = DocumentsContract.getDocumentId(uri).split(":");
                    String type = parts[0];
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        contentUri = null;
                    }
                    // parts[1] is matched against _id within the collection chosen by the type
                    // prefix.
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{parts[1]});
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
