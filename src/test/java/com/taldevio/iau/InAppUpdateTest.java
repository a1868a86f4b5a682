/*
 * Exercises InAppUpdate against the in-memory Play store under Robolectric, using an activity
 * whose public _inappupdate_ methods record each event as a string. Each test builds the library
 * in or out of test mode and drives the store through setUpdate, setInstallState and setFailure.
 * It then runs the main looper through events() to collect what reached the module. A started flow
 * is awaited by polling the activity for a new intent-sender request, and the user's answer
 * returns through onActivityResult with request code 8573.
 */
package com.taldevio.iau;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import anywheresoftware.b4a.BA;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {

    /** A B4A module with the three event subs, recording what they get. */
    public static class App extends Activity {
        /**
         * Each event becomes one string such as "info true" or "state 2 10 100", so a whole
         * sequence is checked with one assertEquals.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Holds the InAppUpdateInfo of the latest check, so tests can read its getters once
         * events() has run the posted call.
         */
        InAppUpdateInfo info;
        BA ba;

        /**
         * BA finds subs among public methods named "_" plus the lower-case event, so these must
         * stay public and keep this spelling.
         */
        public void _inappupdate_onappupdateinforeceived(boolean response, InAppUpdateInfo info) {
            this.info = info;
            events.add("info " + response);
        }

        public void _inappupdate_onuseracceptupdate(boolean accepted) {
            events.add("accept " + accepted);
        }

        public void _inappupdate_onstateupdate(int status, long bytesDownloaded, long totalBytesToDownload) {
            events.add("state " + status + " " + bytesDownloaded + " " + totalBytesToDownload);
        }

        /**
         * The library hears the user's answer only through this forwarding, and ba must already be
         * set, as setUp does.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            InAppUpdate.onActivityResult(ba, requestCode, resultCode);
        }
    }

    private App app;
    private FakeAppUpdateManager store;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(App.class).setup().get();
        app.ba = new BA(app);
        // The factory keeps one store per application context, so every create call from this app
        // returns this same store.
        store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(app);
    }

    private InAppUpdate initialize(boolean testMode) {
        return new InAppUpdate().Initialize(app.ba, testMode);
    }

    /** Delivers the events raised so far and returns them, clearing the record. */
    private List<String> events() {
        // BA posts each event to the main looper, and Robolectric runs posted work only when
        // idled; without this the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>(app.events);
        app.events.clear();
        return events;
    }

    /**
     * Polls for work that finishes later, idling the looper each round so posted events can run,
     * and fails with "timed out" after five seconds.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts a flow as an app does after a check, and returns the confirmation screen it launched. */
    private ShadowActivity.IntentSenderRequest startFlow(InAppUpdate iau, boolean flexible) throws InterruptedException {
        // Availability 2, version 7, priority 0, no staleness days, allowed types 0 and 1, so both
        // the flexible and the immediate flow can launch.
        store.setUpdate(2, 7, 0, null, 0, 1);
        iau.GetAppUpdateInfo();
        events();
        ShadowActivity shadow = shadowOf(app);
        // Kept by reference: the wait below ends only when a new request object replaces this one.
        ShadowActivity.IntentSenderRequest last = shadow.getLastIntentSenderRequest();
        if (flexible) {
            iau.StartFlexibleUpdateFlow();
        } else {
            iau.StartImmediateUpdateFlow();
        }
        await(() -> shadow.getLastIntentSenderRequest() != last);
        return shadow.getLastIntentSenderRequest();
    }

    private static int updateType(ShadowActivity.IntentSenderRequest request) {
        // The confirmation intent travels inside the sender's pending intent, and its update-type
        // extra tells which flow was asked for; -1 means it was missing.
        Intent confirm = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        return confirm.getIntExtra(FakeAppUpdateManager.EXTRA_UPDATE_TYPE, -1);
    }

    @Test
    public void initializeJoinsTheModeAndTheStore() {
        InAppUpdate iau = new InAppUpdate();
        assertSame(iau, iau.Initialize(app.ba, true));
        assertTrue(iau.isTestMode());
        assertFalse(initialize(false).isTestMode());
    }

    @Test
    public void checkRaisesThePlayAnswerWithAndWithoutAnUpdate() {
        InAppUpdate iau = initialize(false);
        iau.GetAppUpdateInfo();
        // An untouched store answers availability 1, which still raises "info true" because the
        // check itself succeeded.
        assertEquals(List.of("info true"), events());
        assertEquals(InAppUpdateInfo.UPDATE_AVAILABILITY_NOT_AVAILABLE, app.info.updateAvailability());

        store.setUpdate(2, 7, 0, null, 0);
        iau.GetAppUpdateInfo();
        assertEquals(List.of("info true"), events());
        assertEquals(InAppUpdateInfo.UPDATE_AVAILABILITY_AVAILABLE, app.info.updateAvailability());
        assertEquals(7, app.info.availableVersionCode());

        // From here every request fails until the failure is set back to null, and a failed check
        // raises "info false".
        store.setFailure(new IllegalStateException("Play Store not found"));
        iau.GetAppUpdateInfo();
        assertEquals(List.of("info false"), events());
    }

    @Test
    public void infoGettersReadPlaysAnswer() {
        // Only type 0 is listed, so flexible is allowed and immediate is not, and availability 3
        // still allows it.
        store.setUpdate(3, 42, 4, 9, 0);
        // The store's install state is carried into the next check, so its status and byte counts
        // come back through the info getters.
        store.setInstallState(2, 100, 300, 0);
        initialize(false).GetAppUpdateInfo();
        events();
        InAppUpdateInfo info = app.info;
        assertEquals(42, info.availableVersionCode());
        assertEquals(3, info.updateAvailability());
        assertEquals(4, info.updatePriority());
        assertEquals(Integer.valueOf(9), info.clientVersionStalenessDays());
        assertEquals(InAppUpdate.INSTALL_STATUS_DOWNLOADING, info.installStatus());
        assertEquals(100, info.bytesDownloaded());
        assertEquals(300, info.totalBytesToDownload());
        assertTrue(info.isFlexibleUpdateAllowed());
        assertFalse(info.isImmediateUpdateAllowed());
    }

    @Test
    public void updateTypesAreAllowedOnlyWhenAvailableOrInProgress() {
        InAppUpdate iau = initialize(false);
        for (int availability = 0; availability <= 3; availability++) {
            store.setUpdate(availability, 7, 0, null, 0, 1);
            iau.GetAppUpdateInfo();
            events();
            // Both types are always listed, yet only availabilities 2 and 3 may allow them, so 0
            // and 1 must report both flows as forbidden.
            boolean allowed = availability >= 2;
            assertEquals("availability " + availability, allowed, app.info.isFlexibleUpdateAllowed());
            assertEquals("availability " + availability, allowed, app.info.isImmediateUpdateAllowed());
        }
    }

    @Test
    public void flexibleFlowLaunchesAndFollowsTheDownload() throws InterruptedException {
        InAppUpdate iau = initialize(false);
        ShadowActivity.IntentSenderRequest request = startFlow(iau, true);
        // 8573 is the request code a flow launches with and the only one onActivityResult answers.
        assertEquals(8573, request.requestCode);
        assertEquals(0, updateType(request));

        // The flexible flow is listening to the store by now, so a downloading state reaches the
        // module with its byte counts.
        store.setInstallState(2, 10, 100, 0);
        assertEquals(List.of("state 2 10 100"), events());
    }

    @Test
    public void immediateFlowLaunchesWithoutAListener() throws InterruptedException {
        InAppUpdate iau = initialize(false);
        ShadowActivity.IntentSenderRequest request = startFlow(iau, false);
        assertEquals(8573, request.requestCode);
        assertEquals(1, updateType(request));

        store.setInstallState(2, 10, 100, 0);
        // The immediate flow leaves no listener, so the same state raises nothing.
        assertEquals(List.of(), events());
    }

    @Test
    public void aFlowThatCannotLaunchIsARejection() throws InterruptedException {
        InAppUpdate iau = initialize(false);
        store.setUpdate(2, 7, 0, null, 1);
        iau.GetAppUpdateInfo();
        events();
        // Makes the activity throw when it starts the intent sender; the library must report this
        // as "accept false", which arrives later and so is awaited.
        shadowOf(app).setThrowIntentSenderException(true);
        iau.StartImmediateUpdateFlow();
        await(() -> app.events.contains("accept false"));
    }

    @Test
    public void activityResultReportsTheUsersAnswer() {
        initialize(false);
        // Delivered through the activity's override as Android would: RESULT_OK gives "accept
        // true", RESULT_CANCELED "accept false", and another request code nothing.
        app.onActivityResult(8573, Activity.RESULT_OK, null);
        assertEquals(List.of("accept true"), events());
        app.onActivityResult(8573, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("accept false"), events());
        app.onActivityResult(1234, Activity.RESULT_OK, null);
        assertEquals(List.of(), events());
    }

    @Test
    public void listenerIsKeptWhileTheUpdateRunsAndBytesOnlyWhileDownloading() throws InterruptedException {
        InAppUpdate iau = initialize(false);
        startFlow(iau, true);
        store.setInstallState(1, 5, 100, 0);
        store.setInstallState(2, 50, 100, 0);
        store.setInstallState(3, 100, 100, 0);
        store.setInstallState(2, 60, 100, 0);
        // Bytes pass on only for status 2, statuses 1 and 3 report 0 of 0, and the last status 2
        // shows the listener outlived status 3.
        assertEquals(List.of("state 1 0 0", "state 2 50 100", "state 3 0 0", "state 2 60 100"), events());
    }

    @Test
    public void listenerIsDroppedOnDownloadedAndTheEndStates() throws InterruptedException {
        InAppUpdate iau = initialize(false);
        // After each of these statuses a following downloading state raises nothing, so each must
        // end the listening; every round starts a new flow to listen again.
        for (int status : new int[]{11, 4, 5, 6, 0, 10}) {
            startFlow(iau, true);
            store.setInstallState(status, 100, 100, 0);
            store.setInstallState(2, 10, 100, 0);
            assertEquals(List.of("state " + status + " 0 0"), events());
        }
    }

    @Test
    public void installCompletesTheFlexibleUpdate() {
        InAppUpdate iau = initialize(false);
        iau.installFlexibleUpdate();
        // Completing the install raises statuses 3 and 4 even without a started flow, and the
        // later downloading state shows nothing listens afterwards.
        assertEquals(List.of("state 3 0 0", "state 4 0 0"), events());
        store.setInstallState(2, 10, 100, 0);
        assertEquals(List.of(), events());
    }

    @Test
    public void testModeRehearsesEveryEvent() {
        InAppUpdate iau = initialize(true);
        iau.GetAppUpdateInfo();
        iau.fake_UserAcceptsUpdate();
        iau.fake_UserRejectsUpdate();
        iau.fake_UserCancelsDownload();
        iau.fake_UpdateDownloading();
        iau.fake_UpdateDownloaded();
        iau.fake_UpdateFailed();
        iau.fake_CustomState(7);
        iau.installFlexibleUpdate();
        // The script in order: "accept true" then status 1, "accept false", 6 for cancelling,
        // downloading at 0, 15000, 25000, 35000 and 45000 of 50000, then 11, 5, the custom 7, and
        // 3, 4 for the install.
        assertEquals(Arrays.asList("info true", "accept true", "state 1 0 0", "accept false", "state 6 0 0",
                "state 2 0 50000", "state 2 15000 50000", "state 2 25000 50000", "state 2 35000 50000",
                "state 2 45000 50000", "state 11 0 0", "state 5 0 0", "state 7 0 0", "state 3 0 0",
                "state 4 0 0"), events());
    }

    @Test
    public void fakesRaiseNothingOutsideTestMode() {
        InAppUpdate iau = initialize(false);
        iau.fake_UserAcceptsUpdate();
        iau.fake_UserRejectsUpdate();
        iau.fake_UserCancelsDownload();
        iau.fake_UpdateDownloading();
        iau.fake_UpdateDownloaded();
        iau.fake_UpdateFailed();
        iau.fake_CustomState(7);
        // Outside test mode the fake_ calls raise none of the events they rehearse.
        assertEquals(List.of(), events());
    }

    /** A module with only the state sub: the library raises no other event. */
    public static class StateOnlyApp extends Activity {
        public void _inappupdate_onstateupdate(int status, long bytesDownloaded, long totalBytesToDownload) {
        }
    }

    @Test
    public void eventsAreRaisedOnlyWhereTheirSubExists() {
        List<String> raised = new ArrayList<>();
        // This BA records every raise without looking for a sub, so the single expected name shows
        // the library itself skips events whose sub is missing.
        BA ba = new BA(Robolectric.buildActivity(StateOnlyApp.class).setup().get()) {
            @Override
            public void raiseEventFromDifferentThread(Object sender, Object container, int taskId, String event,
                                                      boolean throwErrorIfMissingSub, Object[] params) {
                raised.add(event);
            }
        };
        InAppUpdate iau = new InAppUpdate().Initialize(ba, true);
        iau.GetAppUpdateInfo();
        iau.fake_UserAcceptsUpdate();
        // Of the info, accept and state events these calls raise, only the state from
        // fake_UserAcceptsUpdate has a sub here.
        InAppUpdate.onActivityResult(ba, 8573, Activity.RESULT_OK);
        assertEquals(List.of("inappupdate_onstateupdate"), raised);
    }
}
