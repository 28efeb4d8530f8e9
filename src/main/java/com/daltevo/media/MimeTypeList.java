/*
 * Keeps a list of MIME types, each paired with its file extensions and a DLNA profile name, and
 * answers whether a type or a type and profile pair is supported. It also builds a comma-separated
 * DLNA protocolInfo list from those entries. Entries come either from fixed groups such as
 * addMp3Types or from parsing a device's protocolInfo strings. addEntry merges a repeated type and
 * profile pair into one entry by adding the extension to it. Raw audio "audio/L16" types are also
 * registered in a second list keyed by channel count and sample rate, and L16 lookups in getEntry
 * and containsMimeType go through that list rather than comparing MIME strings.
 */
package com.daltevo.media;

import com.daltevo.common.Utility;

import java.util.ArrayList;
import java.util.List;

public class MimeTypeList {
    /**
     * One MIME type and DLNA profile pair with the extensions mapped to it. A null extension
     * starts the entry with no extensions, and the first extension stored is what
     * getDefaultExtension returns.
     */
    public class MimeEntry {
        String mimeType;
        String dlnaProfile;
        String[] extensions;

        public MimeEntry(String mimeType, String extension, String dlnaProfile) {
            this.mimeType = mimeType;
            this.dlnaProfile = dlnaProfile;
            if (extension == null)
                extensions = new String[0];
            else
                extensions = new String[] {extension};
        }

        public MimeEntry(String mimeType, String extension){
            this(mimeType, extension, "");
        }

        /**
         * A null extension counts as present, so addExtension(null) never adds anything. The match
         * is case-sensitive, so ".MP3" does not match ".mp3".
         */
        public boolean hasExtension(String extension) {
            if (extension != null) {
                for (int i = 0; i < extensions.length; i ++) {
                    if (extensions[i].equals(extension)) {
                        return true;
                    }
                }
                // not found..
                return false;
            }
            // extension is null, so return true
            return true;
        }

        public void addExtension(String extension) {
            if (!hasExtension(extension)) {
                // The array grows by one with the new extension appended, so the existing order is
                // kept and index 0 stays the default extension.
                String[] newExtensions = new String[extensions.length + 1];
                for (int i = 0; i < extensions.length; i ++) {
                    newExtensions[i] = extensions[i];
                }
                newExtensions[extensions.length] = extension;
                extensions = newExtensions;
            }
        }


        public String getMimeType() { return mimeType; }

        public String getDlnaProfile() { return dlnaProfile; }

        public void setMimeType(String mimeType) { this.mimeType = mimeType; }

        public String[] getExtensions() { return extensions; }

        public void setExtensions(String[] extensions) { this.extensions = extensions; }
    }

    /**
     * Holds the parsed channel count and sample rate of an audio/L16 MIME type, linked to the
     * MimeEntry that was first registered for that pair.
     */
    private static class L16Format {
        public MimeEntry originalEntry;
        public String mimeType;
        public int channels;
        public int rate;

        public L16Format(String mimeType) {
            // Only the attributes after the first ';' are read, and missing ones stay 0.
            // "audio/L16;rate=48000;channels=2" gives rate 48000 and 2 channels, while a bare
            // "audio/L16" gives 0 and 0.
            this.mimeType = mimeType.intern();
            String[] attributes = mimeType.split(";");
            // attributes[0] should be "audio/L16"
            for (int i = 1; i < attributes.length; i ++) {
                String attribute = attributes[i];
                if (attribute.startsWith("channels=")) {
                    channels = parseIntAttribute(attribute);
                }
                else if (attribute.startsWith("rate=")) {
                    rate = parseIntAttribute(attribute);
                }
            }
        }

        /**
         * Takes the text after the first '=', so "rate=44100" gives 44100; text that is not an
         * integer yields 0 because the exception is swallowed.
         */
        private static int parseIntAttribute(String attribute) {
            int nRet = 0;

            try {
                int nPos = attribute.indexOf('=');
                String sSub = attribute.substring(nPos + 1);
                nRet = Integer.parseInt(sSub);
            } catch (Exception ex) {
            }
            return nRet;
        }
    }

