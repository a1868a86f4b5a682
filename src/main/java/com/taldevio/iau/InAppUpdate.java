package com.taldevio.iau;

import android.app.Activity;
import android.content.IntentSender;

import anywheresoftware.b4a.BA;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

/**
 * The InAppUpdate class exposes the main API from the Google’s InApp Update Library
 */

@BA.ShortName("InAppUpdate")
@BA.Version(1.1f)
@BA.ActivityObject

public class InAppUpdate {

    // Constant
    public static final int INSTALL_STATUS_UNKNOWN = 0;
    /**
     * These install statuses match Play Core's InstallStatus codes, because onStateUpdated
     * compares installState.installStatus() against them directly. DOWNLOADED and
     * REQUIRES_UI_INTENT are 11 and 10, out of sequence with the rest.
     */
    public static final int INSTALL_STATUS_REQUIRES_UI_INTENT = 10;
    public static final int INSTALL_STATUS_PENDING = 1;
    public static final int INSTALL_STATUS_DOWNLOADING = 2;
    public static final int INSTALL_STATUS_DOWNLOADED = 11;
    public static final int INSTALL_STATUS_INSTALLING = 3;
    public static final int INSTALL_STATUS_INSTALLED = 4;
    public static final int INSTALL_STATUS_FAILED = 5;
    public static final int INSTALL_STATUS_CANCELED = 6;
    /**
     * These error codes mirror Play Core's install error codes. NO_ERROR is what the simulations
     * pass.
     */
    private static final int NO_ERROR = 0;
    private static final int ERROR_UNKNOWN = -2;
    private static final int ERROR_API_NOT_AVAILABLE = -3;
    private static final int ERROR_INVALID_REQUEST = -4;
    private static final int ERROR_INSTALL_UNAVAILABLE = -5;
    private static final int ERROR_INSTALL_NOT_ALLOWED = -6;
    private static final int ERROR_DOWNLOAD_NOT_PRESENT = -7;
    private static final int ERROR_INSTALL_IN_PROGRESS = -8;
    private static final int ERROR_PLAY_STORE_NOT_FOUND = -9;
    private static final int ERROR_APP_NOT_OWNED = -10;
    private static final int ERROR_INTERNAL_ERROR = -100;
    /**
     * Must equal Play Core's AppUpdateType values, since startUpdateFlow hands them straight to
     * startUpdateFlowForResult.
     */
    private static int APP_UPDATE_TYPE_FLEXIBLE = 0;
    private static int APP_UPDATE_TYPE_IMMEDIATE = 1;
    /**
     * Same value as Activity.RESULT_OK, the result code that means the user accepted the update
     * dialog.
     */
    private static final int RESULT_OK = -1;
    /**
     * Request code handed to startUpdateFlowForResult. onActivityResult ignores any result whose
     * request code differs.
     */
    private static final int REQUEST_CODE = 8573;
    /**
     * Initialize must run before any other member, because they all read mTestMode, mBA or
     * appUpdateManager. mTestMode stays null until then.
     */
    private Boolean mTestMode;
    private String mEventName;
    private Activity mActivity;
    private BA mBA;
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> mAppUpdateInfoTask;
    private AppUpdateInfo objAppUpdateInfo;
    private InstallStateUpdatedListener mListener;

    @BA.Hide
    public InAppUpdate() {
    }

    /**
     * Returns True if the lib is initilized as TestMode - in this case - only fake events are used.
     */
    public Boolean isTestMode() {
        // Null until Initialize has run.
        return mTestMode;
    }

    /**
     * This sub must be called in the first place
     * Initilizes the lib
     *
     * @param ba       Passes the Current activity BA object.
     * @param testMode Let the developer uses a Test/Debug mode useful to test debug application
     *                 without having the package installed from Google Store. False is the default
     *                 and only one available in production environment.
     */
    public InAppUpdate Initialize(BA ba, boolean testMode) {
        mTestMode = testMode;
        mBA = ba;
        // The event prefix is fixed, so every event sub must be named inappupdate_... The static
        // onActivityResult builds the same names by hand.
        mEventName = "InAppUpdate".toLowerCase();
        mActivity = ba.activity;
        appUpdateManager = AppUpdateManagerFactory.create(ba.context);
        new FakeAppUpdateManager(ba.context);
        return this;
    }

