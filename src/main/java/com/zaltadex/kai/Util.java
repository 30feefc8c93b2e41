package com.zaltadex.kai;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screenshots, saving them to the gallery, and the file behind a picked image.
 */
class Util {

    /**
     * Draws what the activity's window shows now into a new bitmap.
     */
    static Bitmap capture(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a width or height of 0, so the window
        // must be laid out before this runs.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG into the DCIM folder and has the media scanner add it to the
     * gallery. Returns false when storage is not mounted or the file could not be written.
     */
    static boolean saveBitmap(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The && binds tighter than the ||: this fails when storage is not mounted, or when DCIM
        // is missing and cannot be made.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The millisecond clock names the file, so two saves in the same millisecond share one
        // name.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // The scan runs without a callback; true comes back before the gallery may list the file.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        return true;
    }

    /**
     * Reads the file path of a picked image from the media provider's DATA column.
     */
    static String getRealPathFromUri(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            // query returns null when the provider cannot be reached.
            return null;
        }
        try {
            // Null when the Uri matches no row; getColumnIndexOrThrow throws
            // IllegalArgumentException if the provider has no DATA column.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }
}
