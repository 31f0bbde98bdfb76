package app.courses;

import android.content.Context;
import android.net.Uri;

import com.ralritec.R;

import java.util.Locale;

/**
 * Builds the URLs of course, module, achievement, language and content images. Every URL is on the
 * host named by the service_host string resource, under images/.
 */
public class ImageUrlProvider {

    private final String baseUrl;

    public ImageUrlProvider(Context context) {
        String host = context.getString(R.string.service_host);
        baseUrl = (host.endsWith("/") ? host : host + "/") + "images/";
    }

    public String getCourseIconUrl(int courseId) {
        return String.format(Locale.ROOT, "%scourses/%d.png", baseUrl, courseId);
    }

    public Uri getIconUri(int courseId) {
        return Uri.parse(getCourseIconUrl(courseId));
    }

    /**
     * The course icon, the image a course list item shows.
     */
    public String getIconUrl(int courseId) {
        return getCourseIconUrl(courseId);
    }

    /**
     * The banner above a module list, by name; null gives the default banner.
     */
    public String getIconUrl(String header) {
        return baseUrl + "headers/" + (header != null ? Uri.encode(header) : "default") + ".png";
    }

    /**
     * The course icon as cached for offline use.
     */
    public String thumbnailUrl(int courseId) {
        return getCourseIconUrl(courseId);
    }

    /**
     * A module icon; the disabled variant is the grey one shown while the module is locked.
     */
    public String getModuleIconUrl(int courseId, int moduleId, boolean disabled) {
        return String.format(Locale.ROOT, "%smodules/%d/%d%s.png", baseUrl, courseId, moduleId,
                disabled ? "_disabled" : "");
    }

    public String moduleUrl(int courseId, int moduleId, boolean disabled) {
        return getModuleIconUrl(courseId, moduleId, disabled);
    }

    public String getAchievementIconUrl(int achievementId) {
        return String.format(Locale.ROOT, "%sachievements/%d.png", baseUrl, achievementId);
    }

    /**
     * An image placed in lesson or quiz content by its id.
     */
    public String imageUrl(int imageId) {
        return String.format(Locale.ROOT, "%scontent/%d.jpg", baseUrl, imageId);
    }

    public String getImageUrl(int imageId) {
        return imageUrl(imageId);
    }

    public String getLanguageIconUrl(String language) {
        return baseUrl + "languages/" + Uri.encode(language) + ".png";
    }
}
