/*
 * Maps search properties for audio albums to columns: dc:title to album, and upnp:author and
 * upnp:artist both to artist.
 */
package com.daltevo.upnp.sql;

public class AlbumFieldMap extends FieldMap
{
    public AlbumFieldMap()
    {
        super("object.container.audioAlbum");
        
        addField("dc:title", "album");
        addField("upnp:author", "artist");
        addField("upnp:artist", "artist");
    }
}
