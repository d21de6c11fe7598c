/*
 * Robolectric tests that drive the app's signup, time-clock and trouble-ticket activities, and its
 * `function` requests, against the HTTPS server that TimeClockStub.start opens on port 443. Server
 * state (bound devices, check-ins, appended tickets) lives on across tests, so the tests pick
 * distinct serials and employees rather than resetting it. register binds a serial to an employee
 * and stores the company host in the "SharedUserData" preferences; openTimeClock then builds
 * MainActivity. Replies arrive on other threads, so each check after a click goes through await,
 * which runs the main looper until a condition holds. find and shows search the visible view tree
 * for a text.
 */
package com.app.jocredits;

import static com.app.jocredits.function.URL_CLOCKIN;
import static com.app.jocredits.function.URL_USERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.TimeClockStub;

/** The app's jobs, through its activities, against the stand-in servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Host URL that the signup test expects the setup service to return for company ID ACME; the
     * other tests store it directly, so the app's requests go to /ACME/ paths.
     */
    private static final String ACME = "https://service.example/ACME/";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps start from running twice in this JVM: a second call would bind port 443 again, which
     * fails while the first server holds it.
     */
    private static boolean standInStarted;

    /** Started inside the test's sandbox, so that its TLS provider is the app's. */
    @Before
    public void startStandIn() throws Exception {
        if (!standInStarted) {
            TimeClockStub.start();
            standInStarted = true;
        }
    }

    @Test
    public void launcherOpensSignupWhileNoHostIsStored() {
        // Only create runs: with no hostURL in the preferences, the activity is expected to finish
        // inside onCreate and hand on to signup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(main.isFinishing());
        assertStarted(main, signupActivity.class);
    }

    @Test
    public void signupStoresTheCompanyHostAndOpensTheTimeClock() throws Exception {
        // The serial must be set before the click, because the signup request binds this device's
        // ID to the employee on the company's host.
        setSerial("phone-signup");
        signupActivity signup = Robolectric.buildActivity(signupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.txtTempID)).setText("T100");
        ((EditText) signup.findViewById(R.id.txtCompanyID)).setText("ACME");
        signup.findViewById(R.id.btnSignup).performClick();

        // The signup finishes only after both requests succeed: the setup service returns the
        // host, and the company host accepts T100.
        await(signup::isFinishing);
        assertEquals(ACME, prefs().getString("hostURL", null));
        assertStarted(signup, MainActivity.class);
    }

    @Test
    public void timeClockWelcomesTheEmployeeAndShowsTheSession() throws Exception {
        register("phone-open", ACME, "T200");
        // Clocking in directly first makes the server's checkSession answer 1 for T200, so the
        // time clock opens in the checked-in state.
        assertEquals("CHECK IN", new function().clockIn(ACME + URL_CLOCKIN));

        MainActivity main = openTimeClock();

        // The names come from the server's authenticate reply for the employee bound to this
        // serial.
        assertEquals(app.getString(R.string.welcome, "Anna", "Bianchi"), main.lblUserInfo.getText().toString());
        assertEquals(app.getString(R.string.logged_in), main.lblMessage.getText().toString());
        // getCreatedFromResId shows which drawable the button was given: the check-out image while
        // a session is open.
        assertEquals(R.drawable.checkout, shadowOf(main.btnClockIn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clockButtonChecksInThenOut() throws Exception {
        register("phone-clock", ACME, "T300");
        MainActivity main = openTimeClock();
        // phone-clock has never clocked in, so checkSession answers 0 and the screen starts logged
        // out.
        assertEquals(app.getString(R.string.logged_out), main.lblMessage.getText().toString());

        // The server toggles its check-in set: the first clock-in answers CHECK IN, the second
        // finds the ID, removes it and answers CHECK OUT. The two clicks must stay in this order.
        main.btnClockIn.performClick();
        await(() -> main.lblMessage.getText().toString().equals(app.getString(R.string.checked_in)));
        assertEquals(R.drawable.checkout, shadowOf(main.btnClockIn.getDrawable()).getCreatedFromResId());

        main.btnClockIn.performClick();
        await(() -> main.lblMessage.getText().toString().equals(app.getString(R.string.checked_out)));
        assertEquals(R.drawable.checkin, shadowOf(main.btnClockIn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void troubleTicketIsSentFromTheMenu() throws Exception {
        signupActivity signup = Robolectric.buildActivity(signupActivity.class).setup().get();
        shadowOf(signup).clickMenuItem(R.id.trouble_ticket);
        // The menu starts the ticket screen for a result; the recorded intent is reused to build
        // it and later to deliver that result.
        ShadowActivity.IntentForResult opened = shadowOf(signup).getNextStartedActivityForResult();
        assertEquals(TroubleTicketActivity.class.getName(), opened.intent.getComponent().getClassName());

        TroubleTicketActivity ticket = Robolectric.buildActivity(TroubleTicketActivity.class, opened.intent).setup().get();
        // tickets.txt is only ever appended to, so a unique subject keeps the contains check from
        // matching a ticket left by an earlier run.
        String subject = "Clock button " + System.nanoTime();
        ticket.txtSubject.setText(subject);
        ticket.txtBody.setText("It does not answer");
        ticket.txtEmail.setText("anna@example.com");
        find(ticket.getWindow().getDecorView(), app.getString(R.string.send)).performClick();

        await(ticket::isFinishing);
        // The ticket screen is expected to finish with result code 1550, which is then handed back
        // to the signup screen.
        assertEquals(1550, shadowOf(ticket).getResultCode());
        // The server appends the form map's toString, so the file holds "subject=<subject>" for
        // this ticket; the path is relative to the working directory.
        assertTrue(Files.readString(Paths.get("stubs/tickets.txt")).contains("subject=" + subject));
        // Robolectric does not deliver activity results by itself, so the result is passed to
        // signup by hand before its success message is checked.
        shadowOf(signup).receiveResult(opened.intent, shadowOf(ticket).getResultCode(), null);
        await(() -> shows(signup, R.string.sending_ticket_success));
    }

    @Test
    public void signupMarksEmptyFieldsAndRefusesUnknownIDs() throws Exception {
        signupActivity empty = Robolectric.buildActivity(signupActivity.class).setup().get();
        empty.findViewById(R.id.btnSignup).performClick();
        EditText companyID = empty.findViewById(R.id.txtCompanyID);
        // With both fields empty, each gets an error and focus lands on the company ID field; no
        // dialog means no request was sent.
        assertNotNull(((EditText) empty.findViewById(R.id.txtTempID)).getError());
        assertNotNull(companyID.getError());
        assertTrue(companyID.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());

        // An unknown company fails at the setup service, an unknown temporary ID at the company's host.
        setSerial("phone-new");
        // NOPE is refused by the setup service (status -1). F100 belongs to FARM (register binds
        // it there below), so ACME's host answers -1 when validating it.
        for (String[] ids : new String[][] {{"T100", "NOPE"}, {"F100", "ACME"}}) {
            signupActivity signup = Robolectric.buildActivity(signupActivity.class).setup().get();
            ((EditText) signup.findViewById(R.id.txtTempID)).setText(ids[0]);
            ((EditText) signup.findViewById(R.id.txtCompanyID)).setText(ids[1]);
            signup.findViewById(R.id.btnSignup).performClick();
            await(() -> shows(signup, R.string.signup_fail));
            // A failed signup must leave the host unstored, or the next launch would skip signup.
            assertNull(prefs().getString("hostURL", null));
        }
    }

    @Test
    public void timeClockSendsAnUnknownPhoneBackAndNeedsANetworkAndASerial() throws Exception {
        // The host is stored, but serial phone-unknown was never bound, so the server answers -1
        // and the time clock is expected to send the phone back to signup.
        prefs().edit().putString("hostURL", ACME).apply();
        setSerial("phone-unknown");
        MainActivity unknown = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(unknown::isFinishing);
        assertStarted(unknown, signupActivity.class);

        // Build.UNKNOWN is the value the app is expected to treat as no serial: it shows the
        // device ID error and hides the clock button.
        setSerial(Build.UNKNOWN);
        MainActivity noSerial = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shows(noSerial, R.string.device_id_error));
        assertEquals(View.GONE, noSerial.btnClockIn.getVisibility());

        // A null active network makes the app see no connection; the assertions follow setup with
        // no await, so the offline state is expected to be shown synchronously.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, offline.btnClockIn.getVisibility());
        assertEquals(app.getString(R.string.no_conn), offline.lblUserInfo.getText().toString());
    }

    @Test
    public void clockInIsRefusedOutsideTheSiteAndInTheLunchBreak() throws Exception {
        // The server answers -3 when the request's address is not among the company's site
        // addresses, which FARM's data is expected to exclude; the app shows that as an
        // out_of_site dialog.
        register("phone-farm", "https://service.example/FARM/", "F100");
        openTimeClock().btnClockIn.performClick();
        // The dialog must be the support-library AlertDialog, and its window must show the
        // out_of_site text.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.out_of_site)));

        register("phone-mill", "https://service.example/MILL/", "M100");
        MainActivity main = openTimeClock();
        main.btnClockIn.performClick();
        // MILL's lunch break runs 00:00 to 23:59, which holds every HH:mm time: at 12:30, "00:00"
        // <= "12:30" <= "23:59" as strings, so the server always answers code -4 with those times.
        await(() -> shows(main.getWindow().getDecorView(), app.getString(R.string.lunch_break, "00:00", "23:59")));
        // A refused clock-in must not change the shown state.
        assertEquals(app.getString(R.string.logged_out), main.lblMessage.getText().toString());
    }

    @Test
    public void ticketNeedsSubjectBodyAndAValidEmail() {
        // Built without an intent, as no launcher is needed to test the form's checks.
        TroubleTicketActivity ticket = Robolectric.buildActivity(TroubleTicketActivity.class).setup().get();
        View send = find(ticket.getWindow().getDecorView(), app.getString(R.string.send));
        send.performClick();
        assertNotNull(ticket.txtSubject.getError());
        assertNotNull(ticket.txtBody.getError());
        assertNotNull(ticket.txtEmail.getError());
        assertTrue(ticket.txtSubject.hasFocus());

        ticket.txtSubject.setText("Subject");
        ticket.txtBody.setText("Body");
        // The address lacks an @, so only the email field should fail: focus moves there, no
        // sending dialog appears and the screen stays open.
        ticket.txtEmail.setText("anna.example.com");
        send.performClick();
        assertTrue(ticket.txtEmail.hasFocus());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ticket.isFinishing());
    }

    /** Binds this phone's serial to the employee through the app's own request, and stores the host. */
    private void register(String serial, String host, String tempID) {
        setSerial(serial);
        // The app's own signup request answers "1" when the server binds this serial to the
        // employee; any other answer fails the test at once.
        assertEquals("1", new function().signupUser(host + URL_USERS, tempID));
        prefs().edit().putString("hostURL", host).apply();
    }

    /** The app reads the field Build.SERIAL, which ShadowBuild.setSerial leaves as it is. */
    private static void setSerial(String serial) {
        // The static field is overwritten by reflection so the app reads the new value on its next
        // request.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    private MainActivity openTimeClock() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clock button becomes visible only after the app's session requests have answered, so
        // waiting on it makes the screen ready for clicks.
        await(() -> main.btnClockIn.getVisibility() == View.VISIBLE);
        return main;
    }

    private SharedPreferences prefs() {
        // The name must match the preferences file the app itself reads and writes.
        return app.getSharedPreferences("SharedUserData", Context.MODE_PRIVATE);
    }

    private static void assertStarted(Activity from, Class<?> started) {
        assertEquals(started.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the main looper until the condition holds: the app's requests answer on other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds, polling every 20 ms between looper runs.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Replies post their view updates to the main looper, so pending tasks must run before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private boolean shows(Activity activity, int text) {
        return shows(activity.getWindow().getDecorView(), app.getString(text));
    }

    private static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** The shown text view that reads text, in the view tree under root. */
    private static View find(View root, String text) {
        // isShown also needs every ancestor visible, so text in hidden views does not count.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        // Views that are not ViewGroups end the loop at once; the first match in depth-first order
        // wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
