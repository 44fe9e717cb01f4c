/*
 * Launches StartActivity with a launcher intent under Robolectric, lets pending work run, and
 * requires follow to lead from it to LoginActivity. It then checks that the login screen holds
 * nine views and prints the screen's name followed by a walk over its decor view.
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as Android launches it, and what its first screen shows. Run alone it is the
 * README's start command: it prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTest {

    @Test
    public void startWithNobodySignedInEndsOnLogin() {
        // The MAIN action, the LAUNCHER category and the explicit class name together make the
        // same intent a home-screen launcher sends, so StartActivity starts as it would on a
        // device.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torrovel.cc100", StartActivity.class.getName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        idle();
        Activity login = follow(start);
        assertEquals(LoginActivity.class, login.getClass());
        // findViewById returns null for an id the login layout lacks, so each missing control
        // fails here by name rather than later in the printout.
        for (int id : new int[]{R.id.email, R.id.password, R.id.button, R.id.signupbutton, R.id.buttonchoice1,
                R.id.buttonchoice2, R.id.buttonchoice3, R.id.helponlogin, R.id.forgotpassword}) {
            assertNotNull(login.findViewById(id));
        }
        System.out.println("screen: " + login.getClass().getSimpleName());
        print(login.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first, parents before children, printing each visible TextView that has
     * text or a hint; Button and EditText count too, being TextView subclasses.
     */
    private void print(View view) {
        // The return comes before the child loop, so a hidden or gone group is skipped together
        // with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets, so an EditText with no text and hint h
            // prints as "  EditText: [h]"; a view with text prints only the text.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + (text.getText().length() == 0 ? "[" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
