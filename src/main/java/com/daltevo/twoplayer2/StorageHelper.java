/*
 * Builds a list of storage volumes when constructed, picks one as the download target, and maps it
 * to music, picture and video folders. The constructor adds the primary external storage, plus a
 * root "/" entry below API 11, and then scans /proc/mounts for writable vfat or exfat volumes.
 * getPreferredDriveEntry reads a saved location from the default shared preferences, resolves it
 * through getBestDriveEntry and caches the result. The three directory getters each start from
 * that cached entry and throw IOException when there is none.
 */
package com.daltevo.twoplayer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.daltevo.common.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper {

    /**
     * Holds the choice made by getPreferredDriveEntry. It is null until the first call and is
     * never reset, so later preference or mount changes are not seen by this instance.
     */
    DriveEntry preferredDriveEntry;

    /**
     * Describes one volume. The identifier is what a stored preference is matched against, the
     * path is the mount directory, and the display name is for the user.
     */
    public static class DriveEntry {

        public DriveEntry(String identifier, String path, String displayName) {
            this.identifier = identifier;
            this.path = path;
            this.displayName = displayName;
        }

        /**
         * Holds "INTERNAL" or "EXTERNAL" for the built-in entries, and the mount path itself for
         * entries found in the mount table.
         */
        private String identifier;
        private String path;
        private String displayName;

        public String getIdentifier() {
            return identifier;
        }

        public String getPath() {
            return path;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Keeps volumes in the order they were found. The order matters because getBestDriveEntry
     * falls back to the first entry.
     */
    private ArrayList<DriveEntry> driveEntries;

    Context context;

    public StorageHelper(Context context) {
        driveEntries = new ArrayList<DriveEntry>();
        this.context = context;
        // Below API 11 the root directory is listed as internal storage and the mounted external
        // directory under the external name. From API 11 on there is no root entry, and the
        // primary external storage is shown under the internal storage name.
        if (Build.VERSION.SDK_INT < 11)
        {
            driveEntries.add(new DriveEntry("INTERNAL", "/", context.getString(R.string.internal_storage_drive_name)));
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                driveEntries.add(new DriveEntry("EXTERNAL", Environment.getExternalStorageDirectory().toString(), context.getString(R.string.external_storage_drive_name)));
            }
        }
        else {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                driveEntries.add(new DriveEntry("EXTERNAL", Environment.getExternalStorageDirectory().toString(), context.getString(R.string.internal_storage_drive_name)));
            }
        }
        // Any failure to read the mount table is swallowed, leaving only the entries added above.
        try {
            loadMountTable();
        }
        catch (java.io.IOException ex) {
        }
    }

    List<DriveEntry> getDriveEntries() {
        return driveEntries;
    }

    /**
     * Parses each /proc/mounts line as space-separated fields: device, mount point, filesystem
     * type, options. For example, a line "/dev/block/vold/x /mnt/external_sd vfat rw,dirsync 0 0"
     * gives path /mnt/external_sd, fs vfat and flags [rw, dirsync]. If that directory is writable,
     * it is added with the external SD card display name.
     */
    private void loadMountTable() throws java.io.IOException {
        java.io.BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"), 8096);
        String str;
        try
        {
            while ((str = reader.readLine()) != null)
            {
                str = str.trim();
                // Only lines whose device lies under /dev/block/vold/ are considered.
                if (str.startsWith("/dev/block/vold/")) {
                    String[] segments = str.split(" ");
                    // At least four fields are needed to read the path, the filesystem type and
                    // the options.
                    if (segments.length >= 4) {
                        String fs = segments[2];
                        String path = segments[1];
                        if ("vfat".equals(fs) || "exfat".equals(fs)) {
                            String[] flags = segments[3].split(",");
                            try {
                                File file = new File(path);
                                // The listing result is discarded. Any exception thrown here or in
                                // the checks below is caught, and the mount is skipped.
                                file.listFiles();
                                if (file.exists() && file.isDirectory() && file.canWrite()) {
                                    String name = file.getName();
                                    // Skips mounts whose last path segment is "sdcard" and mounts
                                    // whose options include the exact flag "ro".
                                    if (!name.equals("sdcard") && !containsString(flags, "ro")) {
                                        if ("external_sd".equals(name)) {
                                            name = context.getString(R.string.external_sdcard_display_name);
                                        }
                                        // Uses the path as the identifier, so a saved preference
                                        // holding this path selects this entry in
                                        // getBestDriveEntry.
                                        driveEntries.add(new DriveEntry(path, path, name));
                                    }
                                }
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Closes the reader even when readLine throws.
            Utility.safeClose(reader);
        }
    }

    /**
     * Returns true on an exact, case-sensitive match. A null array returns false.
     */
    private boolean containsString(String[] a, String s) {
        boolean result = false;
        if (a != null) {
            for (int i = 0; i < a.length; i++)
            {
                if (a[i].equals(s))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Chooses in this order: exact identifier match, then the entry mounted at /mnt/external_sd,
     * then EXTERNAL, then the first entry; it returns null when the list is empty. A null
     * storageLocation matches nothing in the first loop. For example, with entries [EXTERNAL,
     * /mnt/external_sd] and a null location, the /mnt/external_sd entry wins.
     */
    public DriveEntry getBestDriveEntry(String storageLocation) {
        for (DriveEntry entry : driveEntries) {
            if (entry.getIdentifier().equals(storageLocation)) {
                return entry;
            }
        }
        for (DriveEntry entry : driveEntries) {
            if (entry.getPath().equals("/mnt/external_sd")) {
                return entry;
            }
        }
        for (DriveEntry entry : driveEntries) {
            if (entry.getIdentifier().equals("EXTERNAL")) {
                return entry;
            }
        }
        if (driveEntries.size() == 0) return null;
        return driveEntries.get(0);
    }

    public DriveEntry getPreferredDriveEntry() {
        if (preferredDriveEntry == null) {
            SharedPreferences sharedPreferences = Utility.getDefaultSharedPreferences(context);
            String state = Environment.getExternalStorageState();
            String settingsKey;
            // Chooses the settings key from the current external storage state, so a mounted and
            // an unmounted device can remember different locations. A missing key yields null,
            // which falls through to the defaults.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                settingsKey = "ExternalDownloadLocation";
            }
            else {
                settingsKey = "InternalDownloadLocation";
            }
            String storageLocation = sharedPreferences.getString(settingsKey, null);
            preferredDriveEntry = getBestDriveEntry(storageLocation);
        }
        return preferredDriveEntry;
    }

    /**
     * For the EXTERNAL entry it returns the platform's public Music directory as is, without
     * calling mkdirs. Any other entry gets a Music subfolder under its volume path, which mkdirs
     * is asked to create.
     */
    public File getMusicStorageDirectory() throws java.io.IOException {
        DriveEntry preferredDriveEntry = getPreferredDriveEntry();
        if (preferredDriveEntry == null) throw new IOException(context.getString(R.string.no_storage_available_error));
        File result = null;
        // The branch depends on the identifier, not the path, so a scanned entry always takes the
        // subfolder route.
        if (preferredDriveEntry.getIdentifier().equals("EXTERNAL")) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        }
        else {
            File volumePath = new File(preferredDriveEntry.getPath());
            result = new File(volumePath, Environment.DIRECTORY_MUSIC);
            result.mkdirs();
        }
        return result;
    }

    /**
     * Follows the same pattern as getMusicStorageDirectory, using the Pictures directory.
     */
    public File getImageStorageDirectory() throws java.io.IOException {
        DriveEntry preferredDriveEntry = getPreferredDriveEntry();
        if (preferredDriveEntry == null) throw new IOException(context.getString(R.string.no_storage_available_error));
        File result = null;
        if (preferredDriveEntry.getIdentifier().equals("EXTERNAL")) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        else {
            File volumePath = new File(preferredDriveEntry.getPath());
            result = new File(volumePath, Environment.DIRECTORY_PICTURES);
            result.mkdirs();
        }
        return result;
    }

    /**
     * Follows the same pattern as getMusicStorageDirectory, using the Movies directory.
     */
    public File getVideoStorageDirectory() throws java.io.IOException {
        DriveEntry preferredDriveEntry = getPreferredDriveEntry();
        if (preferredDriveEntry == null) throw new IOException(context.getString(R.string.no_storage_available_error));
        File result = null;
        if (preferredDriveEntry.getIdentifier().equals("EXTERNAL")) {
            result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        else {
            File volumePath = new File(preferredDriveEntry.getPath());
            result = new File(volumePath, Environment.DIRECTORY_MOVIES);
            result.mkdirs();
        }
        return result;
    }
}
