/*
 * Drives the account screens end to end under Robolectric, each test starting from the clean state
 * AppTest prepares. A test launches StartActivity as the launcher would, then steps through
 * screens with follow and next, typing and pressing through the helpers. It checks both the text
 * shown and what was written to the database or left out of it. Provider sign-ins are answered by
 * feeding a result back to the screen LoginActivity started for result, shaped as each provider's
 * SDK returns it.
 */
package com.torrovel.cc100;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.torrovel.cc100.model.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in, sign-up, password reset, provider buttons, web pages, verification, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends AppTest {

    /**
     * Long enough to pass the screen's password check, unlike the five-letter password used in the
     * hint test.
     */
    private static final String MAIL = "kim@club.example";
    private static final String PASSWORD = "secret1";

    private Activity launch() {
        // A launcher intent, as the home screen sends. setup creates, starts and resumes the
        // screen, and idle lets its reads finish before callers look for the next screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torrovel.cc100", StartActivity.class.getName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        idle();
        return start;
    }

    private Activity login() {
        // With no one signed in, the start screen routes to LoginActivity. The assertion fails
        // early if a test left a member signed in.
        Activity login = follow(launch());
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** An account an earlier run of the app created, still signed in, with its saved profile when userid is set. */
    private String member(String userid, boolean tc) {
        // Creating the account also signs it in, which the tests rely on. The idle completes the
        // creation before the uid is read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(MAIL, PASSWORD);
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // With a null userid no profile is written, so the start screen treats the member as new
        // and opens ProfileActivity.
        if (userid != null) {
            Map<String, Object> profile = new HashMap<>();
            profile.put("userid", userid);
            profile.put("tc", tc);
            profile.put("e", MAIL);
            write("accounts/" + uid, profile);
        }
        return uid;
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Intent next(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String loadedUrl(Activity web) {
        return shadowOf(((WebActivity) web).webView).getLastLoadedUrl();
    }

    @Test
    public void startLeadsMemberToLobbyAndStoredSessionToBoard() {
        // A verified member with a profile and a required version of 1 reaches the lobby. The
        // start screen records this device's model and a time under du/<device>/<uid>.
        String uid = member("Kim", true);
        FirebaseAuth.markEmailVerified(MAIL);
        write("minversion", 1L);
        Activity start = launch();
        next(start, SelectCounterParty.class);
        String device = start.getSharedPreferences("cc100", 0).getString("deviceid", null);
        assertEquals(Build.MODEL, read("du/" + device + "/" + uid + "/n"));
        assertNotNull(read("du/" + device + "/" + uid + "/t"));

        // A session key stored for this device and member makes the next launch open the board,
        // passing the key in the extra skey.
        write("du/" + device + "/" + uid + "/s", "S1");
        assertEquals("S1", next(launch(), BoardActivity.class).getStringExtra("skey"));
    }

    @Test
    public void emailSignInRefusesWrongPasswordThenGoesOnByEnterKey() {
        member("Kim", true);
        FirebaseAuth.getInstance().signOut();
        Activity login = login();
        type(login, R.id.email, MAIL);
        // A wrong password shows signinfailed and leaves no one signed in.
        type(login, R.id.password, "wrong12");
        click(login, R.id.button);
        assertEquals(str(R.string.signinfailed), text(login, R.id.signinerroreport));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // IME_NULL is what an Enter key press sends, so this checks that the password field
        // submits without the button. The report then clears, and the unverified address leads to
        // verification.
        type(login, R.id.password, PASSWORD);
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_NULL);
        idle();
        assertEquals("", text(login, R.id.signinerroreport));
        next(login, VerifyeMailActivity.class);
    }

    @Test
    public void signUpLeadsToProfileEditAndTakenAddressFails() {
        Activity login = login();
        type(login, R.id.email, MAIL);
        type(login, R.id.password, PASSWORD);
        // A new address signs up and goes to profile editing, carrying the new profile as JSON in
        // the profileupdate extra.
        click(login, R.id.signupbutton);
        Activity profile = follow(login);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertNotNull(profile.findViewById(R.id.profileuseridedittext));
        assertEquals(MAIL, UserProfile.fromJson(profile.getIntent().getStringExtra("profileupdate")).getE());

        // Going back through another login method and signing up again with the same address must
        // fail and leave no one signed in.
        click(profile, R.id.profileanotherloginmethod);
        login = follow(profile);
        type(login, R.id.email, MAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.signupbutton);
        assertEquals(str(R.string.signupfailed), text(login, R.id.signinerroreport));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void badAddressAndShortPasswordShowHintsAndSignNothingIn() {
        Activity login = login();
        // Sign-in and sign-up run the same checks. A malformed address gives emailhint, and a
        // five-letter password with a good address gives passwordhint.
        for (int button : new int[]{R.id.button, R.id.signupbutton}) {
            type(login, R.id.email, "kim.club.example");
            type(login, R.id.password, PASSWORD);
            click(login, button);
            assertEquals(str(R.string.emailhint), text(login, R.id.signinerroreport));

            type(login, R.id.email, MAIL);
            type(login, R.id.password, "abcde");
            click(login, button);
            assertEquals(str(R.string.passwordhint), text(login, R.id.signinerroreport));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSentFailedOrAsksForAddress() {
        // The account exists without a profile and is then signed out, so the login screen opens.
        member(null, false);
        FirebaseAuth.getInstance().signOut();
        Activity login = login();
        // Each press replaces the report: no address asks for one, an unknown address fails to
        // send, and the account's address succeeds.
        click(login, R.id.forgotpassword);
        assertEquals(str(R.string.enteremailtosentresetinstr), text(login, R.id.signinerroreport));
        type(login, R.id.email, "nobody@club.example");
        click(login, R.id.forgotpassword);
        assertEquals(str(R.string.emailsentfailure), text(login, R.id.signinerroreport));
        type(login, R.id.email, MAIL);
        click(login, R.id.forgotpassword);
        assertEquals(str(R.string.emailsentsuccess), text(login, R.id.signinerroreport));
    }

    @Test
    public void providerButtonsStartTheirSignInAndReportFailure() {
        Activity login = login();
        // The second button is Google's. It starts its sign-in for result with request code 9001,
        // and a cancelled answer reports providersigninfailed.
        assertEquals(9001, answer(login, R.id.buttonchoice2, Activity.RESULT_CANCELED, started -> null).requestCode);
        assertEquals(str(R.string.providersigninfailed), text(login, R.id.signinerroreport));

        ((TextView) login.findViewById(R.id.signinerroreport)).setText("");
        assertEquals("com.facebook.FacebookActivity", answer(login, R.id.buttonchoice1, Activity.RESULT_CANCELED,
                started -> null).intent.getComponent().getClassName());
        assertEquals(str(R.string.providersigninfailed), text(login, R.id.signinerroreport));

        ((TextView) login.findViewById(R.id.signinerroreport)).setText("");
        // The third button reports the same failure when cancelled, and none of the three buttons
        // signs anyone in.
        answer(login, R.id.buttonchoice3, Activity.RESULT_CANCELED, started -> null);
        assertEquals(str(R.string.providersigninfailed), text(login, R.id.signinerroreport));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Presses the provider's button and answers the sign-in screen it started with the result code and data. */
    private ShadowActivity.IntentForResult answer(Activity login, int button, int resultCode, Function<Intent, Intent> data) {
        // Order matters. The press starts the sign-in screen, its intent is taken from the shadow,
        // and receiveResult delivers the answer as onActivityResult would. The data function gets
        // the started intent so an answer can be built from it.
        ShadowActivity shadow = shadowOf(login);
        click(login, button);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, resultCode, data.apply(started.intent));
        idle();
        return started;
    }

    /** Presses the provider's button and answers its sign-in screen with a signed-in member. */
    private void signInWith(Activity login, int button, Function<Intent, Intent> answer) {
        answer(login, button, Activity.RESULT_OK, answer);
    }

    /** Google's answer: an account whose ID token (a JWT) names the Google user and address. */
    private Intent google(Intent started) {
        // A JWT has three dot-separated parts with the claims in the middle, encoded as URL-safe
        // base64 without padding or line breaks. The sub g7 matches the account id.
        String claims = Base64.encodeToString("{\"sub\":\"g7\",\"email\":\"gil@gmail.example\"}"
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        try {
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"g7\",\"tokenId\":\"h."
                    + claims + ".s\",\"expirationTime\":\"4102444800\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g7\"}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Facebook's answer to the login request that its button started: an access token with e-mail permission. */
    private Intent facebook(Intent started) {
        // The login screen put its LoginClient request in the started intent, and the answer must
        // be built from that same request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", str(R.string.facebook_app_id), "fb1", Collections.singleton("email"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        try {
            // createTokenResult is not public, so it is found and called by reflection. Its result
            // goes under the extra key the SDK's login fragment reads.
            Method result = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            result.setAccessible(true);
            return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void providerAnswerSignsNewMemberInToProfileAndSavedOneToLobby() {
        Activity login = login();
        // A first Google sign-in has no stored profile, so it ends on profile editing with the
        // address from the token's claims.
        signInWith(login, R.id.buttonchoice2, this::google);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("gil@gmail.example", UserProfile.fromJson(next(login, ProfileActivity.class).getStringExtra("profileupdate")).getE());

        Map<String, Object> profile = new HashMap<>();
        profile.put("userid", "Gil");
        profile.put("tc", true);
        // Once a profile with accepted terms exists, the same Google account signs back in to the
        // same uid and lands in the lobby.
        write("accounts/" + uid, profile);
        FirebaseAuth.getInstance().signOut();
        login = login();
        signInWith(login, R.id.buttonchoice2, this::google);
        next(login, SelectCounterParty.class);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        for (int button : new int[]{R.id.buttonchoice1, R.id.buttonchoice3}) {
            FirebaseAuth.getInstance().signOut();
            login = login();
            // Facebook and Twitter each create a new account, different from the Google one, and
            // go to profile editing. Twitter's answer is only a token extra and a secret extra.
            signInWith(login, button, button == R.id.buttonchoice1 ? this::facebook
                    : started -> new Intent().putExtra("token", "tw-token-1").putExtra("secret", "tw-secret"));
            next(login, ProfileActivity.class);
            assertNotEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        }
        AccessToken.setCurrentAccessToken(null); // the Facebook SDK keeps it across tests
    }

    @Test
    public void afterTheLoginScreenIsTurnedOneSignInOpensOneScreen() {
        member("Kim", true);
        FirebaseAuth.getInstance().signOut();
        // The login screen is built from the intent the start screen sent, then recreated as on a
        // rotation. The test continues with the new instance that get returns.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, next(launch(), LoginActivity.class)).setup();
        idle();
        screen.recreate();
        idle();
        Activity login = screen.get();
        type(login, R.id.email, MAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.button);
        next(login, VerifyeMailActivity.class);
        // One sign-in starts exactly one verification screen, and none comes from the destroyed
        // instance.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void helpUpgradeAndRussianPagesWithBundledFallback() {
        Activity login = login();
        click(login, R.id.helponlogin);
        WebActivity help = follow(login);
        assertEquals(HelpActivity.class, help.getClass());
        assertEquals("https://pages.example/id_help_en.html", loadedUrl(help));
        // an error from the bundled page itself does not load it again (no reload loop offline)
        shadowOf(help.webView).getWebViewClient().onReceivedError(help.webView, -2, "offline", "file:///android_asset/html/help_en.html");
        assertEquals("https://pages.example/id_help_en.html", loadedUrl(help));
        // An error for the remote page loads the bundled copy in its place.
        shadowOf(help.webView).getWebViewClient().onReceivedError(help.webView, -2, "offline", loadedUrl(help));
        assertEquals("file:///android_asset/html/help_en.html", loadedUrl(help));

        // A required version of 2, unlike 1 in the first test, makes the start screen open the
        // upgrade page.
        write("minversion", 2L);
        Activity upgrade = follow(launch());
        assertEquals(UpgradeActivity.class, upgrade.getClass());
        assertEquals("https://pages.example/id_upgrade_android.html", loadedUrl(upgrade));

        // Qualifiers apply to screens built afterwards, so HelpActivity is built anew and picks
        // the Russian page.
        RuntimeEnvironment.setQualifiers("ru-rRU");
        Activity russian = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("https://pages.example/id_help_ru.html", loadedUrl(russian));
    }

    @Test
    public void verificationScreenResendOtherMethodAndDone() {
        member("Kim", true);
        Activity verify = follow(launch());
        // A member with a profile but an unverified address is sent to verification.
        assertEquals(VerifyeMailActivity.class, verify.getClass());
        click(verify, R.id.resendverificationemailbutton);
        assertEquals(str(R.string.emailsentsuccess), text(verify, R.id.resendresult));

        // Another login method signs out and opens login with an empty address field.
        click(verify, R.id.anotherloginmethod);
        Activity login = follow(verify);
        assertEquals(LoginActivity.class, login.getClass());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", text(login, R.id.email));

        type(login, R.id.email, MAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.button);
        verify = follow(login);
        // Done also signs out, but it fills in the address and asks for a fresh sign-in with
        // pleaserelogin.
        click(verify, R.id.doneverifyemail);
        login = follow(verify);
        assertEquals(LoginActivity.class, login.getClass());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MAIL, text(login, R.id.email));
        assertEquals(str(R.string.pleaserelogin), text(login, R.id.signinerroreport));
    }

    @Test
    public void profileWithUserIdAcceptsTermsAndRestarts() {
        String uid = member("Kim", false);
        Activity profile = follow(launch());
        assertEquals(ProfileActivity.class, profile.getClass());
        // The saved user id is shown in the header, and terms not yet accepted are reported on
        // opening.
        assertTrue(text(profile, R.id.profileuseridheader).endsWith(" Kim"));
        assertEquals(str(R.string.mustacceptc), text(profile, R.id.profilerroreport));
        click(profile, R.id.profiletermsandcondcheckboxlink);
        assertEquals(TermsActivity.class, follow(profile).getClass());

        // Updating with the box unticked leaves tc false. Ticking it saves true and restarts at
        // StartActivity, which sends the unverified member on to verification.
        click(profile, R.id.profileupdatebuton);
        assertEquals(false, read("accounts/" + uid + "/tc"));
        click(profile, R.id.profiletermsandcondcheckbox);
        click(profile, R.id.profileupdatebuton);
        assertEquals(true, read("accounts/" + uid + "/tc"));
        Activity start = follow(profile);
        assertEquals(StartActivity.class, start.getClass());
        assertEquals(VerifyeMailActivity.class, follow(start).getClass());
    }

    @Test
    public void profileWithoutUserIdChecksBothThenSaves() {
        String uid = member(null, false);
        Activity profile = follow(launch());
        assertEquals(ProfileActivity.class, profile.getClass());
        EditText userId = (EditText) profile.findViewById(R.id.profileuseridedittext);
        ((TextView) profile.findViewById(R.id.profilerroreport)).setText("");
        // The report and hint are blanked first, so the assertions below show that the update
        // press set them.
        userId.setHint("");
        click(profile, R.id.profileupdatebuton);
        assertEquals(str(R.string.mustacceptc), text(profile, R.id.profilerroreport));
        // Without accepted terms, the report asks for them and the empty user id field gets its
        // hint back.
        assertEquals(str(R.string.profileuserid), userId.getHint().toString());
        click(profile, R.id.profiletermsandcondcheckbox);
        click(profile, R.id.profileupdatebuton);
        assertNull(read("accounts/" + uid));
        assertNull(shadowOf(profile).getNextStartedActivity());

        type(profile, R.id.profileuseridedittext, "Kim");
        // With both terms and a user id, userid, tc and the sign-in address are saved and the app
        // restarts at the start screen.
        click(profile, R.id.profileupdatebuton);
        assertEquals("Kim", read("accounts/" + uid + "/userid"));
        assertEquals(true, read("accounts/" + uid + "/tc"));
        assertEquals(MAIL, read("accounts/" + uid + "/e"));
        assertEquals(StartActivity.class, follow(profile).getClass());
    }
}
