package com.torberex.gma.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * An {@link AsyncTask} class that provides an interface to extract resources from an asset.
 */
public abstract class AbstractInstaller extends AsyncTask<AbstractInstaller.Callback, Integer, Boolean> {

    /**
     * Subclasses must call setCallbacks from doInBackground before progress or finish is reported.
     * onProgressUpdate and onPostExecute iterate mCallbacks without a null check.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface Callback {
        void onProgress(AbstractInstaller installer, int progressValue);
        void onFinish(AbstractInstaller installer, boolean status);
    }

    private static final String GMA_INSTALLER = "GMA_INSTALLER";

    /**
     * A weak reference, so getContext returns null once the context has been collected.
     */
    private WeakReference mWeakReferenceContext;
    private Callback[] mCallbacks;
    private final File mInstallFolderFile;
    private String mAsset;
    private final String mMd5Flag;

    AbstractInstaller(Context context, String assets, String installationPath, String md5Flag)
    {
        Log.v("public AbstractInstaller(context='", context, "')");

        mWeakReferenceContext = new WeakReference<>(context);
        mInstallFolderFile = new File(installationPath);
        mMd5Flag = md5Flag;

        if(!mInstallFolderFile.exists())
            FileHelper.createFolder(mInstallFolderFile);

        try {

            // A name ending in ".zip" is used as the asset path as-is. Any other name is treated
            // as a folder, and the first ".zip" inside it is chosen.
            if ( assets.endsWith(".zip") ) {
                mAsset = assets;
            }
            else {
                mAsset = getFirstAssetPathByName(assets) ;
            }
        } catch (IOException e) {

            // The lookup failure is only logged. mAsset stays null, so doesExistInAssets returns
            // false and installResources extracts nothing.
            Log.w("[INSTALLER] Asset ", assets, " not found");

        }
    }

    protected void setCallbacks(Callback... callbacks)
    {
        Log.v("protected void setCallbacks(callbacks='", callbacks, "')");

        mCallbacks = callbacks;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.v("protected void onPreExecute()");
    }

    public boolean doesExistInAssets() {
        Log.v("public boolean doesExistInAssets()");
        return mAsset != null;
    }

    File getInstallFolderFile()
    {
        return mInstallFolderFile;
    }

