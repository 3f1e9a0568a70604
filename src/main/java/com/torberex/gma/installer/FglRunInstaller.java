/*
 * Installs the FGL runtime in the background. It first deletes and re-extracts the shared fgldir
 * zip into the private FGL folder, then extracts the zip of libraries for the device's ABI into
 * that same folder, then turns the placeholder files under dbdrivers into symbolic links. The
 * order matters because the first step empties the folder, so the library zip and the links must
 * come after it. Callbacks receive progress and the final status through the parent class.
 */
package com.torberex.gma.installer;

import android.content.Context;
import android.os.Build;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FglRunInstaller extends AbstractInstaller {

    private static final String FGL_ZIP_MD5_FLAG = "FGL_ZIP_MD5";

    private static final String FGL_ASSET_NAME = "fglgws" + File.separatorChar + "fgldir.zip";
    /**
     * The path depends on Build.CPU_ABI, so only the primary ABI's libraries are installed; on an
     * arm64-v8a device it resolves to fglgws/libs/arm64-v8a/fgldir-libs.zip.
     */
    private static final String FGL_LIBS_ASSET_NAME = "fglgws" + File.separatorChar + "libs" + File.separatorChar + Build.CPU_ABI + File.separatorChar + "fgldir-libs.zip";

    public FglRunInstaller(Context context) {

        super(context, FGL_ASSET_NAME, Path.getPrivateFglDirPath(context), FGL_ZIP_MD5_FLAG);
        Log.v("public FglRunInstaller(context='", context, "')");
    }

    @Override
    protected Boolean doInBackground(Callback... callbacks)
    {
        Log.v("protected Integer doInBackground(callbacks='", callbacks, "')");
        setCallbacks(callbacks);
        // Passing true deletes the folder before extracting, and only this zip's MD5 gets stored.
        boolean state = installResources(true);
        // The non-short-circuit &= always runs this extraction and returns false if either
        // extraction failed.
        state &= extractZipArchive(FGL_LIBS_ASSET_NAME, getInstallFolderFile());

        // Runs whatever the extraction status was; its errors are only logged.
        linkDbDrivers(getInstallFolderFile());

        return state;
    }

    /**
     * Replaces each small file in "dbdrivers" by a symbolic link to the path written on its first line.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void linkDbDrivers(File fglDir) {
        Log.v("private void linkDbDrivers(directory='", fglDir, "')");

        File sqlDir = new File(fglDir, "dbdrivers");
        File[] sqlFiles = sqlDir.listFiles();

        if (sqlFiles != null)
        {
            for (File f : sqlFiles)
            {
                // Files under 1024 bytes are read as link placeholders; larger files are left as
                // real drivers.
                if (f.length() < 1024)
                {
                    try
                    {
                        BufferedReader br = new BufferedReader(new FileReader(f));
                        String linkedFilePath = br.readLine();
                        br.close();


                        if (!f.delete())
                        {
                            Log.e("[INSTALLER] Unable to remove the link file");
                        }

                        String[] command = {"ln", "-s", linkedFilePath, f.getAbsolutePath()};

                        // Waiting makes each link finish before the next file; the exit code is
                        // not checked.
                        Process process = Runtime.getRuntime().exec(command);
                        process.waitFor();

                    } catch (FileNotFoundException e)
                    {
                        Log.e("[INSTALLER] Unable to open the link file", e);
                    } catch (IOException e)
                    {
                        Log.e("[INSTALLER] Unable to read the link file", e);
                    } catch (InterruptedException ie)
                    {
                        Log.w("Interrupted wait call", ie);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "FGLGWS";
    }
}
