package com.daltevo.upnp;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

/**
 * Parses an HTTP Range request header into byte ranges stored as pairs in ranges. The even index
 * is the start and the odd index is one past the end.
 */
public class RequestRange {
  Vector<Long> ranges = new Vector<Long>();
  
  public Vector<Long> getRanges() { return ranges; }
  public int getNumberOfRanges() { return ranges.size() / 2; }
  public long getRangeStart( int range ) { return ranges.get( range * 2 ); }
  public long getRangeLength( int range ) { return ranges.get( range * 2 + 1 ) - ranges.get( range * 2 ); }
  public long getRangeEnd( int range ) { return ranges.get( range * 2 + 1 ); }
  
  long fileLength; // if known at creation time
  /**
   * Example with fileLength 1000: "bytes=0-499,-200" gives [0,500) and [800,1000). Ranges that
   * come out empty are dropped rather than rejected, so isEmptyRange can be true after a
   * successful parse.
   */
  public void parse( String httpRange, long fileLength ) throws ParseException {
    ranges.setSize( 0 );
    this.fileLength = fileLength;
    // there must be at least one range
    try {
      int c;
      StringReader reader = new StringReader( httpRange );
      // Has to start with "bytes="
      if ( !Expect( reader, "bytes=" ) ) throwParseException();
      do {
        c = reader.read();
        if ( c == '-' ) {
          // range form -n
          // this form means a range with the last n bytes
          long last = 0;
          for ( c = reader.read(); c >= '0' && c <= '9'; c = reader.read() ) {
            last = last * 10 + c - '0';
          }
          // A suffix longer than the file is clamped to start at 0, and "-0" yields nothing.
          long first = fileLength - last;
          long limit = fileLength;
          if ( first < 0 ) first = 0;
          if ( first == limit ) continue;
          ranges.add( first );
          ranges.add( limit );
        }
        else if ( c < '0' || c > '9' ) throwParseException();
        else {
          // ranges of form a-b or a-
          long first = c - '0';
          for ( c = reader.read(); c >= '0' && c <= '9'; c = reader.read() ) {
            first = first * 10 + c - '0';
          }
          if ( c != '-' ) throwParseException();
          long limit = 0;
          c = reader.read();
          // the range ends at EOF or ','
          if ( c == ',' || c == -1 ) limit = fileLength;
          else for ( ; c >= '0' && c <= '9'; c = reader.read() ) {
            limit = limit * 10 + c - '0';
          }
          // range array is one past the last location actually available
          ++limit;
          // A start past the end, as in "bytes=2000-" for a 1000-byte file, clamps to an empty
          // range and is dropped. A start after the end, as in "bytes=500-100", is an error.
          if ( first > fileLength ) first = fileLength;
          if ( limit > fileLength ) limit = fileLength;
          if ( limit - first < 0 ) throwParseException();
          if ( limit == first ) continue;
          ranges.add( first );
          ranges.add( limit );
        }
      } while ( c == ',' );
      // Anything after the last range other than end of input is rejected, including a space after
      // a comma.
      if ( c != -1 ) throwParseException();
    } catch ( IOException e ) {
      throwParseException();
    }
  }
  
  public boolean isEmptyRange() { return ranges.size() == 0; }
  
  private void throwParseException() throws ParseException {
    throw new ParseException( "Illegal Range spec.", 0 );
  }

  private boolean Expect(StringReader reader, String string) throws IOException {
    for ( int i = 0; i < string.length(); ++i ) {
      int c = reader.read();
      if ( c != string.charAt( i ) ) return false;
    }
    return true;
  }

  /**
   * For [0,500) with fileLength 1000 this yields "bytes 0-499/1000".
   */
  public String getContentRangeDescription( int range ) {
    // ranges are represented as begin-end where end is one past the end
    long begin = ranges.get( range * 2 );
    long end = ranges.get( range * 2 + 1 ) - 1;
    return "bytes " + Long.toString( begin ) + '-' + Long.toString( end ) + '/' + Long.toString( fileLength );
  }
}
