/*
 * Puts the bundled module zip and its uninstall zip into the module folder when the bundled copy
 * is newer than the one already there. installModule copies the installed zip to a temporary
 * folder through RecordService.runServerCommand, and reads versionCode from module.prop inside
 * both that copy and the bundled asset with readModuleVersionCode. It then deletes the copy and,
 * when the asset version is higher, stages both asset zips locally and copies them into the module
 * folder with server commands. Every result is written to HardwareLogFile. Both methods are
 * synchronized, so one instance never extracts module.prop into the shared local folder twice at
 * once.
 */
package com.zenrilin.recorder;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MagiskModuleInstaller {
    private static final String INSTALL_ZIP_NAME = "CallRecordingFix_Magisk_Install.zip";
    private static final String UNINSTALL_ZIP_NAME = "CallRecordingFix_Magisk_Uninstall.zip";

    public static final String MODULE_PACKAGE = "com.zenrilin.callrecordingfix";

    private String dataDirPath = null;
    /**
     * magiskDirPath is where the zips are installed and read back from, localDirPath stages
     * extracted files and asset copies, and sdcardDirPath receives the readable temporary copy.
     */
    private String magiskDirPath = null;
    private String localDirPath = null;
    private String sdcardDirPath = null;

    public MagiskModuleInstaller()  {
        dataDirPath = AppUtils.getCallRecordingFixFolder(false);
        magiskDirPath = AppUtils.getCallRecordingFixFolder(true);

        localDirPath = AppUtils.getTempFolder(false);
        sdcardDirPath = AppUtils.getTempFolder(true);

        // The local folder must exist before module.prop is extracted into it or assets are copied
        // into it.
        File localDir = new File(localDirPath);
        if (!localDir.exists())
            localDir.mkdirs();
    }

    /**
     * Extracts only module.prop into the local folder, takes the number after the first
     * versionCode= line, and deletes the extracted file; any failure returns 0.
     */
    private synchronized int readModuleVersionCode(InputStream is) {
        int versionCode = 0;

        // Extract the module.prop from the zip stream
        ArrayList<String> zipFileList = new ArrayList<>();
        zipFileList.add("module.prop");
        File localDir = new File(localDirPath);
        int result = ZipHelper.unzipStream(is, localDir, zipFileList, true);
        // Only a result of 1 from ZipHelper.unzipStream is treated as a successful extraction.
        if (result == 1) {
            File modulePropFile = new File(localDir, "module.prop");
            if (modulePropFile.exists()) {
                FileInputStream fis = null;
                BufferedReader br = null;
                try {
                    // Read the version code from the file
                    fis = new FileInputStream(modulePropFile);
                    br = new BufferedReader(new InputStreamReader(fis));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Trimming lets an indented versionCode= line still match.
                        line = line.trim();
                        if (line.startsWith("versionCode=")) {
                            String sVersionCode = line.substring("versionCode=".length() /*12*/);
                            // A non-numeric value throws and is caught, leaving 0; e.g.
                            // "versionCode=42" gives 42, but "versionCode= 42" gives 0 because of
                            // the space after the equals sign.
                            versionCode = Integer.valueOf(sVersionCode);
                            break;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Closing the BufferedReader also closes the wrapped stream, so fis is closed
                    // directly only when the reader was never built.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                    } else if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // Deleting the extracted file means the next zip's read cannot pick up this one's
                // module.prop.
                modulePropFile.delete();
            }
        }

        return versionCode;
    }

    public synchronized void installModule(Context context) {
        String dstPath = null;
        int assetsVersionCode = 0;
        int sdcardVersionCode = 0;
        // -100 marks in the log a write step that was never attempted.
        int writeResult0 = -100;
        int writeResult1 = -100;
        int writeResult2 = -100;

        // The app uid is used to chown the temporary copy so this process can open it with
        // FileInputStream.
        int appUid = AppUtils.getAppUid();

        dstPath = sdcardDirPath + File.separator + INSTALL_ZIP_NAME;
        int readResult = RecordService.runServerCommand("cp \""+magiskDirPath+ File.separator+ INSTALL_ZIP_NAME+ "\" \""+dstPath+"\" 0 0");
        // A runServerCommand result of 0 counts as a successful copy; ownership and mode are
        // changed only then.
        if (readResult == 0) {
            RecordService.runServerCommand("chown \"" + dstPath + "\" " + appUid + " " + appUid + " 0");
            RecordService.runServerCommand("chmod \"" + dstPath + "\" 0666 NULL 0");
        }

        // Check for the version code in the Assets
        InputStream is = null;
        try {
            is = context.getAssets().open("callrecordingfix" + File.separator + INSTALL_ZIP_NAME);
        } catch (Exception e) {
        }
        // The installed copy is read only when the asset version is positive; otherwise both stay
        // 0 and nothing is installed.
        if (is != null) {
            assetsVersionCode = readModuleVersionCode(is);
            if (assetsVersionCode > 0) {
                File sdcardFile = new File(dstPath);
                is = null;
                try {
                    is = new FileInputStream(sdcardFile);
                } catch(Exception e) {}
                if (is != null)
                    sdcardVersionCode = readModuleVersionCode(is);
            }
        }

        // Remove the temp file
        RecordService.runServerCommand("rm \""+dstPath+"\" 0");

        // Strictly greater: asset 5 against installed 5 skips the install, and asset 6 installs
        // it. A missing or unreadable installed copy reads as 0, so any positive asset version
        // installs.
        if (assetsVersionCode > sdcardVersionCode) {
            // Copy the assets' zip file to the local folder
            AppUtils.copyAssetToFile("callrecordingfix" + File.separator + INSTALL_ZIP_NAME, localDirPath, INSTALL_ZIP_NAME);
            // Copy the assets' zip file to the local folder
            AppUtils.copyAssetToFile("callrecordingfix"+ File.separator+ UNINSTALL_ZIP_NAME, localDirPath, UNINSTALL_ZIP_NAME);
            // Create the folder in the Phone's path
            writeResult0 = RecordService.runServerCommand("mkdir \""+magiskDirPath+"\" 1 NULL NULL 0777 NULL");
            // The copy results are only logged, not checked, and the staged local files are
            // deleted either way.
            writeResult1 = RecordService.runServerCommand("cp \""+localDirPath+ File.separator+ INSTALL_ZIP_NAME+"\" \""+magiskDirPath+ File.separator+ INSTALL_ZIP_NAME+"\" 0 0");
            writeResult2 = RecordService.runServerCommand("cp \""+localDirPath+ File.separator+ UNINSTALL_ZIP_NAME+"\" \""+magiskDirPath+ File.separator+ UNINSTALL_ZIP_NAME+"\" 0 0");
            // Remove the temp file located in the local folder
            File localFile = new File(localDirPath+ File.separator+ INSTALL_ZIP_NAME);
            if (localFile.exists())
                localFile.delete();
            localFile = new File(localDirPath+ File.separator+ UNINSTALL_ZIP_NAME);
            if (localFile.exists())
                localFile.delete();
        }

        // Write a log
        String log = "assetsVersionCode="+assetsVersionCode+", "+
                "sdcardVersionCode="+sdcardVersionCode+", " +
                "readResult="+readResult+", " +
                "writeResult0="+writeResult0+", "+
                "writeResult1="+writeResult1+", "+
                "writeResult2="+writeResult2;
        // One line records both versions and every command result, including -100 for steps that
        // were skipped.
        HardwareLogFile.writeLine(log,true);
    }
}
