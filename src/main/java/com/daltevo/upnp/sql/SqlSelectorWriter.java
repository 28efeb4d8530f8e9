/*
 * Collects the text of an SQL selection fragment, together with the values bound to its ?
 * placeholders, as expression nodes write themselves into it. Property names are turned into
 * columns through the FieldMap. getFilterString and getFilterParams are read once writing has
 * finished. Their orders line up because appendOperator adds one ? and one parameter together.
 */
package com.daltevo.upnp.sql;

import java.util.ArrayList;

public class SqlSelectorWriter
{
    /**
     * Values for the ? placeholders in sb, in the order appendOperator added them.
     */
    ArrayList<String> parameters = new ArrayList<String>();
    FieldMap fieldMap;
    StringBuilder sb;
    String itemClass;

    public SqlSelectorWriter(FieldMap fieldMap)
    {
        this.fieldMap = fieldMap;
        sb = new StringBuilder();
    }

    public SqlSelectorWriter(String itemClass)
    {
        this.itemClass = itemClass;
        sb = new StringBuilder();
    }

    public String getFieldName(String upnpSelector)
    {
        return fieldMap.getFieldName(upnpSelector);
    }

    public void append(String s)
    {
        sb.append(s);
    }

    public void appendOperator(String fieldName, String operator, String parameter)
    {
        // An unmapped name gives null here, which StringBuilder writes as the text null;
        // ContainsExpression calls hasField before reaching this.
        sb.append(getFieldName(fieldName));
        sb.append(operator);
        sb.append("?");
        parameters.add(parameter);
    }

    /**
     * Lets ContainsExpression and ExistsExpression pick a constant condition when the property has
     * no column.
     */
    public boolean hasField(String propertyName)
    {
        return getFieldName(propertyName) != null;
    }

    public String getFilterString()
    {
        return sb.toString();
    }

    public String[] getFilterParams()
    {
        // The array is sized to fit, so toArray fills and returns this same array; it is empty
        // when no operator was written.
        String[] result = new String[parameters.size()];
        return parameters.toArray(result);
    }
}
