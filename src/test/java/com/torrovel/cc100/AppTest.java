/*
 * Subclasses inherit resetApp as a step run before each test. They drive the app through helpers
 * that block until the main looper has run its queued callbacks: write and read wrap single
 * database calls, and follow builds the screen from the last started intent.
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.cc100.state.AppState;
import com.twitter.sdk.android.core.services.StatusesService;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: a fresh database, no accounts, no posts and a fresh app state before each
 * test; running the main looper; writing and reading the database as another device would;
 * following a screen to the next one it starts.
 */
public abstract class AppTest {

    @Before
    public void resetApp() throws Exception {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        StatusesService.reset();
        AppState fresh = new AppState();
        // The singleton is a final static, so each non-static field is overwritten with the value
        // from a freshly built AppState. Static fields are skipped, so state kept only in statics
        // carries over between tests.
        for (Field field : AppState.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AppState.getInstance(), field.get(fresh));
            }
        }
    }

    protected void idle() {
        // One pass runs only what is queued now. Callbacks that post more work need further
        // passes, so twenty bounded passes let such chains settle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The raw value at the path, null when there is none. */
    protected Object read(String path) {
        // A one-slot array lets the anonymous listener store the value. If no callback arrives
        // during idle, or the read is cancelled, the result stays null, the same as a missing
        // path.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Builds the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started from " + from.getClass().getSimpleName(), next);
        try {
            Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
