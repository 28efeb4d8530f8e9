/*
 * Holds the display metadata for the current track and carries it between processes as a
 * Parcelable. setMetadata fills it from a TrackMetadata, choosing which fields to copy by the
 * prefix of the UPnP class (audio, image or video item), and then raises the changed flag. Some
 * setters also raise that flag, and callers lower it again with setChanged(false). The copy
 * constructor and the parcel pair copy the same fields but leave out changed. writeToParcel and
 * createFromParcel must read and write the fields in exactly the same order.
 */
package com.daltevo.twoplayerservice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaResource;
import com.daltevo.media.TrackMetadata;

import java.util.List;

public class PlayerMetadata implements Parcelable {
    /**
     * Text fields start as empty strings, but setMetadata can later store null in some of them,
     * such as subTitle for image and video items.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String subTitle = "";
    private String year = "";
    private String nodeID = "";
    private String deviceID = "";
    private String iconURL = "";
    private String albumArtURL = "";
    private String upnpClass = "";
    private String currentTrackURI= "";
    private int playlistPosition;
    private long artworkCacheID;
    /**
     * Set true by setMetadata, setArtworkCacheID, setUpnpClass and setCurrentTrackURI, but not by
     * setArtist, setAlbum or setRemoteControl. It is neither copied nor parcelled, so a copy or an
     * unparcelled instance starts with false.
     */
    private boolean changed;
    private boolean isRemoteControl;

    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean value) {
        changed = value;
    }

    public PlayerMetadata() {
    }

    /**
     * Copies every field except changed, so the new instance reports no pending change.
     */
    public PlayerMetadata(PlayerMetadata playerState) {
        title = playerState.title;
        subTitle = playerState.subTitle;
        year = playerState.year;
        artist = playerState.artist;
        album = playerState.album;
        deviceID = playerState.deviceID;
        nodeID = playerState.nodeID;
        iconURL = playerState.iconURL;
        albumArtURL = playerState.albumArtURL;
        playlistPosition = playerState.playlistPosition;
        isRemoteControl = playerState.isRemoteControl;
        artworkCacheID = playerState.artworkCacheID;
        upnpClass = playerState.upnpClass;
        currentTrackURI = playerState.currentTrackURI;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(year);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(deviceID);
        dest.writeString(nodeID);
        dest.writeString(iconURL);
        dest.writeString(albumArtURL);
        dest.writeLong(artworkCacheID);
        dest.writeString(upnpClass);
        dest.writeString(currentTrackURI);
        dest.writeInt(playlistPosition);
        dest.writeInt(isRemoteControl ? 1 : 0);
    }

    public static Parcelable.Creator<PlayerMetadata> CREATOR = new Parcelable.Creator<PlayerMetadata>() {

        @Override
        public PlayerMetadata createFromParcel(Parcel source) {
            // Reads in the same order as writeToParcel. Any field added to one side must be added
            // at the same position on the other.
            PlayerMetadata newCL = new PlayerMetadata();
            newCL.title = source.readString();
            newCL.subTitle = source.readString();
            newCL.year = source.readString();
            newCL.artist = source.readString();
            newCL.album = source.readString();
            newCL.deviceID = source.readString();
            newCL.nodeID = source.readString();
            newCL.iconURL = source.readString();
            newCL.albumArtURL = source.readString();
            newCL.artworkCacheID = source.readLong();
            newCL.upnpClass = source.readString();
            newCL.currentTrackURI = source.readString();
            newCL.playlistPosition = source.readInt();
            // Any nonzero int is read back as true.
            newCL.isRemoteControl = source.readInt() !=0;

            return newCL;
        }

        @Override
        public PlayerMetadata[] newArray(int size) {
            return new PlayerMetadata[size];
        }
    };

    /**
     * Title, playlist position and remote-control flag are always set, while album, artist, year
     * and art depend on the class branch. Fields that a branch does not assign keep their earlier
     * values. For example, album and artist remain from a previous audio track when an image item
     * is set.
     */
    public void setMetadata(Context context, TrackMetadata trackMetadata) {
        title = trackMetadata.getTitle();
        // This local shadows the field, which is assigned separately below from the same getter.
        String upnpClass = trackMetadata.getUpnpClass();
        playlistPosition = trackMetadata.getPlaylistPosition();
        isRemoteControl = trackMetadata.getIsRemoteControl();

        // A prefix match, so that derived classes such as "object.item.audioItem.musicTrack" also
        // take this branch.
        if (upnpClass.startsWith("object.item.audioItem")) {
            album = trackMetadata.getAlbum();

            // Prefers the track artist and falls back to the album artist only when the track
            // artist is null.
            artist = trackMetadata.getTrackArtist();
            if (artist == null)
                artist = trackMetadata.getAlbumArtist();

            // The subtitle uses the raw track artist, not the album-artist fallback chosen above.
            subTitle = LocalMediaItemProvider.makeSubTitle(context, trackMetadata.getAlbum(), trackMetadata.getTrackArtist());
            year = Utility.upnpDateToYear(trackMetadata.getDate());
            albumArtURL = trackMetadata.getArtworkURL();
        }
        else if (upnpClass.startsWith("object.item.imageItem")) {
            // For images the subtitle becomes the localized date, or null when the track has no
            // date.
            subTitle = null;
            if (trackMetadata.getDate() != null) {
                subTitle = Utility.upnpDateToLocaleDate(context, trackMetadata.getDate());
            }
            // Images show the preferred resource itself as art, rather than the artwork URL.
            int preferredResource = trackMetadata.getPreferredResource();
            MediaResource resource = trackMetadata.getResources().get(preferredResource);
            albumArtURL = resource.getUrl();
        }
        else if (upnpClass.startsWith("object.item.videoItem")) {
            title = trackMetadata.getTitle();
            subTitle = null;
            if (trackMetadata.getDate() != null) {
                subTitle = Utility.upnpDateToLocaleDate(context, trackMetadata.getDate());
            }
            albumArtURL = trackMetadata.getArtworkURL();

        }


        // These fields are copied for every class, including classes that match no branch.
        deviceID = trackMetadata.getDeviceID();
        nodeID = trackMetadata.getNodeID();
        iconURL = trackMetadata.getIconURL();
        artworkCacheID = trackMetadata.getArtworkCacheID();
        this.upnpClass = trackMetadata.getUpnpClass();

        // The first resource URL becomes the current track URI. With no resources the URI is reset
        // to an empty string, so no stale URI remains.
        List<MediaResource> mediaItems = trackMetadata.getResources();
        if (mediaItems.size() > 0) {
            MediaResource mediaItem = mediaItems.get(0);
            currentTrackURI = mediaItem.getUrl();
        }
        else
            currentTrackURI = "";
        changed = true;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() { return subTitle; }

    public String getArtist() {
        return artist;
    }

    public String getYear() { return year; }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getIconURL() { return iconURL; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlbumArtURL() { return albumArtURL; }

    public long getArtworkCacheID() {
        return artworkCacheID;
    }

    /**
     * Marks changed only when the value actually differs.
     */
    public void setArtworkCacheID(long artworkCacheID) {
        if (this.artworkCacheID != artworkCacheID) {
            this.artworkCacheID = artworkCacheID;
            changed = true;
        }
    }

    public String getUpnpClass() {
        return upnpClass;
    }

    /**
     * Unlike setArtworkCacheID, this marks changed even when the value is the same.
     */
    public void setUpnpClass(String upnpClass) {
        this.upnpClass = upnpClass;
        changed = true;
    }

    public void setCurrentTrackURI(String addr) {
        currentTrackURI = addr;
        changed = true;
    }

    public String getCurrentTrackURI() {
        return currentTrackURI;
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public boolean isRemoteControl() {
        return isRemoteControl;
    }

    public void setRemoteControl(boolean value) {
        isRemoteControl = value;
    }
}
