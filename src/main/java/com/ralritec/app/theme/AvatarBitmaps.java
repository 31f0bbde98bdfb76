/*
 * Renders square ARGB_4444 bitmaps for avatars and round icons. The name-based avatar passes all
 * drawing to an AvatarDrawable built from the name's initials and from a color chosen from the
 * name. The two circular helpers clear the canvas, paint a filled oval in the background color and
 * then draw an icon resource or a source bitmap over it, optionally shrunk by a percentage inset.
 * Each call allocates and returns a new bitmap, and nothing is cached between calls.
 */
package com.ralritec.app.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.AvatarDrawable;

public class AvatarBitmaps {

    /**
     * The drawable is stretched to the full size-by-size bounds; size must be positive, or
     * Bitmap.createBitmap throws IllegalArgumentException.
     */
    public static Bitmap createAvatarBitmap(String name, int size) {
        AvatarDrawable drawable = new AvatarDrawable(
                AvatarDraweeView.initials(name),
                AvatarDraweeView.colorForName(name));
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return image;
    }

    public static Bitmap createCircleIcon(Context context, int resource, int size, int backgroundColor, int inset) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, size, size);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears every pixel to transparent, so the corners outside the oval stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(backgroundColor);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // inset is a percentage of each side removed from every edge, and multiplying before
        // dividing keeps integer precision; with size 100 and inset 20 the icon bounds become (20,
        // 20, 80, 80).
        if (inset != 0) {
            rect.set(
                    rect.width() * inset / 100,
                    rect.height() * inset / 100,
                    (rect.width() * (100 - inset) / 100),
                    (rect.height() * (100 - inset) / 100));
        }

        Drawable drawable = ContextCompat.getDrawable(context, resource);
        drawable.setBounds(rect);
        drawable.draw(canvas);

        return output;
    }

    public static Bitmap createCircularBitmap(Bitmap bitmap, int backgroundColor, int inset) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect insetRect;
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(backgroundColor);
        canvas.drawOval(rectF, paint);
        // SRC_ATOP makes the paint passed to drawBitmap draw only where the oval already has
        // pixels, so the copied bitmap is cut to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        if (inset == 0) {
            insetRect = rect;
        } else {
            insetRect = new Rect(
                    rect.width() * inset / 100,
                    rect.height() * inset / 100,
                    (rect.width() * (100 - inset) / 100),
                    (rect.height() * (100 - inset) / 100));
        }

        // Scales the whole source into insetRect; with inset 0 it is copied 1:1 over the full
        // oval.
        canvas.drawBitmap(bitmap, rect, insetRect, paint);

        return output;
    }
}
