/*
 * Maps search properties for generic containers to columns: dc:title to composer, upnp:album to
 * album.
 */
package com.daltevo.upnp.sql;

public class AlbumComposerFieldMap extends FieldMap
{
    public AlbumComposerFieldMap()
    {
        super("object.container");
        
        addField("dc:title", "composer");
        addField("upnp:album", "album");
    }

}