    List<MimeEntry> entries = new ArrayList<MimeEntry>();
    /**
     * Holds one L16Format per distinct channels and rate pair; lookups ignore the rest of the MIME
     * string.
     */
    List<L16Format> supportedL16formats = new ArrayList<L16Format>();
    /**
     * Set when the first L16 format is registered and never cleared.
     */
    private boolean isL16Supported;

    /**
     * Uses only "http-get" strings with at least four colon fields, and each one adds its MIME
     * type with an empty extension and a profile.
     * "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" gives type "audio/mpeg" with profile
     * "MP3". An info field of "*" gives profile "*", and one with neither gives "".
     */
    public static MimeTypeList createFromProtocolInfo(String[] protocolInfo) {
        MimeTypeList list = new MimeTypeList();
        boolean addL16 = false;

        for (String s : protocolInfo) {
            String[] tokens = s.split(":");
            if (tokens.length >= 4 && "http-get".equals(tokens[0])) {
                String type = tokens[2];
                String profile = "";
                // Use the DLNA profile name, or "*" for a wildcard; the last one listed wins.
                String[] infoParts = tokens[3].split(";");
                for (String part : infoParts) {
                    if ("*".equals(part))  {
                        profile = "*";
                     } else if (part.startsWith("DLNA.ORG_PN=")) {
                        profile = part.substring("DLNA.ORG_PN=".length());
                    }
                }
                // If any L16 type with parameters was listed, a bare "audio/L16" entry is added
                // after the loop. Its format has 0 channels and rate 0, so a later lookup of bare
                // "audio/L16" matches it.
                if (type.startsWith("audio/L16;")) {
                    addL16 = true;
                }
                list.addEntry(type, "", profile);
            }
        }

        if (addL16) {
            list.addEntry("audio/L16", "", "");
        }
        return list;
    }

    private MimeEntry getEntry(String mimeType) {
        return getEntry(mimeType, "");
    }

    /**
     * For L16 types, when a registered format matches, only channels and rate are compared and the
     * profile is ignored. So "audio/L16;channels=2;rate=44100" finds the entry registered as
     * "audio/L16;rate=44100;channels=2". Other types need an exact, case-sensitive match of both
     * MIME type and profile, and the first match or null is returned.
     */
    private MimeEntry getEntry(String mimeType, String dlnaProfile) {
        if (mimeType.startsWith("audio/L16")) {
            L16Format format = getL16Entry(mimeType);
            if (format != null) {
                return format.originalEntry;
            }
        }

        MimeEntry mimeEntry = null;
        for (int i = 0; i < entries.size(); i ++) {
            MimeEntry entry = entries.get(i);
            if (entry.getMimeType().equals(mimeType) && entry.getDlnaProfile().equals(dlnaProfile)) {
                mimeEntry = entry;
                break;
            }
        }
        return mimeEntry;
    }

    public void addEntry(String mimeType, String extension) {
        addEntry(mimeType, extension, "");
    }

    /**
     * A new pair creates an entry, and an L16 type also gets an L16Format; a known pair only gains
     * the extension. Repeated calls such as ".avi" in both addM4aTypes and addMiscTypes therefore
     * leave one entry. An L16 type whose channels and rate are already registered merges into that
     * first entry, even when its profile differs.
     */
    public void addEntry(String mimeType, String extension, String dlnaProfile) {
        MimeEntry mimeEntry = getEntry(mimeType, dlnaProfile);
        if (mimeEntry == null) {
            mimeEntry = new MimeEntry(mimeType, extension, dlnaProfile);
            entries.add(mimeEntry);
            if (mimeType.startsWith("audio/L16")) {
                addL16Entry(mimeType, mimeEntry);
            }
        } else {
            mimeEntry.addExtension(extension);
        }
    }

