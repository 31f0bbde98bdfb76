/*
 * Checks AppDatabase's storing and reading of the current user's codes under Robolectric. The test
 * empties the shared instance, saves two codes with 20 as the index argument, then reads them back
 * through loadCodes and countCodes. The helper await blocks on each callback, and onError comes
 * back as the string "error". The expected indexes 21 and 22 show that the codes are numbered one
 * past the given index, in list order.
 */
package com.ralritec.core.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralritec.core.models.Code;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's Room database, opened through AppDatabase as the app does, with its queued load/save/count rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

    @Test
    public void userCodesAreNumberedAfterTheLastIndexAndCountedPerOwner() throws Exception {
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication(), new AppExecutors());
        Thread clear = new Thread(db::clearAllTables); // the instance is kept for the JVM, with earlier tests' rows
        // Room refuses clearAllTables on the main thread, which is the test's own thread under
        // Robolectric, so the clear runs on a thread of its own.
        clear.start();
        // Joining before the save keeps the clear from wiping the rows saved next.
        clear.join();
        db.saveUserCodes(new ArrayList<>(Arrays.asList(code(1, "first"), code(2, "second"))), 20);

        List<Code> mine = await(listener -> db.loadCodes(true, "", listener));
        assertEquals(2, mine.size());
        assertTrue(mine.get(0).isCurrentUser());
        assertEquals(Arrays.asList(21, 22), Arrays.asList(mine.get(0).getRowIndex(), mine.get(1).getRowIndex()));
        assertEquals(Integer.valueOf(2), await(listener -> db.countCodes(true, "", listener)));
        // A count of zero is reported through onError.
        assertEquals("error", await(listener -> db.countCodes(false, "", listener)));
    }

    private interface Call<T> {
        void run(DatabaseCallback<T> listener);
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Call<T> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.run(new DatabaseCallback<T>() {
            @Override
            public void onSuccess(T body) {
                result.complete(body);
            }

            @Override
            public void onError() {
                result.complete("error");
            }
        });
        return (T) result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Builds an unsaved code with only id, name and language "py" set; the index and owner checked
     * above are not set here.
     */
    private static Code code(int id, String name) {
        Code code = new Code();
        code.setId(id);
        code.setName(name);
        code.setLanguage("py");
        return code;
    }
}
