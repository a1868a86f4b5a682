/*
 * The example: the Java that B4A compiles a main module to, as far as it uses the library. In B4A:
 *
 *   Sub Process_Globals
 *       Dim iau As InAppUpdate
 *   End Sub
 *   Sub Activity_Create(FirstTime As Boolean)
 *       iau.Initialize(TestMode)
 *       iau.GetAppUpdateInfo
 *   End Sub
 *   Sub InAppUpdate_onAppUpdateInfoReceived(response As Boolean, info As InAppUpdateInfo) ...
 *   Sub InAppUpdate_onUserAcceptUpdate(accepted As Boolean) ...
 *   Sub InAppUpdate_onStateUpdate(status As Int, bytesDownloaded As Long, totalBytesToDownload As Long) ...
 *
 * ExampleRun starts it with Robolectric, in test mode and outside it.
 */
package b4a.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import anywheresoftware.b4a.BA;

import com.taldevio.iau.InAppUpdate;
import com.taldevio.iau.InAppUpdateInfo;

public class main extends Activity {

    public static boolean _testmode = true;
    public static BA processBA;
    public static InAppUpdate _iau;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processBA = new BA(this);
        _iau = new InAppUpdate();
        _iau.Initialize(processBA, _testmode);
        _iau.GetAppUpdateInfo();
    }

    // The user's answer to the update flow comes back here and is handed on to the library.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        InAppUpdate.onActivityResult(processBA, requestCode, resultCode);
    }

    public static void _inappupdate_onappupdateinforeceived(boolean response, InAppUpdateInfo info) {
        if (_iau.isTestMode()) {
            // Test mode has no info from Play: rehearse a flexible update.
            System.out.println("onAppUpdateInfoReceived: " + response);
            _iau.fake_UserAcceptsUpdate();
        } else {
            System.out.println("onAppUpdateInfoReceived: " + response + ", availability " + info.updateAvailability()
                    + ", version " + info.availableVersionCode());
            if (info.isFlexibleUpdateAllowed()) {
                _iau.StartFlexibleUpdateFlow();
            }
        }
    }

    public static void _inappupdate_onuseracceptupdate(boolean accepted) {
        System.out.println("onUserAcceptUpdate: " + accepted);
        if (accepted && _iau.isTestMode()) {
            _iau.fake_UpdateDownloading();
            _iau.fake_UpdateDownloaded();
        }
    }

    public static void _inappupdate_onstateupdate(int status, long bytesDownloaded, long totalBytesToDownload) {
        System.out.println("onStateUpdate: " + status + ", " + bytesDownloaded + " of " + totalBytesToDownload + " bytes");
        if (status == InAppUpdate.INSTALL_STATUS_DOWNLOADED) {
            _iau.installFlexibleUpdate();
        }
    }
}
