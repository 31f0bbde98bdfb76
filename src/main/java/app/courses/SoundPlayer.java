/*
 * Plays a fixed set of asset sounds through one SoundPool per stream type, keeping each sound
 * loaded only while it is referenced. request and release keep a per-sound reference count:
 * request starts an asynchronous load and release unloads the sound at zero. The pool's
 * load-complete listener finishes the state change, plays a recently queued sound, and unloads it
 * if no references remain by then. play wraps playback in a request/release pair, so the count
 * stays balanced. Pools are created lazily and released once no sound on their stream is
 * referenced, loading or queued.
 */
package app.courses;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;

/**
 * Class responsible for managing sound effects.
 */
public class SoundPlayer {

    private static class Sound {
        /**
         * SoundPool sample id, -1 while the sound is not loaded; the load listener finds the sound
         * by this value together with streamType.
         */
        public int soundId = -1;

        public String path;

        public int streamType;
        public float volume;

        public boolean isLoaded = false;
        public boolean isLoading = false;
        public int requestCount = 0;
        /**
         * Wall-clock time of a play that had to wait for loading; 0 means nothing is queued.
         */
        public long queuedTime = 0;

        public Sound(String p) {
            this(p, 1.0f, AudioManager.STREAM_MUSIC);
        }

        public Sound(String p, float v, int type) {
            path = p;
            volume = v;
            streamType = type;
        }
    }

    private Context context;
    private SparseArray<SoundPool> pools;
    private SparseArray<Sound> sounds;
    private AppSettings settings;

    public SoundPlayer(Context ctx, AppSettings appSettings) {
        context = ctx;
        settings = appSettings;

        sounds = new SparseArray<>();
        // These keys are the ids callers pass to play, request and release, and each of those
        // methods skips an id that is not in this map.
        sounds.put(1, new Sound("sounds/correct_new.mp3"));
        sounds.put(2, new Sound("sounds/wrong.mp3"));
        sounds.put(5, new Sound("sounds/notification.mp3", 1.0f, AudioManager.STREAM_SYSTEM));
        sounds.put(6, new Sound("sounds/typing.mp3", 0.2f, AudioManager.STREAM_SYSTEM));

        pools = new SparseArray<>();
    }

    private void loadSound(final Sound sound) {
        createPool(sound.streamType);
        // The pool is read again after createPool because it may have just been created; the null
        // check covers a pool that is still absent.
        SoundPool pool = pools.get(sound.streamType);

        if (pool == null) {
            return;
        }

        try {
            sound.isLoading = true;
            Log.d("SOUND_SERVICE", "Loading sound: " + sound.soundId);
            // load returns the sample id at once while decoding continues; isLoading stays true
            // until the listener runs for this id.
            sound.soundId = pool.load(
                    context.getAssets().openFd(sound.path),
                    1);
        } catch (IOException e) {
            // Clearing isLoading on failure lets a later request or play try the load again.
            sound.isLoading = false;
            Log.d("SOUND_SERVICE", "Failed to load sound: " + sound.soundId);
            e.printStackTrace();
        }
    }

