package com.taldevio.iau;

import anywheresoftware.b4a.BA;

import com.google.android.play.core.appupdate.AppUpdateInfo;

/**
 * The InAppUpdateInfo Exposes the AppUpdateInfo class API from the Google’s InApp Update Library
 */

@BA.ShortName("InAppUpdateInfo")
@BA.ActivityObject

public class InAppUpdateInfo {

    // App Update Cste
    // UPDATE_AVAILABILITY_UNKNOWN : Indicates that the Google Play in-app update flow isn't available.
    public static final int UPDATE_AVAILABILITY_UNKNOWN = 0;

    // UPDATE_AVAILABILITY_NOT_AVAILABLE : Indicates that there isn't an update available.
    public static final int UPDATE_AVAILABILITY_NOT_AVAILABLE = 1;

    // UPDATE_AVAILABILITY_AVAILABLE : Indicates that an app update is available on Google Play.
    public static final int UPDATE_AVAILABILITY_AVAILABLE = 2;

    // UPDATE_AVAILABILITY_DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS :
    // Indicates that an update triggered by the developer is in progress.
    public static final int UPDATE_AVAILABILITY_DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;

    /**
     * Must match InAppUpdate's values and Play Core's AppUpdateType, since they go straight to the
     * wrapped isUpdateTypeAllowed.
     */
    private static int APP_UPDATE_TYPE_FLEXIBLE = 0;
    private static int APP_UPDATE_TYPE_IMMEDIATE = 1;

    private AppUpdateInfo objAppUpdateInfo;


    /**
     * Wraps the Google AppUpdateInfo object
     */
    @BA.Hide
    public InAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // Every getter reads from this object on each call; no value is cached here.
        objAppUpdateInfo = appUpdateInfo;
    }

    /**
     * Gets the version code of the available update.
     */
    public int availableVersionCode() {
        return objAppUpdateInfo.availableVersionCode();
    }

    /**
     * Gets the availability of the update.
     */
    public int updateAvailability() {
        return objAppUpdateInfo.updateAvailability();
    }

    /**
     * Gets whether an immediate or flexible in-app update type is allowed.
     * Returns False unless an update is available or a developer triggered update is in progress.
     *
     * @param updateType the type of in-app update to check
     */
    @BA.Hide
    public boolean isUpdateTypeAllowed(int updateType) {
        // Returns false unless an update is available or a developer-triggered update is in
        // progress, so any other availability never reaches the Play check.
        if (!(updateAvailability() == UPDATE_AVAILABILITY_AVAILABLE || updateAvailability() == UPDATE_AVAILABILITY_DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
            return false;
        }
        return objAppUpdateInfo.isUpdateTypeAllowed(updateType);
    }

    /**
     * Gets whether the FLEXIBLE update is allowed
     * Gets whether the type  AppUpdateType.FLEXIBLE is allowed
     */
    public boolean isFlexibleUpdateAllowed() {
        return isUpdateTypeAllowed(APP_UPDATE_TYPE_FLEXIBLE);
    }

    /**
     * Gets whether the type AppUpdateType.IMMEDIATE is allowed
     */
    public boolean isImmediateUpdateAllowed() {
        return isUpdateTypeAllowed(APP_UPDATE_TYPE_IMMEDIATE);
    }

    /**
     * Gets the status of an install in progress. The possible values are:
     * INSTALL_STATUS_UNKNOWN
     * INSTALL_STATUS_REQUIRES_UI_INTENT
     * INSTALL_STATUS_PENDING
     * INSTALL_STATUS_DOWNLOADING
     * INSTALL_STATUS_DOWNLOADED
     * INSTALL_STATUS_INSTALLING
     * INSTALL_STATUS_INSTALLED
     * INSTALL_STATUS_FAILED
     * INSTALL_STATUS_CANCELED
     */
    public int installStatus() {
        // Compare the result against InAppUpdate's INSTALL_STATUS_ constants.
        return objAppUpdateInfo.installStatus();
    }

    /**
     * Gets the number of days since the Google Play Store app on the user's device most recently noticed the update's availability.
     */
    public Integer clientVersionStalenessDays() {
        // Boxed Integer, so a null from Play passes through unchanged.
        return objAppUpdateInfo.clientVersionStalenessDays();
    }

    /**
     * Gets the priority of the update.
     */
    public int updatePriority() {
        return objAppUpdateInfo.updatePriority();
    }

    /**
     * Gets the number of download bytes in an install in progress.
     */
    public long bytesDownloaded() {
        return objAppUpdateInfo.bytesDownloaded();
    }

    /**
     * Gets of the total download bytes in an install in progress.
     */
    public long totalBytesToDownload() {
        return objAppUpdateInfo.totalBytesToDownload();
    }

}
