/*
 * Describes one playable media resource: its URL, DLNA protocol and flags, MIME type, duration,
 * and audio and video properties. It is built either directly from a URL and MIME type or by
 * parsing the protocolInfo string of a DidlResource. It can be passed between Android components
 * through a Parcel, where the write and read steps must use the same field order.
 */
package com.daltevo.media;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.daltevo.common.Utility;
import com.daltevo.twoplayer.didl.DidlResource;
import com.daltevo.upnp.UpnpContentDirectoryServer;

public class MediaResource implements Parcelable {
    String url;
    String protocol;            // "http-get"
    String mimeType;
    long duration;
    /**
     * Cleared only by the DidlResource constructor, when the protocol token is not "http-get"; the
     * parcel copy carries whatever value was stored.
     */
    boolean valid = true;
    String dlnaFlags;
    boolean isTranscoded;
    private int channels;
    private int sampleFrequency;
    /**
     * Not computed in this class; it is only stored, returned and parcelled.
     */
    private int fitness;
    private int width;
    private int height;

    public MediaResource() {
    }

    public MediaResource(String url, String mimetype, long duration){
        this.url = url;
        this.protocol = "http-get";
        this.mimeType = mimetype;
        this.duration = duration;
        // The flags are looked up by MIME type rather than parsed, and this path marks the
        // resource as not transcoded.
        dlnaFlags = UpnpContentDirectoryServer.getDlnaFeatureInfo(mimetype);
        valid = true;
        isTranscoded = false;
    }

    public void setDlnaFlags(String dlnaFlags){
        this.dlnaFlags = dlnaFlags;
        // DLNA.ORG_CI=1 is the DLNA conversion indicator, so flags such as
        // "DLNA.ORG_PN=MP3;DLNA.ORG_CI=1" mark the resource as transcoded; null flags count as not
        // transcoded.
        isTranscoded = dlnaFlags != null && dlnaFlags.contains("DLNA.ORG_CI=1");
    }

    public MediaResource(DidlResource didlResource){
        url = didlResource.getURL();
        String protocolInfo = didlResource.getProtocolInfo();   // e.g. "http-get:*:audio/x-wav:DLNA.ORG_PN=WAV;DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0d500000000000000000000000000000
                                                                //      http-get:*:audio/wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0"
        valid = true;
        if (protocolInfo != null){
            // protocolInfo has the four colon-separated fields protocol:network:mime:info, so
            // "http-get:*:audio/x-wav:DLNA.ORG_PN=WAV;DLNA.ORG_CI=0" gives protocol "http-get",
            // mimeType "audio/x-wav" and flags "DLNA.ORG_PN=WAV;DLNA.ORG_CI=0". With fewer than
            // four fields, protocol, MIME type and flags stay null and the resource stays valid.
            String[] tokens = protocolInfo.split(":");
            if (tokens.length >= 4){
                // A protocol other than HTTP still fills in the remaining fields; only isValid
                // reports the difference.
                if (!tokens[0].equals("http-get"))
                    valid = false;
                protocol = tokens[0];
                mimeType = tokens[2];
                isTranscoded = tokens[3].contains("DLNA.ORG_CI=1");
                dlnaFlags = tokens[3];
            }
        }

        String duration = didlResource.getDuration();
        // When the DIDL resource gives no duration, the duration stays 0.
        if (duration != null)
            this.duration = Utility.durationToMilliseconds(duration);

        channels = didlResource.getNumberOfAudioChannels();
        sampleFrequency = didlResource.getSampleFrequency();

        String resolution = didlResource.getResolution();
        // Width and height stay 0 when the resolution is missing or cannot be parsed into a Point.
        if (resolution != null){
            Point p = Utility.parseResolution(resolution);
            if (p != null){
                width = p.x;
                height = p.y;
            }
        }
    }

    public boolean isValid(){
        return valid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUrl(){
        return url;
    }

    public String getDlnaProtocol(){
        return protocol;
    }

    public String getDlnaFlags(){
        return dlnaFlags;
    }

    public String getMimeType(){
        return mimeType;
    }

    public long getDuration(){
        return duration;
    }

    public boolean isTranscoded(){
        return isTranscoded;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleFrequency() {
        return sampleFrequency;
    }

    public int getFitness() {
        return fitness;
    }

    public void setFitness(int value) {
        fitness = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format, and createFromParcel reads in exactly the same order,
        // so adding or moving a field needs the same change in both places. Booleans travel as the
        // ints 1 and 0.
        dest.writeString(url);
        dest.writeString(protocol);
        dest.writeString(dlnaFlags);
        dest.writeString(mimeType);
        dest.writeLong(duration);
        dest.writeInt(valid? 1 : 0);
        dest.writeInt(isTranscoded? 1 : 0);
        dest.writeInt(channels);
        dest.writeInt(sampleFrequency);
        dest.writeInt(fitness);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static Creator<MediaResource> CREATOR = new Creator<MediaResource>() {
        @Override
        public MediaResource createFromParcel(Parcel source) {
            // The no-argument constructor leaves every field at its default, and each field is
            // then overwritten from the parcel.
            MediaResource r = new MediaResource();
            r.url = source.readString();
            r.protocol  = source.readString();
            r.dlnaFlags = source.readString();
            r.mimeType = source.readString();
            r.duration = source.readLong();
            r.valid = source.readInt() != 0;
            r.isTranscoded = source.readInt() != 0;
            r.channels = source.readInt();
            r.sampleFrequency = source.readInt();
            r.fitness = source.readInt();
            r.width = source.readInt();
            r.height = source.readInt();
            return r;
        }

        @Override
        public MediaResource[] newArray(int size) {
            return new MediaResource[size];
        }
    };

    public boolean isWmvVideo(){
        // This is an exact, case-sensitive comparison; a null MIME type gives false.
        return mimeType != null && mimeType.equals("video/x-ms-wmv");
    }

}
