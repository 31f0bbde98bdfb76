/*
 * Color helpers for theming: resolving theme attributes to ARGB ints, picking readable text over a
 * background, mapping code-language names and color keywords to colors, and applying SRC_IN color
 * filters to image views and drawables. Several entry points take a theme attribute id rather than
 * a color, resolve it through resolveThemeColor, and so get opaque black when the attribute is
 * absent.
 */
package com.ralritec.app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;

import java.util.HashMap;

public class ColorUtils {

    /**
     * References are followed, and the attribute's data is returned; when the theme lacks the
     * attribute the result is opaque black rather than 0.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        return context.getTheme().resolveAttribute(attr, typedValue, true)
                ? typedValue.data
                : 0xff000000;
    }

    public static int contrastingTextColor(int backgroundColor) {
        double r = Color.red(backgroundColor);
        double g = Color.green(backgroundColor);
        double b = Color.blue(backgroundColor);
        // Perceived brightness: dark text on light backgrounds, white text otherwise.
        double yiq = r * 0.299 + (g * 0.587 + b * 0.114);
        // Worked: white (255, 255, 255) scores 255 and gets black text; pure red (255, 0, 0)
        // scores about 76.2 and gets white text.
        return yiq > 186.0 ? 0xff000000 : 0xffffffff;
    }

    public static int getLanguageColor(String language, Context context) {
        // The map is rebuilt from resources on every call. Lookup uses the lower-cased name, and
        // an unknown or null language falls back to the theme's primary color.
        HashMap<String, Integer> colors = loadLanguageColors(context.getResources());
        Integer color = (colors == null || language == null) ? null : colors.get(language.toLowerCase());
        return color == null ? resolveThemeColor(context, R.attr.colorPrimary) : color.intValue();
    }

    public static HashMap<String, Integer> loadLanguageColors(Resources resources) {
        String[] languages = resources.getStringArray(R.array.code_editor_languages);
        String[] colorsStr = resources.getStringArray(R.array.code_editor_language_colors);
        int[] colors = new int[colorsStr.length];
        HashMap<String, Integer> ret = new HashMap<>();
        // Loops over the colors array and indexes languages in parallel, so the languages array
        // needs at least as many entries; Color.parseColor throws IllegalArgumentException on a
        // malformed entry.
        for (int i = 0; i < colorsStr.length; i++) {
            colors[i] = Color.parseColor(colorsStr[i]);
            ret.put(languages[i], colors[i]);
            // The "web" color is also stored under html, css, js and jsx; a later array entry with
            // one of those keys overwrites it.
            if (languages[i].equals("web")) {
                ret.put("html", colors[i]);
                ret.put("css", colors[i]);
                ret.put("js", colors[i]);
                ret.put("jsx", colors[i]);
            }
        }
        return ret;
    }

    public static int resolveColor(Context context, String color) {
        int result = 0;
        if (color != null) {
            if (color.equals("primary")) {
                result = resolveThemeColor(context, R.attr.colorPrimary);
            } else if (color.equals("accent")) {
                result = resolveThemeColor(context, R.attr.colorAccent);
            } else if (color.startsWith("#")) {
                result = Color.parseColor(color);
            }
        }
        // A 0 result covers null, unrecognised keywords and a parsed "#00000000", and all of these
        // give the card background color.
        return result == 0 ? ContextCompat.getColor(context, R.color.card_background) : result;
    }

    /**
     * color is a theme attribute id, resolved before use; SRC_IN replaces the image's colors but
     * keeps its alpha.
     */
    public static void tintImageView(ImageView iv, int color) {
        iv.setColorFilter(resolveThemeColor(iv.getContext(), color), PorterDuff.Mode.SRC_IN);
    }

    public static void tintDrawables(Context context, int color, Drawable... tintDrawables) {
        applyColorFilter(resolveThemeColor(context, color), tintDrawables);
    }

    public static void applyColorFilter(int color, Drawable... tintDrawables) {
        for (Drawable drawable : tintDrawables) {
            // Null entries are skipped, so callers can pass optional drawables.
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void tintDrawablesLegacy(Context context, int color, Drawable... tintDrawables) {
        // Tinting runs only below API 23; on newer versions the drawables are left as they are.
        if (Build.VERSION.SDK_INT < 23) {
            tintDrawables(context, color, tintDrawables);
        }
    }

    public static void setPlaceholderTint(SimpleDraweeView magazineImage, int drawableResId) {
        Drawable drawable = magazineImage.getResources().getDrawable(drawableResId);
        // The placeholder is tinted with the secondary text color attribute before it is installed
        // in the Fresco hierarchy.
        ColorUtils.tintDrawables(magazineImage.getContext(), R.attr.textColorSecondary, drawable);
        magazineImage.getHierarchy().setPlaceholderImage(drawable);
    }
}