    private void addL16Entry(String mimeType, MimeEntry mimeEntry) {
        L16Format l16Format = getL16Entry(mimeType);

        // This null check keeps one format per channels and rate pair.
        if (l16Format == null) {
            isL16Supported = true;
            l16Format = new L16Format(mimeType);
            l16Format.originalEntry = mimeEntry;
            supportedL16formats.add(l16Format);
        }
    }

    private L16Format getL16Entry(String mimeType) {
        // Builds a temporary format only to parse the channels and rate of the query.
        L16Format entry = new L16Format(mimeType);

        for (int i = 0; i < supportedL16formats.size(); i ++) {
            L16Format l16Format = supportedL16formats.get(i);
            if (l16Format.channels == entry.channels && l16Format.rate == entry.rate) {
                return l16Format;
            }
        }

        return null;
    }

    /**
     * addVorbisTypes is not part of this set and must be called separately.
     */
    public void addAllTypes() {
        addMp3Types();
        addM4aTypes();
        addWmaTypes();
        addFlacTypes();
        addVideoTypes();
        addMiscTypes();
    }

    public void addMp3Types() {
        addEntry("audio/mpeg", ".mp3");
    }

    public void addM4aTypes() {
        addEntry("audio/mp4", ".m4a");
        addEntry("audio/mp4", ".mp4");
        addEntry("audio/mp4", ".mpeg4");
        addEntry("audio/x-mp4", ".m4a");
        addEntry("audio/m4a", ".m4a");
        addEntry("audio/aac", ".aac");

        addEntry("video/vnd.avi", ".avi");
        addEntry("video/avi", ".avi");
        addEntry("video/msvideo", ".avi");
        addEntry("video/x-msvideo", ".avi");
    }

    public void addWmaTypes() {
        addEntry("audio/x-ms-wma", ".wma");
        addEntry("video/x-ms-wmv", ".wmv");
    }

    public void addFlacTypes() {
        addEntry("audio/x-flac", ".flac");
        addEntry("audio/flac", ".flac");
    }

    public void addVorbisTypes() {
        addEntry("audio/ogg", ".oga");
        addEntry("audio/ogg", ".ogg");
        addEntry("application/ogg", ".ogg");
    }

    public void addMiscTypes() {

        // These lines register L16 formats for 44100 and 48000 Hz, mono and stereo. With no other
        // L16 entries, containsMimeType accepts an L16 type only with one of these four rate and
        // channel pairs.
        addEntry("audio/L16;rate=44100;channels=1", "");
        addEntry("audio/L16;rate=44100;channels=2", "");
        addEntry("audio/L16;rate=48000;channels=1", "");
        addEntry("audio/L16;rate=48000;channels=2", "");

        addEntry("video/vnd.avi", ".avi");
        addEntry("video/avi", ".avi");
        addEntry("video/msvideo", ".avi");
        addEntry("video/x-msvideo", ".avi");

        addEntry("image/cgm", ".cgm");
        addEntry("video/x-dv", ".dif");
        addEntry("image/vnd.djvu", ".djv");
        addEntry("image/vnd.djvu", ".djvu");
        addEntry("video/x-dv", ".dv");
        addEntry("application/x-dvi", ".dvi");
        addEntry("application/postscript", ".eps");
        addEntry("image/gif", ".gif");
        addEntry("image/jp2", ".jp2");
        addEntry("image/jpeg", ".jpe");
        addEntry("image/jpeg", ".jpeg");
        addEntry("image/jpeg", ".jpg");
        addEntry("audio/mp4a-latm", ".m4a");
        // Because matching is case-sensitive, this creates an entry separate from
        // "audio/mp4a-latm".
        addEntry("audio/MP4A-LATM", ".aac");
        addEntry("audio/mp4a-latm", ".m4b");
        addEntry("audio/mp4a-latm", ".m4p");
        addEntry("video/x-m4v", ".m4v");
        addEntry("video/quicktime", ".mov");
        addEntry("video/x-sgi-movie", ".movie");
        addEntry("audio/mpeg", ".mp3");
        addEntry("audio/mpeg", ".mp2");
        addEntry("video/mp4", ".mp4");
        addEntry("video/mpeg", ".mpe");
        addEntry("video/mpeg", ".mpeg");
        addEntry("video/mpeg", ".mpg");
        addEntry("audio/mpeg", ".mpga");
        addEntry("image/png", ".png");
        addEntry("video/quicktime", ".qt");
        addEntry("application/vnd.rn-realmedia", ".rm");
    }

