/*
 * Maps search properties for music genre containers; only dc:title is mapped, to name.
 */
package com.daltevo.upnp.sql;

public class GenreFieldMap extends FieldMap
{
    public GenreFieldMap()
    {
        super("object.container.genre.musicGenre");
        
        addField("dc:title", "name");
    }
}
