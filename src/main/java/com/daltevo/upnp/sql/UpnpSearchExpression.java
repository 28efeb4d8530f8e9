/*
 * Base type for parsed UPnP search criteria. parse builds a tree with UpnpSearchExpressionParser,
 * and each node in that tree either tests a media class or writes SQL selection text into a
 * SqlSelectorWriter.
 */
package com.daltevo.upnp.sql;

public abstract class UpnpSearchExpression
{
    public static UpnpSearchExpression parse(String expression) throws UpnpSearchExpressionParser.ParseException
    {
        UpnpSearchExpressionParser parser = new UpnpSearchExpressionParser(expression);
        return parser.parse();
    }

    public abstract boolean evaluateForMediaClass(String mediaClass);

    public abstract void writeSqlSelection(SqlSelectorWriter writer);
}
