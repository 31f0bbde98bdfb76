/*
 * Runs WebService against StubServer through one sign-up flow. It registers a new address, logs in
 * with the wrong password, then registers the same address again with an empty name. The helper
 * call turns each callback into a future and pumps the main looper until it completes, so
 * callbacks posted there can run. The checks are fault 1 on the bad login, and faults 16 and 8
 * together on the repeated sign-up.
 */
package com.ralritec.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralritec.stubserver.StubServer;

import app.courses.AppSettings;
import app.courses.StorageHelper;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's web layer against the server stand-in: session, sign-up and the fault bits the screens read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceTest {

    @Test
    public void registersThenRejectsAWrongPassword() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        StorageHelper storage = new StorageHelper(app);
        WebService web = new WebService(app, storage, new AppSettings(app, storage, false), "client", "secret");
        // The nanosecond suffix gives each run a fresh address, so the first Register does not
        // meet one already used.
        String email = "web" + System.nanoTime() + "@example.com";

        AuthenticationResult registered = call(web, "Register", ParamMap.create()
                .add("email", email).add("name", "Ann").add("password", XAuth.hashPassword("secret12")));
        assertTrue(registered.isSuccessful());
        assertEquals("Ann", registered.getUser().getName());

        AuthenticationResult wrong = call(web, "Login", ParamMap.create()
                .add("email", email).add("password", XAuth.hashPassword("other")).add("isExplicit", true));
        assertFalse(wrong.isSuccessful());
        assertTrue(wrong.getError().hasFault(1));

        // One answer must carry both faults at once, since the address is taken and the name is
        // empty.
        AuthenticationResult taken = call(web, "Register", ParamMap.create()
                .add("email", email).add("name", "").add("password", XAuth.hashPassword("x")));
        assertTrue(taken.getError().hasFault(16));
        assertTrue(taken.getError().hasFault(8));
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 25 ms each time, about five
     * seconds in all. With no answer by then, getNow returns null and the caller's first use of
     * the result throws NullPointerException.
     */
    private static AuthenticationResult call(WebService web, String action, ParamMap params) throws Exception {
        CompletableFuture<AuthenticationResult> result = new CompletableFuture<>();
        web.request(AuthenticationResult.class, action, params, result::complete);
        for (int i = 0; i < 200 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result.getNow(null);
    }
}
