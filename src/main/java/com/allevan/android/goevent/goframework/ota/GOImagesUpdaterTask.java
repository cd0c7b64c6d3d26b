package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.gcframework.GCIntent;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOUtils;

import greendroid.image.ImageCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Images OTA: downloads the image archives and merges them into the resources folder.
 * - check() verify the update
 * - fetch() download the update
 * - apply() merge it to the current phone data
 */
public class GOImagesUpdaterTask extends GOVersionUpdaterChecker {

    //e.g. test-image-1@2x.jpg will result in :
    //group(1) => test-image-1
    //group(2) => @2x
    //group(3) => jpg
    private static Pattern filePattern = Pattern.compile("([^@]*)(@2x)?\\.(jpg|jpeg|png|gif)");

    /**
     * The preference key holds the last image version merged; the check URL returns the server
     * version.
     */
    public GOImagesUpdaterTask(Context context, String checkUrl, String fetchUrl, String preferenceKey) {
        super(context, checkUrl, fetchUrl, preferenceKey);
    }

    @Override
    protected int fetch() throws Exception {
        final String imagesDir = GOFileUtils.getTempImagesPath(mContext);

        //delete existing images files
        GOFileUtils.deleteHierarchy(new File(imagesDir));

        //download images updates + rewrite file-names
        URL url;
        ZipInputStream zipstream = null;
        ZipEntry entry;
        InputStream in;
        OutputStream os = null;

        final byte[] data = new byte[1024];
        int count;
        // Every archive from local+1 to the server version is fetched, so skipped versions are
        // merged too; a later archive overwrites same-named files of an earlier one. E.g. local 3,
        // server 5 fetches versions 4 and 5.
        for (int i = getLocalVersion() + 1; i <= getServerVersion(); i++) {
            // The fetch URL is a format string that takes the version number; Locale.US keeps the
            // digits ASCII.
            String urlForDataFile = String.format(Locale.US, getFetchUrl(), i);
            Log.i(getLogTag(), "Downloading file : " + urlForDataFile);
            try {
                url = new URL(urlForDataFile);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                in = urlConnection.getInputStream();

                zipstream = new ZipInputStream(in);
                entry = zipstream.getNextEntry();
                while (entry != null) {
                    String entryName = entry.getName();
                    // Names starting with "__" or "." are skipped, as are entries that would land
                    // outside the temp folder.
                    if (!entryName.startsWith("__") && !entryName.startsWith(".")
                            && isInsideFolder(imagesDir, entryName)) {
                        if (!entry.isDirectory()) {
                            File file = new File(imagesDir + File.separator + entryName);
                            File parent = file.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            Log.i(getLogTag(), "Extracting file : " + entry.getName() + " to "
                                    + file.getAbsolutePath());

                            os = new BufferedOutputStream(new FileOutputStream(file), 8192);

                            // read returns -1 at the end of the current entry, so this copies one
                            // entry only.
                            while ((count = zipstream.read(data)) >= 0) {
                                os.write(data, 0, count);
                            }

                            os.close();
                        } else {
                            new File(imagesDir + File.separator + entryName).mkdir();
                        }
                    }
                    zipstream.closeEntry();
                    entry = zipstream.getNextEntry();
                }

                in.close();
                zipstream.close();
            } catch (FileNotFoundException e) {
                Log.i(getLogTag(), String.format(Locale.US, "No data-v%d", i));
            } catch (Exception e) {
                // Other errors fail the fetch, so the version is not stored and a later check
                // fetches these archives again.
                Log.e(getLogTag(), "An error occured while retrieving data file", e);
                throw e;
            } finally {
                // A failure part way leaves neither the file nor the download open.
                if (os != null) os.close();
                if (zipstream != null) zipstream.close();
            }
        }

        // Pruning runs once after all archives are extracted, so an @1x and @2x pair from
        // different versions is still resolved.
        pruneDesignImages(imagesDir);

        Log.i(getLogTag(), "A new Images OTA is now ready to apply");

        return 1;
    }