    /**
     * This sub allows to request AppUpdateInfo (Google)
     * Raise InAppUpdate_onAppUpdateInfoReceived sub when infos are ready to be checked
     */
    public void GetAppUpdateInfo() {
        // Test mode skips the Play request and raises the event at once with whatever info was
        // last stored.
        if (mTestMode) {
            onAppUpdateInfoReceived(mBA, true, objAppUpdateInfo);
        } else {
            mAppUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            mAppUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // Kept for startUpdateFlow, which needs the info from a successful request.
                    objAppUpdateInfo = appUpdateInfo;
                    onAppUpdateInfoReceived(mBA, true, objAppUpdateInfo);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failed request, e.g. no Play Store on the device, raises the event with false.
                    onAppUpdateInfoReceived(mBA, false, null);
                }
            });
        }
    }

    /**
     * Raises the InAppUpdate_onAppUpdateInfoReceived event with the wrapped update infos
     */
    private void onAppUpdateInfoReceived(BA ba, Boolean response, AppUpdateInfo appUpdateInfo) {
        // Wrap the update infos
        InAppUpdateInfo objInfo = new InAppUpdateInfo(appUpdateInfo);
        // Raise the proper event
        if (ba.subExists(mEventName + "_onAppUpdateInfoReceived".toLowerCase()) == true) {
            // Raised only when the app defines the sub; otherwise the info is dropped silently.
            ba.raiseEventFromDifferentThread(ba, null, 1, mEventName + "_onAppUpdateInfoReceived".toLowerCase(), false, new Object[]{response, objInfo});
        }
    }

    /**
     * Starts the update flow with the flexible update type.
     */
    public void StartFlexibleUpdateFlow() {
        startUpdateFlow(APP_UPDATE_TYPE_FLEXIBLE);
    }


    /**
     * Starts the update flow with the immediate update type.
     */
    public void StartImmediateUpdateFlow() {
        startUpdateFlow(APP_UPDATE_TYPE_IMMEDIATE);
    }

    /**
     * Raises the InAppUpdate_onUserAcceptUpdate event
     *
     * @param ba       the Activity object casted by the user
     * @param response True if the user has accepted the update - false otherwise or in case of error
     */
    private void onUserAcceptUpdate(BA ba, Boolean response, int resultCode) {
        // Raise the proper event
        if (ba.subExists(mEventName + "_onUserAcceptUpdate".toLowerCase()) == true) {
            ba.raiseEventFromDifferentThread(ba, null, 1, mEventName + "_onUserAcceptUpdate".toLowerCase(), false, new Object[]{response});
        }
    }

    /**
     * Called each time the installation status change
     *
     * @param ba                   the Activity object casted by the user
     * @param installStatus        the state of the installation could be on of theses values : INSTALL_STATUS_FAILED,
     *                             INSTALL_STATUS_PENDING, INSTALL_STATUS_DOWNLOADED, INSTALL_STATUS_DOWNLOADING, INSTALL_STATUS_INSTALLING,
     *                             INSTALL_STATUS_CANCELED, INSTALL_STATUS_INSTALLED
     * @param bytesDownloaded      Indicate the downloaded
     * @param totalBytesToDownload Indicate the total bytes to download
     * @param installErrorCode     Indicate the error code in case of error during the download or installation task
     */
    private void onStateUpdated(BA ba,
                                int installStatus,
                                long bytesDownloaded,
                                long totalBytesToDownload,
                                int installErrorCode) {
        // Unless the update is still pending, downloading or installing, unregister the listener.

        if (installStatus != INSTALL_STATUS_PENDING
                && installStatus != INSTALL_STATUS_DOWNLOADING
                && installStatus != INSTALL_STATUS_INSTALLING) {
            // Terminal states, and also DOWNLOADED, drop the listener. That is why
            // installFlexibleUpdate registers a new one before completing the install.
            unRegisterOnStateUpdateListener();
        }

        // Only the downloading state carries byte counts; every other state reports zero for both.
        if (installStatus == INSTALL_STATUS_DOWNLOADING) {
            if (ba.subExists(mEventName + "_onStateUpdate".toLowerCase()) == true) {
                ba.raiseEventFromDifferentThread(ba, null, 1, mEventName + "_onStateUpdate".toLowerCase(), false, new Object[]{
                        installStatus,
                        bytesDownloaded,
                        totalBytesToDownload
                });
            }
        } else {
            if (ba.subExists(mEventName + "_onStateUpdate".toLowerCase()) == true) {
                ba.raiseEventFromDifferentThread(ba, null, 1, mEventName + "_onStateUpdate".toLowerCase(), false, new Object[]{
                        installStatus,
                        0,
                        0
                });
            }
        }
    }

    /**
     * Starts the Google Play update flow on a separate thread.
     *
     * @param updateType APP_UPDATE_TYPE_IMMEDIATE for an immediate update,
     *                   APP_UPDATE_TYPE_FLEXIBLE for a non immediate update whose download progression is listened to
     */
    private void startUpdateFlow(int updateType) {

        // In test mode no flow starts, and the fake_ methods raise the events instead.
        if (mTestMode) {
            return;
        }
        // the user choice is reported through onActivityResult
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requires objAppUpdateInfo from a prior successful GetAppUpdateInfo. The
                    // user's choice arrives later through onActivityResult, not here.
                    appUpdateManager.startUpdateFlowForResult(objAppUpdateInfo, updateType, mActivity, REQUEST_CODE);
                } catch (IntentSender.SendIntentException ex) {
                    // A failure to launch the dialog is reported as a rejection.
                    onUserAcceptUpdate(mBA, false, RESULT_OK);
                }
            }
        });
        // The listener below is registered without waiting for this thread, so the two run in no
        // fixed order.
        th.start();
        // Registers a listener that is sent a notification for
        // every update state change of a flexible update.
        if (updateType == APP_UPDATE_TYPE_FLEXIBLE) {
            // Immediate updates register no listener and so raise no state events.
            registerOnStateUpdateListener();
        }
    }


    /**
     * When an update has been triggered, upon resuming the main activity
     * the developer should check the result code using the update sub included in this lib
     * <code>
     * protected void onActivityResult(int requestCode, int resultCode, Intent data)
     * <p>
     * {
     * inAppUpdate.onActivityResult(BA, requestCode, resultCode);
     * }
     * </code>
     * Raises InAppUpdate_onUserAcceptUpdate with True if the user accepted the update, False otherwise.
     */
    @BA.Hide
    public static void onActivityResult(BA ba, int requestCode, int resultCode) {

        try {
            // Results with any other request code are ignored, so this can be called from a shared
            // onActivityResult.
            if (requestCode == REQUEST_CODE) {
                // Any code but RESULT_OK, including a cancel, reports false.
                if (resultCode == RESULT_OK) {
                    // This name must equal mEventName plus the suffix, because this static method
                    // has no instance to read the prefix from.
                    if (ba.subExists("InAppUpdate_onUserAcceptUpdate".toLowerCase()) == true) {
                        ba.raiseEventFromDifferentThread(ba, null, 1, "InAppUpdate_onUserAcceptUpdate".toLowerCase(), false, new Object[]{true});
                    }
                } else {
                    if (ba.subExists("InAppUpdate_onUserAcceptUpdate".toLowerCase()) == true) {
                        ba.raiseEventFromDifferentThread(ba, null, 1, "InAppUpdate_onUserAcceptUpdate".toLowerCase(), false, new Object[]{false});
                    }
                }
            }
        } catch (Exception e) {
            // Raise the proper event
            if (ba.subExists("InAppUpdate_onUserAcceptUpdate".toLowerCase()) == true) {
                // Any exception is reported as a rejection instead of being thrown to the caller.
                ba.raiseEventFromDifferentThread(ba, null, 1, "InAppUpdate_onUserAcceptUpdate".toLowerCase(), false, new Object[]{false});
            }
        }
    }

    /**
     * When the app starts update for an update of type AppUpdateType=FLEXIBLE, the app must listen to download progression.
     * This subprogram triggers installation
     */
    public void installFlexibleUpdate() {
        if (mTestMode) {
            // The simulated install raises INSTALLING and then INSTALLED.
            onStateUpdated(mBA, INSTALL_STATUS_INSTALLING, 0, 0, NO_ERROR);
            onStateUpdated(mBA, INSTALL_STATUS_INSTALLED, 0, 0, NO_ERROR);
            return;
        } else {
            // The listener was dropped when DOWNLOADED arrived, so it is registered again to
            // report INSTALLING and later states.
            registerOnStateUpdateListener();
            appUpdateManager.completeUpdate();
        }
    }

    /**
     * This sub registers the InstallStateUpdatedListener which spreads states of the update
     */
    private void registerOnStateUpdateListener() {
        if (mTestMode) {
            return;
        }
        // Each call makes a new listener and replaces mListener, so the earlier one is removed first.
        if (mListener != null) {
            unRegisterOnStateUpdateListener();
        }
        mListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                onStateUpdated(mBA, installState.installStatus(), installState.bytesDownloaded(), installState.totalBytesToDownload(), installState.installErrorCode());
            }

        };
        appUpdateManager.registerListener(mListener);
    }

    /**
     * This sub unregisters the InstallStateUpdatedListener which spreads sates of the update
     */
    private void unRegisterOnStateUpdateListener() {
        // Test mode never registers a listener, so there is nothing to remove.
        if (mTestMode) {
            return;
        }
        appUpdateManager.unregisterListener(mListener);
    }

    // :---------------------------------------
    // : SIMULATION
    // :---------------------------------------


    /**
     * Simulates an user who has accepted an update
     */
    public void fake_UserAcceptsUpdate() {

        if (mTestMode == false) {
            return;
        }

        // Raises acceptance first, then the PENDING state.
        onUserAcceptUpdate(mBA, true, NO_ERROR);
        onStateUpdated(mBA, INSTALL_STATUS_PENDING, 0, 0, NO_ERROR);
    }

    /**
     * Simulates an user who has rejected an update
     */
    public void fake_UserRejectsUpdate() {

        if (mTestMode == false) {
            return;
        }

        // A rejection raises no state change.
        onUserAcceptUpdate(mBA, false, NO_ERROR);
    }

    /**
     * Simulates an user who has rejected the downloading of a previously accepted update
     */
    public void fake_UserCancelsDownload() {

        if (mTestMode == false) {
            return;
        }

        onStateUpdated(mBA, INSTALL_STATUS_CANCELED, 0, 0, NO_ERROR);
    }

    /**
     * Simulates an update while downloading
     */
    public void fake_UpdateDownloading() {

        if (mTestMode == false) {
            return;
        }

        // Progress runs 0, 15000, 25000, 35000 and 45000 of 50000 bytes, which is 0, 30, 50, 70
        // and 90 percent. It never reaches 100, so follow it with fake_UpdateDownloaded.
        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADING, 0, 50000, NO_ERROR);
        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADING, 15000, 50000, NO_ERROR);
        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADING, 25000, 50000, NO_ERROR);
        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADING, 35000, 50000, NO_ERROR);
        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADING, 45000, 50000, NO_ERROR);
    }

    /**
     * Simulates an update that has been downloaded
     */
    public void fake_UpdateDownloaded() {

        if (mTestMode == false) {
            return;
        }

        onStateUpdated(mBA, INSTALL_STATUS_DOWNLOADED, 0, 0, NO_ERROR);
    }

    /**
     * Simulates an app that has failed to update
     */
    public void fake_UpdateFailed() {

        if (mTestMode == false) {
            return;
        }

        onStateUpdated(mBA, INSTALL_STATUS_FAILED, 0, 0, NO_ERROR);
    }

    /**
     * Simulates an app custom state
     *
     * @param state the install status to simulate
     */
    public void fake_CustomState(int state) {

        if (mTestMode == false) {
            return;
        }

        // Any int is passed on. A value other than pending, downloading or installing takes the
        // terminal path with zero byte counts.
        onStateUpdated(mBA, state, 0, 0, NO_ERROR);
    }
}
