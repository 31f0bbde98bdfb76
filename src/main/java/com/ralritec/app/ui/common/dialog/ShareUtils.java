/*
 * Opens the system share chooser from the app's current activity, for either an image or text.
 * shareBitmap writes the bitmap as a JPEG into a private folder and passes it on as a FileProvider
 * content URI; shareText sends plain text with an optional subject. Both need
 * App.getInstance().getCurrentActivity() to return a live activity.
 */
package com.ralritec.app.ui.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ralritec.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

    public static void shareBitmap(Bitmap bitmap) {
        Context context = App.getInstance().getCurrentActivity();

        try {
            // Images are kept under files/shared_images; the FileProvider with authority
            // "<package>.fileprovider" must cover this folder, or getUriForFile throws
            // IllegalArgumentException.
            File sharedDir = new File(context.getFilesDir(), "shared_images");

            if (!sharedDir.exists()) {
                sharedDir.mkdir();
            }

            // createTempFile picks a unique name each time, so every share writes a new file and
            // nothing here deletes older ones.
            File bitmapFile = File.createTempFile("share", ".jpg", sharedDir);
            FileOutputStream fos = new FileOutputStream(bitmapFile);

            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Uri bitmapUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                bitmapFile
            );

            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            shareIntent.setType("image/jpeg");

            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (IOException e) {
            // Any IOException while creating or writing the file is only printed, and no chooser
            // is shown.
            e.printStackTrace();
        }
    }

    public static void shareText(String subject, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");

        // The subject is optional; only the text is always attached.
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        App.getInstance()
            .getCurrentActivity()
            .startActivity(Intent.createChooser(shareIntent, null));
    }
}
