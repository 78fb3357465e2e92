package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.belsalio.skdialog.DialogUtils;
import com.belsalio.skdialog.view.PrivacyDialogView;
import com.github.zenrono.ApkPatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start: does what the Unity game's C# side does with this library, on Robolectric as the
 * Android host. Run it with the README's start command; example.dir, example.client and
 * example.server say which patch to apply.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's installed version, older than the server's, so the base zips come from files/Zip.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0";
        ApkPatch.context = activity;

        DialogUtils.showPrivacyDialog(activity, new PrivacyDialogView.IPrivacyAction() {
            @Override
            public void onJump(int jumpId) {
                System.out.println("onJump(" + jumpId + ")");
            }

            @Override
            public void onClose() {
                System.out.println("onClose()");
            }

            @Override
            public void onOptionChosen(boolean isAgree) {
                System.out.println("onOptionChosen(" + isAgree + ")");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("privacy dialog showing: " + (dialog != null && dialog.isShowing()));

        String dir = System.getProperty("example.dir");
        if (dir == null) {
            return;
        }
        String client = System.getProperty("example.client");
        String server = System.getProperty("example.server");
        String abi = ToolHelper.getAbi();
        // An earlier install leaves the server version's base zips in files/Zip.
        File zipDir = new File(activity.getFilesDir(), "Zip");
        zipDir.mkdirs();
        for (String name : new String[]{abi + "_" + server + ".zip", "assets_bin_Data_" + server + ".zip"}) {
            Files.copy(new File(dir, name).toPath(), new File(zipDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int code = ApkPatch.patchAndUse(
                new File(dir, abi + "_" + server + "_" + client + ".pat").getPath(),
                new File(dir, "assets_bin_Data_" + server + "_" + client + ".pat").getPath(),
                client, server);
        System.out.println("patchAndUse returned " + code);
        File dataDir = new File(activity.getFilesDir(), client);
        if (dataDir.isDirectory()) {
            try (Stream<Path> files = Files.walk(dataDir.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("unzipped " + file));
            }
        }
    }
}
