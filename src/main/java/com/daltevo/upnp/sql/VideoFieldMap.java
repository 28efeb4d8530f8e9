/*
 * Maps search properties for video items; only dc:title is mapped, to title.
 */
package com.daltevo.upnp.sql;

public class VideoFieldMap extends FieldMap
{
    public VideoFieldMap()
    {
        super("object.item.videoItem");
        
        addField("dc:title", "title");
    }
}
