/*
 * Maps search properties for generic containers to columns; dc:title and upnp:artist both resolve
 * to artist.
 */
package com.daltevo.upnp.sql;

public class AlbumArtistsFieldMap extends FieldMap
{
    public AlbumArtistsFieldMap()
    {
        super("object.container");
        
        addField("dc:title", "artist");
        addField("upnp:album", "album");
        addField("upnp:artist", "artist");
    }

}
