/*
 * Stand-in for Play Core's testing.FakeAppUpdateManager and the Play Store behind it (see README):
 * an in-memory store of one app's update and install. It answers "no update" until a test's own
 * setUpdate makes one available, and setInstallState moves the install on as Play does.
 */
package com.google.android.play.core.appupdate.testing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FakeAppUpdateManager implements AppUpdateManager {

    /** The store's confirmation screen, started for result with the update type in EXTRA_UPDATE_TYPE. */
    public static final String ACTION_CONFIRM_UPDATE = "com.google.android.play.core.appupdate.CONFIRM_UPDATE";
    public static final String EXTRA_UPDATE_TYPE = "updateType";

    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int availableVersionCode;
    private int updateAvailability = 1;
    private int updatePriority;
    private Integer clientVersionStalenessDays;
    private int[] allowedUpdateTypes = {};
    private InstallState installState = new InstallState(0, 0, 0, 0);
    private Exception failure;

    public FakeAppUpdateManager(Context context) {
    }

    /** Test call: Play now has versionCode with this availability, allowing the given update types. */
    public synchronized void setUpdate(int availability, int versionCode, int priority, Integer stalenessDays,
                                       int... allowedTypes) {
        updateAvailability = availability;
        availableVersionCode = versionCode;
        updatePriority = priority;
        clientVersionStalenessDays = stalenessDays;
        allowedUpdateTypes = allowedTypes;
    }

    /** Test call: the install moves on to this state, and the listeners are told. */
    public void setInstallState(int status, long bytesDownloaded, long totalBytesToDownload, int errorCode) {
        InstallState state = new InstallState(status, bytesDownloaded, totalBytesToDownload, errorCode);
        List<InstallStateUpdatedListener> told;
        synchronized (this) {
            installState = state;
            told = new ArrayList<>(listeners);
        }
        for (InstallStateUpdatedListener listener : told) {
            listener.onStateUpdate(state);
        }
    }

    /** Test call: the store can't answer (e.g. no Play Store) and fails each request with this; null ends it. */
    public synchronized void setFailure(Exception failure) {
        this.failure = failure;
    }

    @Override
    public synchronized Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(availableVersionCode, updateAvailability, updatePriority,
                clientVersionStalenessDays, allowedUpdateTypes, installState), failure);
    }

    @Override
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int updateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        Intent confirm = new Intent(ACTION_CONFIRM_UPDATE).putExtra(EXTRA_UPDATE_TYPE, updateType);
        PendingIntent screen = PendingIntent.getActivity(activity, requestCode, confirm, PendingIntent.FLAG_IMMUTABLE);
        activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, null, 0, 0, 0);
        return true;
    }

    /** Installs the downloaded update: INSTALLING, then INSTALLED. */
    @Override
    public void completeUpdate() {
        setInstallState(3, 0, 0, 0);
        setInstallState(4, 0, 0, 0);
    }

    @Override
    public synchronized void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }
}
