/*
 * Exercises ApkPatch against real zstd patches on Robolectric's app folders. Base zips are written
 * into files/Zip, named from the ABI or "assets_bin_Data" plus a version. The external zstd
 * command builds the patches, so it must be on the PATH. setUp fixes the installed versionName and
 * stores the context in ApkPatch's static field, which must be set before any ApkPatch call. Each
 * test then checks the return code and the files that patchAndUse, test, copyAssetsFile2Phone or
 * unZipFile leave behind.
 */
package com.github.zenrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.unity3d.player.ToolHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApkPatchTest {

    private Context context;
    private File zipDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // ToolHelper.getVersionName reads this value, so the installed version is "2.0.05" in
        // every test.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0.05";
        ApkPatch.context = context;
        // files/Zip is the folder where base zips and their replacements are kept.
        zipDir = new File(context.getFilesDir(), "Zip");
        zipDir.mkdirs();
    }

    /** Writes a zip whose entries are given as name, text, name, text... */
    static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name/text pairs; an odd count throws ArrayIndexOutOfBoundsException
            // on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Writes the patch from oldFile to newFile with the zstd command. */
    static File zstdPatch(File oldFile, File newFile, File patch) throws Exception {
        // --patch-from makes a patch that only rebuilds newFile from oldFile; -f overwrites an
        // existing output, and inheritIO puts zstd's messages into the test log.
        Process process = new ProcessBuilder("zstd", "-q", "-f", "--patch-from=" + oldFile, newFile.getPath(), "-o", patch.getPath())
                .inheritIO().start();
        // A non-zero exit fails the test here, before ApkPatch is ever called.
        assertEquals(0, process.waitFor());
        return patch;
    }

    private File temp(String name) {
        // Inputs are kept in the cache dir so they never sit among the base zips in files/Zip.
        return new File(context.getCacheDir(), name);
    }

    private File patchBetween(String name, File base, String... newEntries) throws Exception {
        File newZip = zip(temp(name + ".zip"), newEntries);
        return zstdPatch(base, newZip, temp(name + ".pat"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void patchAndUseUnzipsPatchedDataAndSwitchesToIt() throws Exception {
        String abi = ToolHelper.getAbi();
        // For example "arm64-v8a_2.0.06.zip" next to "assets_bin_Data_2.0.06.zip" make up the base
        // pair for version 2.0.06.
        File base = zip(new File(zipDir, abi + "_2.0.06.zip"), "libil2cpp.so", "code v6");
        File assetsBase = zip(new File(zipDir, "assets_bin_Data_2.0.06.zip"), "data.unity3d", "data v6");
        File patch = patchBetween("lib", base, "libil2cpp.so", "code v7");
        // The assets patch also adds a new entry, extra.bin, so added files must come out as well.
        File assetsPatch = patchBetween("assets", assetsBase, "data.unity3d", "data v7", "extra.bin", "new");
        File il2cpp = context.getExternalFilesDir("il2cpp");
        // A cache inside the external il2cpp folder lets the test check that a successful patch
        // removes that whole folder.
        assertTrue(new File(il2cpp, "cache").mkdirs());

        // Arguments are the lib patch, the assets patch, the new version and the base version; 0
        // means success.
        assertEquals(0, ApkPatch.patchAndUse(patch.getPath(), assetsPatch.getPath(), "2.0.07", "2.0.06"));

        File dataDir = new File(context.getFilesDir(), "2.0.07");
        // Lib entries land at the root of files/2.0.07, and assets entries land under its
        // assets_bin_Data folder.
        assertEquals("code v7", read(new File(dataDir, "libil2cpp.so")));
        assertEquals("data v7", read(new File(dataDir, "assets_bin_Data/data.unity3d")));
        assertEquals("new", read(new File(dataDir, "assets_bin_Data/extra.bin")));
        // The rebuilt lib zip is kept in files/Zip under the new version's name.
        assertTrue(new File(zipDir, abi + "_2.0.07.zip").isFile());
        assertFalse(il2cpp.exists());
    }

    @Test
    public void patchAndUseFailsForPatchThatDoesNotFitItsBase() throws Exception {
        String abi = ToolHelper.getAbi();
        zip(new File(zipDir, abi + "_2.0.06.zip"), "libil2cpp.so", "code v6");
        File otherBase = zip(temp("other.zip"), "libil2cpp.so", "something else entirely");
        // The patch is made from a different zip than the stored 2.0.06 base, so applying it to
        // that base must fail.
        File patch = patchBetween("lib", otherBase, "libil2cpp.so", "code v7");

        assertEquals(-1, ApkPatch.patchAndUse(patch.getPath(), patch.getPath(), "2.0.07", "2.0.06"));
        // On failure, patchAndUse returns -1 and leaves no folder for the new version.
        assertFalse(new File(context.getFilesDir(), "2.0.07").exists());
    }

    @Test
    public void patchAndUseFailsWhenPatchedZipDoesNotUnzip() throws Exception {
        File base = zip(new File(zipDir, ToolHelper.getAbi() + "_2.0.06.zip"), "libil2cpp.so", "code v6");
        File notZip = temp("not.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // The patch rebuilds the file correctly, but the result is not a zip, so unzipping it must
        // fail with -1.
        File patch = zstdPatch(base, notZip, temp("lib.pat"));

        assertEquals(-1, ApkPatch.patchAndUse(patch.getPath(), patch.getPath(), "2.0.07", "2.0.06"));
    }

    @Test
    public void testPatchesBundledAssetsZipToFixedVersion() throws Exception {
        File base = zip(new File(zipDir, "assets_bin_Data_2.0.05.zip"), "data.unity3d", "data v5");
        File newZip = zip(temp("new.zip"), "data.unity3d", "data v6");
        // test() uses the fixed names assets_bin_Data_2.0.05.zip and
        // assets_bin_Data_2.0.05_2.0.06.pat in files/Zip.
        zstdPatch(base, newZip, new File(zipDir, "assets_bin_Data_2.0.05_2.0.06.pat"));

        ApkPatch.test();

        // The rebuilt zip must be byte-for-byte equal to the one zstd was given.
        assertArrayEquals(Files.readAllBytes(newZip.toPath()),
                Files.readAllBytes(new File(zipDir, "assets_bin_Data_2.0.06.zip").toPath()));
    }

    @Test
    public void copyAssetsFile2PhoneCopiesOnce() throws Exception {
        File copy = new File(zipDir, "bundled.txt");
        // bundled.txt comes from the app's assets and is copied into files/Zip.
        ApkPatch.copyAssetsFile2Phone(context, "bundled.txt");
        assertEquals("bundled asset\n", read(copy));

        Files.write(copy.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // The second call sees that the file already exists and leaves the edited text alone.
        ApkPatch.copyAssetsFile2Phone(context, "bundled.txt");
        assertEquals("kept", read(copy));
    }

    @Test
    public void unZipFileMakesFoldersOfNestedEntriesAndRefusesEntryOutsideTarget() throws Exception {
        File nested = zip(temp("nested.zip"), "Data/Managed/a.txt", "a");
        File target = new File(context.getFilesDir(), "target");
        // Folders for nested entry paths such as Data/Managed are created as needed.
        ApkPatch.unZipFile(nested.getPath(), target.getPath(), false);
        assertEquals("a", read(new File(target, "Data/Managed/a.txt")));

        File evil = zip(temp("evil.zip"), "../escaped.txt", "x");

        // An entry named with ../ would resolve outside the target folder, so unZipFile throws
        // IOException and writes nothing beside it.
        assertThrows(IOException.class, () -> ApkPatch.unZipFile(evil.getPath(), target.getPath(), false));
        assertFalse(new File(context.getFilesDir(), "escaped.txt").exists());
    }
}
