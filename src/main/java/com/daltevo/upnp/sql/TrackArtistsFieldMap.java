/*
 * Maps search properties for generic containers to columns: dc:title to title, and upnp:author and
 * upnp:artist to artist.
 */
package com.daltevo.upnp.sql;

public class TrackArtistsFieldMap extends FieldMap
{
    public TrackArtistsFieldMap()
    {
        super("object.container");

        addField("dc:title", "title");
        addField("upnp:author", "artist");
        addField("upnp:artist", "artist");
    }
}