    public void addVideoTypes() {
        addEntry("video/mpeg", ".mpg");
        addEntry("video/mp4", ".mp4");
        addEntry("video/mp4", ".f4p");
        addEntry("video/ogg", ".ogv");
        addEntry("video/ogg", ".ogx");
        addEntry("video/ogg", ".ogg");
        addEntry("video/webm", ".webm");
        addEntry("video/3gpp", ".3gp");
        addEntry("video/3gp2", ".3g2");
        addEntry("audio/3gpp", ".3gp");
        addEntry("audio/3gp2", ".3g2");
        addEntry("video/x-ms-wmv", ".wmv");
        addEntry("video/x-flv", ".flv");
    }

    /**
     * Returns the first extension of the first entry with exactly this MIME type, whatever its
     * profile, or null when no entry matches. After addAllTypes, "audio/mpeg" gives ".mp3", and an
     * entry built from protocolInfo gives "".
     */
    public String getDefaultExtension(String mimeType) {
        for (int i = 0; i < entries.size(); i ++) {
            MimeEntry entry = entries.get(i);
            if (entry.getMimeType().equals(mimeType)) {
                return entry.getExtensions()[0];
            }
        }
        // not found
        return null;
    }

    /**
     * An entry whose profile is "*" accepts any requested profile; otherwise the profile must
     * match exactly. Here even L16 types are compared by their full MIME string, not by channels
     * and rate.
     */
    public boolean containsDlnaProfile(String mimeType, String dlnaProfile) {
        for (int i = 0; i < entries.size(); i ++) {
            MimeEntry entry = entries.get(i);
            String entryProfile = entry.getDlnaProfile();

            if (entry.getMimeType().equals(mimeType)) {
                // Check for a match
                if (entryProfile.equals("*") || entryProfile.equals(dlnaProfile)) {
                    return true;
                }
            }
        }
        // not found..
        return false;
    }

    /**
     * L16 queries are answered by channels and rate: with the four formats from addMiscTypes,
     * "audio/L16;rate=48000;channels=2" is true and "audio/L16;rate=22050;channels=2" is false.
     * Other types need an exact, case-sensitive string match with any entry, whatever its profile.
     */
    public boolean containsMimeType(String mimeType) {

        // TODO: This (*very* nasty!) hack just checks if we're being asked about L16.  If we are,
        //       only answer true if we're prepared to handle both the rate AND the channel count.
        if (!mimeType.startsWith("audio/L16")) {
            for (int i = 0; i < entries.size(); i ++) {
                if (entries.get(i).getMimeType().equals(mimeType)) {
                    return true;
                }
            }
            // not found..
            return false;
        } else {
            L16Format type = getL16Entry(mimeType);
            return type != null;
        }
    }

    /**
     * Entries are written in insertion order as "http-get:*:<mime>:<profile>" and joined by
     * commas, with "*" standing in for an empty profile. For example, "audio/mpeg" with profile
     * "MP3" followed by "image/png" with no profile gives
     * "http-get:*:audio/mpeg:MP3,http-get:*:image/png:*".
     */
    public String createDlnaMediaTypes() {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (MimeEntry entry : entries) {
            if (!firstTime) {
                sb.append(',');
            }
            firstTime = false;

            sb.append("http-get:*:");
            sb.append(entry.getMimeType());
            sb.append(":");
            if (Utility.isNullOrEmpty(entry.getDlnaProfile())) {
                sb.append("*");
            } else {
                sb.append(entry.getDlnaProfile());
            }
        }
        return sb.toString();
    }

    public boolean isL16Supported() { return isL16Supported; }
}
