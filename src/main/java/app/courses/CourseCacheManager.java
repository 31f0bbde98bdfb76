/*
 * Downloads and deletes the images a course or user lesson needs offline, and reports each
 * course's cache status and progress. cacheCourse and cacheUserLesson turn content into
 * DownloadJob maps of relative file name to image URL and queue them in pendingDownloads. A single
 * background thread in processDownloads drains the queue, fetching each image through Volley and
 * writing it through StorageHelper. After a course job, its version is stored under a per-language
 * key, which getDownloadStatus compares with the caller's version.
 */
package app.courses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.ralritec.core.models.Answer;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.Quiz;
import com.ralritec.core.models.UserLesson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourseCacheManager {

    /**
     * Guards pendingDownloads and running, which caller threads and the worker thread both read
     * and change.
     */
    private final Object lock = new Object();
    private ProgressListener listener;
    private ImageUrlProvider imageUrls;
    private CourseRepository courseRepository;
    private Context context;
    private RequestQueue volleyQueue;
    /**
     * Keyed by course id, or by lesson id plus 1000000 for user lessons; a job stays here until
     * the worker finishes it, and that is how getDownloadStatus sees it as in progress.
     */
    private SparseArray<DownloadJob> pendingDownloads = new SparseArray<>();
    private StorageHelper fileStore;
    private Pattern imagePattern;
    private boolean running;
    private AppSettings languageSettings;

    public CourseCacheManager(ImageUrlProvider imageUrlProvider, CourseRepository courseRepository, Context context, StorageHelper fileStore, AppSettings settings) {
        this.imageUrls = imageUrlProvider;
        this.courseRepository = courseRepository;
        this.context = context;
        this.fileStore = fileStore;
        languageSettings = settings;
        // Matches tags such as [img id="42" width=100] or [image .../]; group 2 captures the whole
        // run of attributes with their leading spaces.
        imagePattern = Pattern.compile("\\[(img|image)((\\s[\\w\\d]+=\"?[\\w\\d%]*\"?)*)\\s?/?\\]");
    }

    /**
     * Blocks up to 30 seconds on the Volley future, so it has to run off the main thread, as it
     * does inside processDownloads. Zero maximum width and height keep the image at full size.
     * URLs ending in png decode with alpha and save as PNG; all others decode as RGB_565 and save
     * as JPEG at quality 100. A timeout or failed request throws before any file is opened.
     */
    private void downloadImage(String fileName, String url) throws InterruptedException, ExecutionException, TimeoutException {
        Bitmap bmp;
        boolean usePng = url.endsWith("png");
        RequestFuture<Bitmap> future = RequestFuture.newFuture();

        ImageRequest imageRequest = new ImageRequest(
                url, future, 0, 0, ImageView.ScaleType.CENTER_INSIDE,
                (usePng ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565), future);

        volleyQueue().add(imageRequest);
        bmp = future.get(30, TimeUnit.SECONDS);

        FileOutputStream out = fileStore.openFileOutput(fileName);
        bmp.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        fileStore.closeQuietly(out);
        bmp.recycle();
    }

    /**
     * Takes ids from the tags in the quiz text when the lesson mode is 1, 2 or 4. For quiz types
     * 5, 7 and 9 it also parses every answer text as an integer, and a non-numeric text there
     * throws NumberFormatException. Ids may repeat.
     */
    private List<Integer> quizImageIds(Quiz quiz, int lessonMode) {
        List<Integer> images = new ArrayList<>();

        if (lessonMode == 1 || lessonMode == 2 || lessonMode == 4) {
            images.addAll(parseImageIds(quiz.getTextContent()));
        }

        // these quiz types carry image ids as answer texts
        switch (quiz.getType()) {
            case 5:
            case 7:
            case 9:
                for (Answer a : quiz.getAnswers()) {
                    images.add(Integer.parseInt(a.getText()));
                }
                break;
        }
        return images;
    }

    private List<Integer> parseImageIds(String text) {
        List<Integer> images = new ArrayList<>();

        Matcher matcher = imagePattern.matcher(text);
        while (matcher.find()) {
            // For [img id="42" width=100], group 2 is ' id="42" width=100'. Removing the quotes
            // gives ' id=42 width=100', so id= sits at 1, the next space at 6, and substring(4, 6)
            // yields 42. A tag without id= is skipped.
            String values = matcher.group(2).replace("\"", "");
            int index = values.indexOf("id=");
            if (index > 0) {
                int end = values.indexOf(' ', index);

                // When id= is the last attribute there is no following space, so the id runs to
                // the end.
                if (end == -1) {
                    end = values.length();
                }

                int imageId = Integer.parseInt(values.substring(index + 3, end));
                images.add(imageId);
            }
        }

        return images;
    }

    private String courseCacheKey(int courseId, String language) {
        // English gets no suffix, so course 12 maps to course_cache_12 for en and to
        // course_cache_12es for es.
        return String.format(Locale.ROOT, "course_cache_%d", courseId) + (language.equals("en") ? "" : language);
    }

    /**
     * These helpers resolve, under the files directory, the same relative names the jobs download
     * to; image 7 becomes course_cache/image_7.jpg.
     */
    public static String courseThumbnailPath(Context context, int courseId) {
        return new File(context.getFilesDir(), String.format(Locale.ROOT, "course_cache/course_%d.png",
                courseId)).toString();
    }

    public static String imageFilePath(Context context, int imageId) {
        return new File(context.getFilesDir(), String.format(Locale.ROOT, "course_cache/image_%d.jpg", imageId)).toString();
    }

    public static String modulePath(Context context, int courseId, int moduleId, boolean disabled) {
        return new File(context.getFilesDir(), String.format(Locale.ROOT, "course_cache/module_%1$d_%2$d%3$s.png", courseId, moduleId,
                (disabled ? "_disabled" : ""))).toString();
    }

    private RequestQueue volleyQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(context);
        }
        return volleyQueue;
    }

    /**
     * Returns at once if a worker is already running. Each pass takes the first job, in ascending
     * key order, whose complete flag is false. It downloads all of that job's entries, stores its
     * version and removes it. When no such job is found, running is cleared inside the same lock
     * that cacheCourse and cacheUserLesson check. A job added after that point therefore starts a
     * new thread instead of waiting unnoticed.
     */
    private void processDownloads() {
        synchronized (lock) {
            if (running)
                return;
            running = true;
        }

        // Progress is posted to the main looper, so listeners run on the UI thread.
        Handler handler = new Handler(context.getMainLooper());

        while (true) {
            DownloadJob job = null;
            int courseId = 0;

            synchronized (lock) {
                for (int i = 0; i < pendingDownloads.size(); ++i) {
                    job = pendingDownloads.valueAt(i);
                    // A job still marked complete is a cacheCourse placeholder whose entries are
                    // not filled yet.
                    if (!job.complete) {
                        courseId = pendingDownloads.keyAt(i);
                        break;
                    }
                    else {
                        job = null;
                    }
                }
                if (job == null) {
                    running = false;
                    return;
                }
            }

            if (job == null || job.complete)
                break;

            int totalImages = job.size();
            int downloaded = 0;

            for (Map.Entry<String, String> entry : job.entrySet()) {
                try {
                    downloadImage(entry.getKey(), entry.getValue());

                    // A failed image is only logged and not counted, so progress ends below 1;
                    // with 4 images and one failure it stops at 0.75.
                    downloaded++;
                    job.progress = downloaded * 1f / totalImages;

                    if (listener != null) {
                        DownloadJob finalJob = job;
                        int finalCourseId = courseId;
                        handler.post(() -> {
                            if (listener != null) {
                                listener.onProgress(finalCourseId, finalJob.progress);
                            }
                        });
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }

            // User lesson jobs have no languageKey and store nothing. Any failed image makes this
            // store 0 instead of the version.
            if (job.languageKey != null) {
                //save version code to reuse if cache is valid in future
                fileStore.setInt(courseCacheKey(courseId, job.languageKey), job.progress == 1f ? job.version : 0);
            }

            synchronized (lock) {
                pendingDownloads.remove(courseId);
            }
        }

        synchronized (lock) {
            running = false;
        }
    }

    public float getProgress(int courseId) {
        // Passes version 0 because statuses 3 and 4 both report 1 here. Only a job queued in the
        // current language gives a fractional value.
        switch (getDownloadStatus(courseId, 0)) {
            case 2:
                synchronized (lock) {
                    DownloadJob downloadJob = pendingDownloads.get(courseId);
                    return downloadJob != null ? downloadJob.progress : 0f;
                }
            case 3:
            case 4:
                return 1f;
        }

        return 0f;
    }

    public int getDownloadStatus(int courseId, int courseVersion) {
        // A missing key reads as -1, and so does the -1 that removeCourseCache writes; both fall
        // through to not cached. A job queued in another language is ignored here, so the current
        // language's stored version decides.
        int cacheVersion = fileStore.getInt(courseCacheKey(courseId, languageSettings.getLanguage()), -1);

        synchronized (lock) {
            DownloadJob downloadJob = pendingDownloads.get(courseId);
            if (downloadJob != null && downloadJob.languageKey.equals(languageSettings.getLanguage())) {
                // downloading
                return 2;
            }
        }

        if (cacheVersion >= 0) {
            //course has previous cache version
            if (courseVersion == cacheVersion) {
                return 3;
            }
            return 4;
        }

        // not cached
        return 1;
    }

    /**
     * Reserves the slot at once with an empty job marked complete. A second call then returns
     * early, and the worker skips the job while the course is fetched. A null course releases the
     * slot and reports 0. Otherwise the course's progress is reset, the thumbnail, module and quiz
     * images are added, and the job is handed to the worker, starting a thread if none runs.
     */
    public void cacheCourse(int courseId) {
        DownloadJob job = new DownloadJob();
        job.complete = true;
        job.languageKey = languageSettings.getLanguage();

        synchronized (lock) {
            if (pendingDownloads.get(courseId) != null)
                return;

            pendingDownloads.put(courseId, job);
        }

        if (listener != null) {
            listener.onProgress(courseId, 0);
        }

        courseRepository.fetchCourse(courseId, course -> {
            if (course == null) {
                synchronized (lock) {
                    pendingDownloads.remove(courseId);
                    if (listener != null) {
                        listener.onProgress(courseId, 0);
                    }
                }
                return;
            }

            courseRepository.getCourseSession(courseId).getProgressTracker().resetCourseProgress(courseId);

            job.version = course.getVersion();
            // Repeated image names collapse as map keys, so each image is downloaded and counted
            // only once.
            job.put(String.format(Locale.ROOT, "course_cache/course_%d.png", course.getId()),
                    imageUrls.thumbnailUrl(course.getId()));

            for (com.ralritec.core.models.Module m : course.getModules()) {
                job.put(String.format(Locale.ROOT, "course_cache/module_%1$d_%2$d%3$s.png", course.getId(), m.getId(), ""),
                        imageUrls.moduleUrl(course.getId(), m.getId(), false));

                job.put(String.format(Locale.ROOT, "course_cache/module_%1$d_%2$d%3$s.png", course.getId(), m.getId(), "_disabled"),
                        imageUrls.moduleUrl(course.getId(), m.getId(), true));

                for (Lesson lesson : m.getLessons()) {
                    for (Quiz quiz : lesson.getQuizzes()) {
                        List<Integer> images = quizImageIds(quiz, lesson.getMode());
                        for (int imageId : images) {
                            job.put(String.format(Locale.ROOT, "course_cache/image_%d.jpg", imageId), imageUrls.imageUrl(imageId));
                        }
                    }
                }
            }

            synchronized (lock) {
                job.complete = false;
                if (!running) {
                    new Thread(() -> {
                        processDownloads();
                    }).start();
                }
            }
        });
    }

    /**
     * Item type 3 reads tags from every part's text and type 2 from the lesson content; any other
     * type queues an empty job. The job is ready at once and replaces any job still queued for the
     * same lesson.
     */
    public void cacheUserLesson(UserLesson lesson) {
        DownloadJob job = new DownloadJob();
        List<Integer> images = new ArrayList<>();
        if (lesson.getItemType() == 3) {
            for (UserLesson.Part p : lesson.getParts()) {
                images.addAll(parseImageIds(p.getTextContent()));
            }
        } else if (lesson.getItemType() == 2) {
            images = parseImageIds(lesson.getContent());
        }

        for (int image : images) {
            job.put(String.format(Locale.ROOT, "course_cache/image_%d.jpg", image), imageUrls.imageUrl(image));
        }

        synchronized (lock) {
            // lesson jobs are keyed apart from course ids
            pendingDownloads.put(lesson.getId() + 1000000, job);
            if (!running) {

                new Thread(() -> {
                    processDownloads();
                }).start();
            }
        }
    }


    /**
     * Works only from the course JSON already on disk; if loadCourse gives null, nothing is
     * deleted and the stored versions stay. Image files are deleted by image id, even when another
     * course or lesson uses the same image.
     */
    public void removeCourseCache(int courseId) {
        List<String> files = new ArrayList<>();
        Course course = courseRepository.loadCourse(courseId);

        if (course == null)
            return;

        files.add(String.format(Locale.ROOT, "course_cache/course_%d.png", course.getId()));

        for (com.ralritec.core.models.Module m : course.getModules()) {
            files.add(String.format(Locale.ROOT, "course_cache/module_%1$d_%2$d%3$s.png", course.getId(), m.getId(), ""));
            files.add(String.format(Locale.ROOT, "course_cache/module_%1$d_%2$d%3$s.png", course.getId(), m.getId(), "_disabled"));

            for (Lesson lesson : m.getLessons()) {
                for (Quiz quiz : lesson.getQuizzes()) {
                    List<Integer> images = quizImageIds(quiz, lesson.getMode());
                    for (int imageId : images) {
                        files.add(String.format(Locale.ROOT, "course_cache/image_%d.jpg", imageId));
                    }
                }
            }
        }


        for (String filename : files) {
            File dir = context.getFilesDir();
            File file = new File(dir, filename);
            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :" + filename);
                } else {
                    System.out.println("file not Deleted :" + filename);
                }
            }
        }

        // Resetting every supported language makes getDownloadStatus report not cached in all of
        // them.
        for (String lang : languageSettings.getSupportedLanguages()) {
            fileStore.setInt(courseCacheKey(courseId, lang), -1);
        }


    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Besides the name-to-URL entries it holds progress in 0..1, the version to store, a complete
     * flag that stays true while cacheCourse fills the job, and languageKey, which is null for
     * lesson jobs.
     */
    private static class DownloadJob extends HashMap<String, String> {
        private float progress;
        private int version;
        private boolean complete;
        private String languageKey;
    }

    /**
     * processDownloads calls this on the main thread, while cacheCourse calls it on its caller's
     * thread.
     */
    public interface ProgressListener {
        void onProgress(int courseId, float progress);
    }
}
