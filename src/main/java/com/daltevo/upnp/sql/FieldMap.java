/*
 * Holds a lookup from UPnP property names such as dc:title to column names, tagged with the DIDL
 * class string that each subclass passes to the constructor. Subclasses register their entries in
 * their constructors through addField. SqlSelectorWriter then calls getFieldName to turn a search
 * property into a column, and gets null when the property was never registered.
 */
package com.daltevo.upnp.sql;

import java.util.HashMap;

public class FieldMap
{
    public class FieldEntry
    {
        private String fieldName;
        private String upnpName;
        private boolean isID;

        public FieldEntry(String fieldName, String upnpName, boolean isID)
        {
            this.fieldName = fieldName;
            this.upnpName = upnpName;
            this.isID = isID;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public String getUpnpName()
        {
            return upnpName;
        }

        public boolean isID()
        {
            return isID;
        }
    }

    /**
     * Keyed by the UPnP name, so registering the same name twice replaces the earlier entry.
     */
    HashMap<String, FieldEntry> fieldMap = new HashMap<String, FieldEntry>();
    private String didlType;
    
    public FieldMap(String didlType)
    {
        this.didlType = didlType;
    }
    
    public String getDidlType()
    {
        return didlType;
    }

    /**
     * isID is stored on the entry, but getFieldName reads only the column name.
     */
    public void addField(String upnpName, String fieldName, boolean isID)
    {
        FieldEntry fieldEntry = new FieldEntry(fieldName, upnpName, isID);
        fieldMap.put(upnpName, fieldEntry);
    }

    /**
     * Shorthand for a non-ID field; every subclass here registers its fields this way.
     */
    public void addField(String upnpName, String fieldName)
    {
        addField(upnpName, fieldName, false);
    }

    public String getFieldName(String upnpSelector)
    {
        FieldEntry entry = fieldMap.get(upnpSelector);
        // Unknown selectors give null, which SqlSelectorWriter.hasField uses to tell mapped
        // properties from unmapped ones.
        return entry != null ? entry.fieldName : null;
    }

}
