/*
 * Maps search properties for audio items to the title, album, composer (from upnp:author), track
 * and artist columns.
 */
package com.daltevo.upnp.sql;

public class TrackFieldMap extends FieldMap
{
    public TrackFieldMap()
    {
        super("object.item.audioItem");

        addField("dc:title", "title");
        addField("upnp:album", "album");
        addField("upnp:author", "composer");
        addField("upnp:originalTrackNumber", "track");
        addField("upnp:artist", "artist");
    }
}
