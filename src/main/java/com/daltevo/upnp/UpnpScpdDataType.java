/*
 * Data types an SCPD state variable can declare, plus UnknownType.
 */
package com.daltevo.upnp;

public enum UpnpScpdDataType {
	UnknownType, StringType, UI1Type, UI2Type, UI4Type, I1Type, I2Type, I4Type, IntType, R4Type, R8Type, NumberType, Fixed14_4Type, FloatType, CharType, DateType, DateTimeType, DateTimeTzType, TimeType, TimeTzType, BooleanType, BinBase64Type, BinHexType, UriType, UuidType,

}
