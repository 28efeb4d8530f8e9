/*
 * Converts values of one UPnP data type between Java objects and their text form. The constructor
 * picks an ArgumentConverter for the given data type and keeps it, and the instance's ToString and
 * FromString delegate to that converter. Numeric, boolean, date and time, hex-binary, string, URI
 * and UUID types each get their own pair of conversions, and any data type the switch does not
 * list fails at construction. Name, direction and isDidl are plain public fields, and the date and
 * time conversions share the class-wide format objects.
 */
package com.daltevo.upnp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PreparedScpdArgument {
    /**
     * These five formats are static and shared by every instance and converter. Patterns without Z
     * work in the default time zone, and those with Z write offsets such as +0100.
     */
    public static SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat ISO8601DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat ISO8601DATETIMETZFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static SimpleDateFormat ISO8601TIMEFORMAT = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat ISO8601TIMETZFORMAT = new SimpleDateFormat("HH:mm:ssZ");

    /**
     * ToString turns a Java value into its text form, and FromString parses text back, throwing
     * ParseException where the format can fail.
     */
    abstract static class ArgumentConverter {
        public abstract String ToString(Object argument);
        public abstract Object FromString(String argument) throws ParseException;
    }

    public String name;

    public boolean isDidl;
    /**
     * Chosen once in the constructor from dataType and never changed afterwards.
     */
    private ArgumentConverter converter;

    public UpnpScpdActionArgumentDirection direction;
    public UpnpScpdDataType dataType;

    /**
     * Sets up the converter through the one-argument constructor first, so an unsupported type
     * throws before the name and direction are stored.
     */
    public PreparedScpdArgument(UpnpScpdDataType type, String name, UpnpScpdActionArgumentDirection direction)
    {
        this(type);
        this.name = name;
        this.direction = direction;
    }

    public PreparedScpdArgument(UpnpScpdDataType type)
    {
        this.dataType = type;
        // Each case builds an anonymous converter; types that share a body, such as R4Type and
        // FloatType, share one case.
        switch (type)
        {
            // Strings pass through unchanged in both directions.
            case StringType:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return (String)argument;
                    }

                    @Override
                    public Object FromString(String argument) {
                        return argument;
                    }
                };
                break;

            // UI1 and UI2 parse into Integer, and ToString accepts any Number.
            case UI1Type:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        return Integer.parseInt(argument);
                    }
                };
                break;

            case UI2Type:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        return Integer.parseInt(argument);
                    }
                };
                break;

            // ToString masks to 32 unsigned bits, so int -1 gives 4294967295; FromString parses as
            // long and narrows, so 4294967295 comes back as int -1.
            case UI4Type:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        Long lv = v.longValue() & 0xFFFFFFFFL;
                        return lv.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        // Unsigned 32-bit values are kept in an int
                        return (int) Long.parseLong(argument);
                    }
                };
                break;

            // Parses as int and narrows to Byte; for example, "-5" gives Byte -5.
            case I1Type:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        return (byte) Integer.parseInt(argument);
                    }
                };
                break;

            // Same as I1, but narrowed to Short.
            case I2Type:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        return (short) Integer.parseInt(argument);
                    }
                };
                break;

            // Unlike the other integer types, ToString casts to Integer, so the argument must be
            // exactly an Integer.
            case I4Type:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Integer v = (Integer)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) {
                        return Integer.parseInt(argument);
                    }
                };
                break;

            // Parses into Float, and ToString uses the Number's own toString.
            case R4Type:
            case FloatType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return Float.parseFloat(argument);
                    }
                };
                break;

            // Parses into Double.
            case R8Type:
            case NumberType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Number v = (Number)argument;
                        return v.toString();
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return Double.parseDouble(argument);
                    }


                };
                break;

            // Date-only values use yyyy-MM-dd; parseObject returns a Date and throws
            // ParseException on text it cannot parse.
            case DateType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ISO8601DATEFORMAT.format((Date)argument);
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return ISO8601DATEFORMAT.parseObject(argument);
                    }
                };
                break;

            // Date and time without a zone, read and written in the default time zone.
            case DateTimeType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ISO8601DATETIMEFORMAT.format((Date)argument);
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return ISO8601DATETIMEFORMAT.parseObject(argument);
                    }
                };
                break;

            // Date and time with the zone offset written by the Z pattern.
            case DateTimeTzType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ISO8601DATETIMETZFORMAT.format((Date)argument);
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return ISO8601DATETIMETZFORMAT.parseObject(argument);
                    }
                };
                break;

            // Time of day only, without a zone.
            case TimeType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ISO8601TIMEFORMAT.format((Date)argument);
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return ISO8601TIMEFORMAT.parseObject(argument);
                    }
                };
                break;

            // Time of day with a Z-style offset.
            case TimeTzType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ISO8601TIMETZFORMAT.format((Date)argument);
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return ISO8601TIMETZFORMAT.parseObject(argument);
                    }
                };
                break;

            // Writes 1 or 0; when parsing, only the exact string 1 gives true and any other text
            // gives false.
            case BooleanType:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        Boolean v = (Boolean)argument;
                        return v ? "1" : "0";
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return argument.equals("1");
                    }
                };
                break;

            // Lower-case hex, two characters per byte.
            case BinHexType:
                converter = new ArgumentConverter() {

                    static final String hex = "0123456789abcdef";

                    @Override
                    public String ToString(Object argument) {

                        byte[] data = (byte[])argument;


                        StringBuilder sb = new StringBuilder(data.length * 2);

                        for (int ix =0; ix < data.length; ++ix) {
                            byte v = data[ix];

                            // Masking after the shift removes sign extension: byte -1 (0xFF)
                            // shifts to -1, masks to 15, and gives ff.
                            sb.append(hex.charAt((v>>4) & 0xf));
                            sb.append(hex.charAt(v & 0xf));
                        }

                        return sb.toString();
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {

                        // One byte for every two characters; an odd trailing character is ignored,
                        // so 5 characters give 2 bytes.
                        byte[] data = new byte[argument.length()/2];

                        int ix = 0;
                        for (int dx = 0; dx < data.length; ++dx) {
                            char v1, v2;

                            v1 = argument.charAt(ix); ++ix;
                            v2 = argument.charAt(ix); ++ix;

                            // High nibble first: A3 gives 10 * 16 + 3 = 163, stored as byte -93.
                            data[dx] = (byte)(ToNibble(v1) * 16 + ToNibble(v2));
                        }
                        return data;
                        }
                };
                break;

            // URIs pass through as strings without any checking.
            case UriType:
                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return (String)argument;
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return argument;
                    }
                };

                break;

            // UUID.fromString throws IllegalArgumentException, not ParseException, on malformed
            // text.
            case UuidType:

                converter = new ArgumentConverter() {
                    @Override
                    public String ToString(Object argument) {
                        return ((UUID)argument).toString();
                    }

                    @Override
                    public Object FromString(String argument) throws  ParseException {
                        return UUID.fromString(argument);
                    }
                };

                break;

            // Any data type without a case fails here, at construction.
            default:
                throw new RuntimeException("Unsupported argument data type.");
        }

    }

    /**
     * Accepts 0-9, a-f and A-F and returns 0 to 15; any other character throws ParseException with
     * offset 0.
     */
    static byte ToNibble (char c) throws ParseException {
        byte b;
        if (c >= '0' && c <= '9')
        {
            b = (byte)(c - '0');
        }
        else if (c >= 'a' && c <= 'f')
        {
            b = (byte)( 10 + (c - 'a'));
        }
        else if (c >= 'A' && c <= 'F')
        {
            b = (byte)( 10 + (c - 'A'))        ;
        }
        else
        {
            throw new ParseException("Invalid hex string.", 0);
        }

        return b;
    }

    /**
     * Delegates to the converter; a value of the wrong Java type fails with ClassCastException
     * from the converter's cast.
     */
    public String ToString(Object argument) {
        return converter.ToString(argument);
    }

    /**
     * Delegates to the converter; the numeric converters throw NumberFormatException on bad text
     * rather than ParseException.
     */
    public Object FromString(String argument) throws  ParseException
    {
        return converter.FromString(argument);
    }
}