    private void createPool(int streamType) {
        SoundPool pool = pools.get(streamType);
        // A slot that releasePoolIfUnused has set to null counts as absent here, so a fresh pool
        // is built.
        if (pool != null) return;

        Log.d("SOUND_SERVICE", "Creating sound pool");

        // Allows up to 5 simultaneous streams of the given type, with a sample-rate quality of 0.
        pool = new SoundPool(5, streamType, 0);
        pool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            Sound s = null;
            for (int i = 0; i < sounds.size(); i++) {
                // Sample ids come from separate pools, so the stream type is matched too, to pick
                // the sound that belongs to this pool.
                if (sounds.valueAt(i).soundId == sampleId
                        && sounds.valueAt(i).streamType == streamType) {
                    s = sounds.valueAt(i);
                    break;
                }
            }

            if (s == null) {
                return;
            }

            Log.d("SOUND_SERVICE", "Load sound: " + s.soundId + " status: " + status);

            s.isLoading = false;

            if (soundPool == null) {
                s.soundId = -1;
                s.isLoaded = false;
                s.queuedTime = 0;
                return;
            }

            s.isLoaded = status == 0;

            // A queued play older than one second is dropped rather than played late.
            if (s.isLoaded && s.queuedTime > System.currentTimeMillis() - 1000) {
                Log.d("SOUND_SERVICE", "Playing sound from queue: " + s.soundId);
                soundPool.play(sampleId,
                        s.volume, s.volume,
                        0,
                        0, 1.0f);
            }

            s.queuedTime = 0;

            // Reached when every reference was released while the sound was loading, for example
            // after play on a sound nobody requested. release cannot unload a sound that is still
            // loading, so the unload happens here.
            if (s.requestCount == 0) {
                soundPool.unload(s.soundId);
                s.soundId = -1;
                s.isLoaded = false;

                releasePoolIfUnused(s.streamType);
            }
        });

        pools.put(streamType, pool);
    }

    private void releasePoolIfUnused(int streamType) {
        SoundPool pool = pools.get(streamType);
        if (pool == null) return;

        boolean poolInUse = false;

        // The pool stays alive while any sound on its stream has requests, is still loading or
        // has a pending queued play.
        for (int i = 0; i < sounds.size(); ++i) {
            if (sounds.valueAt(i).streamType == streamType &&
                    (sounds.valueAt(i).requestCount > 0
                            || sounds.valueAt(i).isLoading
                            || sounds.valueAt(i).queuedTime != 0)) {
                poolInUse = true;
                break;
            }
        }

        if (!poolInUse) {
            Log.d("SOUND_SERVICE", "Releasing sound pool");
            pool.release();
            // The entry is set to null instead of removed; createPool and play both treat null as
            // no pool.
            pools.put(streamType, null);
        }
    }

    /**
     * Plays a sound. It should be requested first, as loading is asynchronous;
     * a sound that is not loaded yet is queued and played once loaded.
     */
    public void play(int soundId) {
        if (!settings.isSoundEnabled()) return;

        Sound sound = sounds.get(soundId);

        if (sound == null) {
            return;
        }

        if (sound.requestCount == 0) {
            Log.w("SOUND_SERVICE", "Play is called without requesting sound first | SoundId: " + soundId);
        }

        // The temporary reference starts loading if needed and is dropped by the release at the
        // end. Example: with a count of 0 and nothing loaded, the count goes to 1, the load
        // starts, the play is queued and the count returns to 0. The listener then plays the sound
        // and unloads it.
        request(soundId);

        if (sound.isLoaded) {
            Log.d("SOUND_SERVICE", "Playing sound: " + sound.soundId);

            if (pools.get(sound.streamType) != null) {
                SoundPool pool = pools.get(sound.streamType);

                pool.play(sound.soundId,
                        sound.volume, sound.volume,
                        0,
                        0, 1.0f);
            }
        } else {
            Log.d("SOUND_SERVICE", "Queued sound: " + sound.soundId);

            // Marks the play for the load listener, which plays it if loading completes within one
            // second.
            sound.queuedTime = System.currentTimeMillis();

            // Skips a second load when request has just started one.
            if (!sound.isLoading) {
                loadSound(sound);
            }
        }

        release(soundId);
    }

    /**
     * Releases sound dependency (async) when sound is not needed anymore.
     *
     * @param soundIds ids of sounds to be released
     * @see #request(int...)
     */
    public void release(int... soundIds) {
        for (int soundId : soundIds) {
            Sound sound = sounds.get(soundId);
            if (sound == null) continue;

            sound.requestCount--;

            Log.d("SOUND_SERVICE", "Releasing Sound: " + sound.soundId + ", Requests: " + sound.requestCount);

            SoundPool pool = pools.get(sound.streamType);

            // A sound that is still loading is left to the load listener, which unloads it if the
            // count is zero when loading ends.
            if (sound.requestCount == 0 && sound.isLoaded && pool != null) {
                Log.d("SOUND_SERVICE", "Unloading sound: " + sound.soundId);

                if (pool != null) {
                    pool.unload(sound.soundId);
                }

                sound.soundId = -1;
                sound.isLoaded = false;
                sound.isLoading = false;
            }

            // The check runs on every release, so the pool is freed as soon as its stream's last
            // user is gone.
            releasePoolIfUnused(sound.streamType);
        }
    }

    /**
     * Requests sound dependency (async) for when it should be played.
     *
     * @param soundIds ids of sounds to be requested
     * @see #release(int...)
     */
    public void request(int... soundIds) {
        for (int soundId : soundIds) {
            Sound sound = sounds.get(soundId);
            if (sound == null) continue;

            sound.requestCount++;

            Log.d("SOUND_SERVICE", "Requesting Sound: " + sound.soundId + ", Requests: " + sound.requestCount);

            // A sound that is already loaded or still loading only gains a reference.
            if (!sound.isLoaded && !sound.isLoading) {
                loadSound(sound);
            }
        }
    }
}