    /**
     * Allow to check if the MD5 in the shared preference is same as the one of the asset.
     *
     * @return true if a stored MD5 exists and equals the asset's MD5
     */
    public boolean hasSameMD5(){

        boolean result = false;

        if ( doesExistInAssets() ) {

            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = getContext().getSharedPreferences(GMA_INSTALLER, Context.MODE_PRIVATE);
            String zipMD5 = this.getMD5(getContext(), mAsset);

            String installedZipMD5 = settings.getString(mMd5Flag, "");

            // An empty stored value never matches, so a missing key or a failed hash always counts
            // as different.
            if (!installedZipMD5.isEmpty() && installedZipMD5.equals(zipMD5)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * This method removes the folder from the device
     *
     */
    private void uninstall()
    {
        Log.v("public void uninstall()");
        FileHelper.delete(mInstallFolderFile);
    }

    public boolean isInstalled()
    {
        // An existing but empty folder counts as not installed. listFiles returns null when the
        // path is not a readable directory.
        return mInstallFolderFile.exists() && mInstallFolderFile.listFiles() != null &&  mInstallFolderFile.listFiles().length > 0;
    }

    /**
     * Store the MD5 of the zip file in the shared preferences
     *
     * @param settings
     * @param md5
     * @param zipFlag
     */
    private void storeResourceMD5(SharedPreferences settings, String md5, String zipFlag)
    {
        Log.v("public void storeResourceMD5(settings='", settings, "', md5='", md5, "', zipFlag='", zipFlag, "')");

        SharedPreferences.Editor editor = settings.edit();

        if (settings.contains(zipFlag))
        {
            editor.remove(zipFlag);
        }

        editor.putString(zipFlag, md5);
        // apply writes the value asynchronously.
        editor.apply();
    }

    /**
     * @param context The Activity Context
     * @param fileName The file name or extended file name to get the asset
     *
     * @return The MD5 digest of the ZipFile, or an empty string if it cannot be computed
     */
    private String getMD5(Context context, String fileName)
    {
        // The asset is tried first, then the same string as a file-system path. Any failure yields
        // "" instead of null, so callers can compare with equals.
        String hashString = null;

        // Try to open the fileName from the assets, then in the file system
        InputStream inputStream = null;

        try
        {
            inputStream = context.getAssets().open(fileName);
        }
        catch (IOException e)
        {
            try
            {
                inputStream = new FileInputStream(fileName);
            }
            catch (FileNotFoundException e1)
            {
                Log.e(e1);
            }
        }

        if (inputStream != null)
        {
            // Calculate MD5
            try
            {
                InputStream zipInputStream = new BufferedInputStream(inputStream);
                hashString = FileHelper.getDigest(zipInputStream, "MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e(e);
            }
            catch (IOException e)
            {
                Log.e(e);
            }
        }

        // Check if the file has a valid MD5
        if (hashString == null || hashString.isEmpty())
        {
            hashString = "";
        }

        return hashString;
    }

    /**
     * Locate the first asset for a given folder path
     *
     * @param folder path of the folder to search asset
     *
     * @return the full path to the asset file located within the folder
     *
     * @exception IOException
     */
    private String getFirstAssetPathByName(String folder) throws IOException {

        String[] fileString;

        AssetManager assetManager = getContext().getAssets();
        // For example, folder "fglgws" containing "fgldir.zip" yields "fglgws/fgldir.zip". Which
        // zip counts as first depends on the order list returns.
        fileString = assetManager.list(folder);

        if (fileString != null)
            for(String str: fileString)
                if( str.endsWith(".zip"))
                    return folder + File.separatorChar + str;

        throw new FileNotFoundException("Unable to access to the asset file in '" + folder + "'");
    }

    protected Context getContext()
    {
        return (Context)mWeakReferenceContext.get();
    }

    /**
     * Installs the resources (i.e. compressed from a zip) from the assets as a plane file directory structure
     * to the appropriate target.
     *
     * @param shouldUninstallFirst false keeps the folder as it is.
     *                             True deletes the folder before any extraction is done.
     * @return true if the asset exists and was extracted
     */
    boolean installResources(boolean shouldUninstallFirst)
    {
        Log.v("protected Integer installResources(shouldUninstallFirst='", shouldUninstallFirst, "')");

        boolean status = false;

        // Uninstall before installing
        if(shouldUninstallFirst)
            uninstall();

        if (  doesExistInAssets()) {
            // Extract all resources from the local temporary zip
            if (extractZipArchive(mAsset, mInstallFolderFile))
            {
                // Update resulting status
                status = true;

                // Store the MD5 to avoid extraction next time
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(GMA_INSTALLER, Context.MODE_PRIVATE) ;
                // The MD5 is recomputed from the asset and stored only after extraction returned
                // true.
                storeResourceMD5(sharedPreferences, this.getMD5(getContext(), mAsset), mMd5Flag);
            }
        }

        return status;
    }

    /**
     * Unzip a zip file stored in the assets to a local folder.
     *
     * @param assetPath Asset path within assets (i.e. folder/text.zip)
     * @param installFile Local destination folder
     * @return true if the archive was extracted
     */
    protected boolean extractZipArchive(String assetPath, File installFile)
    {
        Log.v("protected void extractZipArchive(assetPath=" + assetPath + ", installFile='", installFile, "')");

        boolean result = false;

        if ( !installFile.exists() ) {
            FileHelper.createFolder(installFile);
        }

        byte[] buffer = new byte[1024];

        // Try to open the fileName from the assets, then in the file system
        InputStream inputStream = null;
        try
        {
            inputStream = getContext().getAssets().open(assetPath);
        }
        catch (IOException e)
        {
            try
            {
                inputStream = new FileInputStream(assetPath);
            }
            catch (FileNotFoundException e1)
            {
                Log.e("[INSTALLER] ", e1);
                return false;
            }
        }

        ZipInputStream zipInputStream = null;

        try
        {
            String fileName = new File(assetPath).getName();
            // The archive is copied to a private cache file of the same name because ZipFile needs
            // a real file to count the entries.
            File assetTmpFile = new File(Path.getPrivateCacheTmpPath(getContext()), fileName);

            if (assetTmpFile.exists()) {
                FileHelper.delete(assetTmpFile);
            }

            if (assetTmpFile.createNewFile()) {

                Log.d("[INSTALLER] Created temporary asset file ", assetTmpFile.getAbsolutePath());

            }

            FileHelper.copy(inputStream, new FileOutputStream(assetTmpFile));

            int entries = 0, progress = 0;

            try {
                ZipFile assetTmpZipFile = new ZipFile(assetTmpFile);

                // entries stays 0 if the temporary copy cannot be read as a zip.
                entries = assetTmpZipFile.size();

            }
            catch (ZipException e) {
                Log.e("[INSTALLER] ", e);
            }

            InputStream assetTmpInputstream = new FileInputStream(assetTmpFile);
            zipInputStream = new ZipInputStream(assetTmpInputstream);

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                // Create destination path
                String path = installFile.getCanonicalPath() + File.separatorChar + zipEntry.getName();
                File pathFile = new File(path);

                // Check against directory traversal issue
                if (!pathFile.getCanonicalPath().startsWith(installFile.getCanonicalPath())) {

                    throw new IOException("Zip Path Traversal Issue: " + pathFile.getCanonicalPath());
                }

                // Create directory if folder or file if assets not present in installFile
                if (zipEntry.isDirectory())
                {
                    pathFile.mkdirs();
                }
                else
                {
                    // Existing files are replaced, so an extraction overwrites earlier content
                    // with the same names.
                    if (pathFile.exists() && pathFile.delete()){
                        Log.d("[INSTALLER] Deleted existing file ", pathFile.getAbsolutePath());
                    }

                    try
                    {
                        // Check if the installation folder is available
                        File parentFile = pathFile.getParentFile();
                        if (!parentFile.exists() && parentFile.mkdirs()){
                            Log.d("[INSTALLER] Created folder ", parentFile.getAbsolutePath());
                        }

                        FileOutputStream fileOutputStream = new FileOutputStream(path);
                        int count = zipInputStream.read(buffer);

                        while (count != -1) {
                            fileOutputStream.write(buffer, 0, count);
                            count = zipInputStream.read(buffer);
                        }

                        Log.d("[INSTALLER] Unzipped file ", path);

                        fileOutputStream.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        // A file that cannot be written fails the extraction, so no MD5 is stored.
                        Log.e("[INSTALLER] Writing output file ", e);
                        return result;
                    }
                }

                // The value is computed before the increment. With 4 entries this reports 0, 25,
                // 50 and 75, and with 3 entries 0, 33 and 66, so 100 is never reached here.
                publishProgress(progress++ * 100 / entries);
            }
        }
        catch (IOException e)
        {
            Log.e("[INSTALLER] ", e);
            return result;

        }
        finally
        {
            if ( zipInputStream != null )
                try
                {
                    zipInputStream.close();
                } catch (IOException e)
                {
                    Log.w("[INSTALLER] ", e);
                }

            // Runs on failure too, so this line is logged even when false is returned.
            Log.d("[INSTALLER] ", installFile.getPath() + " extracted");
        }

        result = true;

        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
        Log.v("protected void onProgressUpdate(progress='", progress, "')");
        for(Callback cb: mCallbacks)
            cb.onProgress(this, progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean state)
    {
        super.onPostExecute(state);
        Log.v("protected void onPostExecute(state='", state, "')");
        for(Callback cb: mCallbacks)
            cb.onFinish(this,state);
    }

    public abstract String getName();
}
