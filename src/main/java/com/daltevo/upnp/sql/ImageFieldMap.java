/*
 * Maps search properties for image items; only dc:title is mapped, to title.
 */
package com.daltevo.upnp.sql;

public class ImageFieldMap extends FieldMap
{
    public ImageFieldMap()
    {
        super("object.item.imageItem");
        
        addField("dc:title", "title");
    }
}
