/*
 * Stand-in for Play Core's appupdate.AppUpdateInfo (see README): what the store knew of the update
 * and its install when it was asked.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.InstallState;

import java.util.Arrays;

public class AppUpdateInfo {

    private final int availableVersionCode;
    private final int updateAvailability;
    private final int updatePriority;
    private final Integer clientVersionStalenessDays;
    private final int[] allowedUpdateTypes;
    private final InstallState installState;

    /**
     * Public here for the fake store; Play Core offers apps no public constructor.
     */
    public AppUpdateInfo(int availableVersionCode, int updateAvailability, int updatePriority,
                         Integer clientVersionStalenessDays, int[] allowedUpdateTypes,
                         InstallState installState) {
        this.availableVersionCode = availableVersionCode;
        this.updateAvailability = updateAvailability;
        this.updatePriority = updatePriority;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
        this.allowedUpdateTypes = allowedUpdateTypes;
        this.installState = installState;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int updatePriority() {
        return updatePriority;
    }

    public Integer clientVersionStalenessDays() {
        return clientVersionStalenessDays;
    }

    /**
     * Reads the given list here; Play Core checks its stored update intents instead.
     */
    public boolean isUpdateTypeAllowed(int updateType) {
        return Arrays.stream(allowedUpdateTypes).anyMatch(type -> type == updateType);
    }

    public int installStatus() {
        return installState.installStatus();
    }

    public long bytesDownloaded() {
        return installState.bytesDownloaded();
    }

    public long totalBytesToDownload() {
        return installState.totalBytesToDownload();
    }
}