    /**
     * Tells whether a zip entry stays inside the target folder once extracted
     * (entries like "../x" are skipped).
     */
    private static boolean isInsideFolder(String folder, String entryName) throws IOException {
        // The trailing separator stops a sibling folder such as "images2" from passing the prefix
        // test for "images".
        String folderPath = new File(folder).getCanonicalPath() + File.separator;
        return new File(folder + File.separator + entryName).getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Avoid duplicates: keep the @2x version of an image when both exist and rename it without "@2x"
     * Input :
     * - A.jpg
     * - A@2x.jpg
     * - B.png
     * <p/>
     * Output :
     * - A.jpg
     * - B.png
     * <p/>
     * Input :
     * - A.jpg
     * - B.jpg
     * - B@2x.jpg
     * <p/>
     * Output :
     * - A.jpg
     * - B.jpg
     *
     * @param path Design image path
     */
    private void pruneDesignImages(String path) {
        // Only the Design subfolder is pruned; other folders keep every file.
        path = path + File.separator + "Design";

        File[] files;
        File directory = new File(path);
        File file;
        Matcher matcher;
        boolean isDoubleVersion;
        String imageName;
        //save to avoid duplicates (A.jpg and A@2x.jpg)
        HashMap<String, File> doubleVersionSet = new HashMap<String, File>();
        //To delete after list loop
        ArrayList<File> toDelete = new ArrayList<File>();
        //To rename
        ArrayList<File> toRename = new ArrayList<File>();

        //Find files to delete / rename
        if (directory.exists() && directory.isDirectory()) {
            files = directory.listFiles();
            for (File f : files) {
                matcher = filePattern.matcher(f.getName());

                // find() accepts a match anywhere in the name, not only the whole name.
                if (matcher.find()) {
                    //This image is @2x
                    isDoubleVersion = !TextUtils.isEmpty(matcher.group(2));
                    //e.g. => test-image-1
                    imageName = matcher.group(1);

                    // listFiles gives no order, so the @2x file may be seen first or second; both
                    // branches keep the @2x one.
                    if (doubleVersionSet.containsKey(imageName)) {
                        //There is already an image with the same name

                        if (isDoubleVersion) {
                            //current image is @2x => delete the previous image (@1x)
                            toDelete.add(doubleVersionSet.get(imageName));
                            toRename.add(f);
                            doubleVersionSet.put(imageName, f);
                        } else {
                            //current image is @1x => delete current image
                            toDelete.add(f);
                        }
                    } else {
                        //first time we see this image (could be @1x/@2x)
                        if (isDoubleVersion) {
                            toRename.add(f);
                        }
                        doubleVersionSet.put(imageName, f);
                    }
                } else {
                    //file does not match the regex => delete the file
                    toDelete.add(f);
                }
            }
        }

        for (File f : toDelete) {
            f.delete();
        }
        for (File f : toRename) {
            // replace removes every "@2x" in the absolute path, folder names included.
            GOFileUtils.renameFile(f, new File(f.getAbsolutePath().replace("@2x", "")));

        }
    }

    @Override
    protected int apply() throws Exception {
        Log.i(getLogTag(), "Starting Images OTA merge");

        //move files to assets folder
        final String imagesDir = GOFileUtils.getTempImagesPath(mContext);
        final String assetsPath = GOFileUtils.getResourcesPath(mContext);

        // The move and the delete results are combined; if either fails the version is not saved,
        // so the next check fetches from the old local version again.
        boolean res = GOFileUtils.moveFiles(new File(imagesDir), new File(assetsPath));

        int result = 1;

        //delete cached data
        res &= GOFileUtils.deleteHierarchy(new File(imagesDir));

        if (!res) {
            Log.e(getLogTag(), "Copying resources failed");
            result = -1;
        } else {
            //flush all the cache
            ImageCache.from(mContext).flush();
            mContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(getKey(), getServerVersion()).commit();
        }

        return result;
    }

    @Override
    protected int getOTAType() {
        // Sent as the OTA type in the success broadcast; the schedule task uses 0.
        return GCIntent.OTA_TYPE_IMAGES;
    }

    @Override
    protected String getLogTag() {
        return GOImagesUpdaterTask.class.getSimpleName();
    }
}
