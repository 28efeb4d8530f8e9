/*
 * Holds the descriptive metadata of one track, such as text tags, artwork URLs, the IDs of the
 * server and node it came from and its playlist position, together with its lists of media and
 * artwork resources, and carries it across process boundaries as an Android Parcelable. Callers
 * fill it through setters, addResource and addArtworkResource. writeToParcel writes the scalar
 * fields in a fixed order, then each list as a count followed by its entries, and
 * CREATOR.createFromParcel reads them back in the same order into a new instance.
 * getNativeResource picks one resource from the resource list.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TrackMetadata implements Parcelable
{
    private String title;
    private String albumArtist;
    private String trackArtist;
    private String album;
    
    private String iconURL;
    private String artworkURL;
    private String date;
    private String genre;
    private String composer;
    private String upnpClass;
    private int originalTrackNumber;
    private int playlistPosition;
    private int playlistCount;
    /**
     * Package-private and parcelled as an int, 1 for true and 0 for false.
     */
    boolean isRemoteControl;

    /**
     * getResources and getArtwork return these live lists and the setters store the caller's list
     * reference, so changes made through either side are seen by this object.
     */
    List<MediaResource> resources = new ArrayList<MediaResource>();
    List<ArtworkResource> artwork = new ArrayList<ArtworkResource>();

    /** device ID of the origin of this track (a UPnP Media Server) */
    private String deviceID;
    
    /** media ID, when available, used for supplemental reference only */
    private String nodeID;
    
    /** if set, this is the album art specified by the client */
    private long artworkCacheID;
    
    /**
     * Stored and parcelled as given; this class never relates it to the size of resources.
     */
    int preferredResource;
    
    public TrackMetadata()
    {
        // default constructor
    }

    /**
     * Returns 0 until setArtworkCacheID is called, because the long field starts at its default.
     */
    public long getArtworkCacheID()
    {
        return artworkCacheID;
    }
    
    public static Parcelable.Creator<TrackMetadata> CREATOR
            = new Parcelable.Creator<TrackMetadata>()
            {
                @Override
                public TrackMetadata createFromParcel(Parcel source)
                {
                    // Fields are read in exactly the order writeToParcel writes them, so
                    // reordering or adding a field in one method without the other shifts every
                    // later read onto the wrong data.
                    TrackMetadata tm = new TrackMetadata();
                    tm.title = source.readString();
                    tm.albumArtist = source.readString();
                    tm.trackArtist = source.readString();
                    tm.album = source.readString();
                    tm.iconURL = source.readString();
                    tm.artworkURL = source.readString();
                    tm.deviceID = source.readString();
                    tm.nodeID = source.readString();
                    tm.artworkCacheID = source.readLong();
                    tm.preferredResource = source.readInt();
                    tm.date = source.readString();
                    tm.genre = source.readString();
                    tm.composer = source.readString();
                    tm.originalTrackNumber = source.readInt();
                    tm.upnpClass = source.readString();
                    tm.playlistPosition = source.readInt();
                    tm.playlistCount = source.readInt();
                    // Any nonzero int decodes as true, which matches the 1 or 0 written for this
                    // flag.
                    tm.isRemoteControl = source.readInt() != 0;

                    // The count written before the entries says how many resources follow in the
                    // parcel.
                    int nResources = source.readInt();
                    tm.resources.clear();
                    for (int i = 0; i < nResources; i++)
                    {
                        // Each MediaResource reads its own fields from the current parcel
                        // position, so its reader must consume exactly what its writeToParcel
                        // wrote, or the artwork count read next is wrong.
                        MediaResource resource = MediaResource.CREATOR.createFromParcel(source);
                        tm.resources.add(resource);
                    }
                    // The same counter is reused for the artwork count. The artwork list is not
                    // cleared first, because a newly constructed instance starts with an empty
                    // list.
                    nResources = source.readInt();
                    for (int i = 0; i < nResources; i++)
                    {
                        ArtworkResource resource = ArtworkResource.CREATOR.createFromParcel(source);
                        tm.artwork.add(resource);
                    }
                        
                    return tm;
                }

                @Override
                public TrackMetadata[] newArray(int size)
                {
                    return new TrackMetadata[size];
                }
            };

    @Override
    public int describeContents()
    {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(title);
        parcel.writeString(albumArtist);
        parcel.writeString(trackArtist);
        parcel.writeString(album);
        parcel.writeString(iconURL);
        parcel.writeString(artworkURL);
        parcel.writeString(deviceID);
        parcel.writeString(nodeID);
        parcel.writeLong(artworkCacheID);
        parcel.writeInt(preferredResource);
        parcel.writeString(date);
        parcel.writeString(genre);
        parcel.writeString(composer);
        parcel.writeInt(originalTrackNumber);
        parcel.writeString(upnpClass);
        parcel.writeInt(playlistPosition);
        parcel.writeInt(playlistCount);
        parcel.writeInt(isRemoteControl ? 1 : 0);
        
        // Each list is written as its size followed by its entries, which lets the reader know
        // when to stop. Both lists must be non-null here because size() is called on them
        // directly.
        parcel.writeInt(resources.size());
        for (int i = 0; i < resources.size(); i++)
        {
            // Nested entries share the same flags and parcel, in list order, which is the order
            // createFromParcel rebuilds them in.
            resources.get(i).writeToParcel(parcel, flags);
        }
        parcel.writeInt(artwork.size());
        for (int i = 0; i < artwork.size(); i++)
        {
            artwork.get(i).writeToParcel(parcel, flags);
        }
    }

    public void addResource(MediaResource mediaResource)
    {
        resources.add(mediaResource);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String string)
    {
        this.title = string;
    }

    public String getAlbum()
    {
        return album;
    }

    public void setAlbum(String value)
    {
        this.album = value;
    }

    public String getArtworkURL()
    {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL)
    {
        this.artworkURL = artworkURL;
    }

    public String getAlbumArtist()
    {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist)
    {
        this.albumArtist = albumArtist;
    }

    public String getTrackArtist()
    {
        return trackArtist;
    }

    public void setTrackArtist(String trackArtist)
    {
        this.trackArtist = trackArtist;
    }

    /**
     * Takes the given list reference as it is. A null list stays null, and getNativeResource
     * treats it as having no resources.
     */
    public void setResources(List<MediaResource> mediaResources)
    {
        this.resources = mediaResources;
    }

    public void setArtwork(List<ArtworkResource> artworkResources)
    {
        this.artwork = artworkResources;
    }

    public String getIconURL()
    {
        return iconURL;
    }

    public void setIconURL(String string)
    {
        this.iconURL = string;
    }

    public String getDeviceID()
    {
        return deviceID;
    }

    public void setDeviceID(String value)
    {
        this.deviceID = value;
    }

    public String getNodeID()
    {
        return nodeID;
    }

    public void setNodeID(String value)
    {
        this.nodeID = value;
    }

    public void setPreferredResource(int value)
    {
        this.preferredResource = value;
    }

    public int getPreferredResource()
    {
        return preferredResource;
    }

    /**
     * Associates client-specified album art with this metadata
     */
    public void setArtworkCacheID(long value)
    {
        this.artworkCacheID = value;
    }

    public List<MediaResource> getResources()
    {
        return resources;
    }

    public List<ArtworkResource> getArtwork()
    {
        return artwork;
    }

    /**
     * Appends to the current artwork list, which may be one a caller passed to setArtwork.
     */
    public void addArtworkResource(String url, String profileID)
    {
        this.artwork.add(new ArtworkResource(url, profileID));
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getDate()
    {
        return date;
    }

    public void setGenre(String genre)
    {
        this.genre = genre;
    }

    public String getGenre()
    {
        return genre;
    }

    public void setOriginalTrackNumber(int originalTrackNumber)
    {
        this.originalTrackNumber = originalTrackNumber;
    }

    public int getOriginalTrackNumber()
    {
        return originalTrackNumber;
    }

    public void setComposer(String composer)
    {
        this.composer = composer;
    }

    public String getComposer()
    {
        return composer;
    }

    public String getUpnpClass()
    {
        return upnpClass;
    }

    public void setUpnpClass(String upnpClass)
    {
        this.upnpClass = upnpClass;
    }

    public int getPlaylistPosition()
    {
        return playlistPosition;
    }

    public int getPlaylistCount()
    {
        return playlistCount;
    }

    /**
     * Position and count are set in one call, so they are updated together and never separately.
     */
    public void setPlaylistPosition(int position, int count)
    {
        this.playlistPosition = position;
        this.playlistCount = count;
    }
    
    /**
     * gets the 'native' version of the resource, or if it cannot be determined,
     * whatever the server put first
     */
    public MediaResource getNativeResource()
    {
        // A null or empty resource list gives null rather than an exception.
        if (resources == null || resources.size() == 0)
        {
            return null;
        }
        // Returns the first resource, in list order, that is not transcoded. For example, with
        // [transcoded A, original B, original C] it returns B.
        for (MediaResource resource : resources)
        {
            if (!resource.isTranscoded())
            {
                return resource;
            }
        }
        // When every entry is transcoded, it falls back to the first one. For example, with
        // [transcoded A, transcoded B] it returns A.
        return resources.get(0);
    }

    /**
     * if true, then this track is controlled by remote transport and we will get updated by seek and other instructions
     */
    public void setIsRemoteControl(boolean value)
    {
        this.isRemoteControl = value;
    }
    
    /**
     * Returns the flag that setIsRemoteControl set, or that was restored from a parcel, and false
     * by default.
     */
    public boolean getIsRemoteControl()
    {
        return this.isRemoteControl;
    }
}
