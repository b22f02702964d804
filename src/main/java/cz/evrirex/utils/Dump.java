/*
 * Formats bytes as a hex dump: each line holds an eight-digit hex offset, up to 16 bytes in hex,
 * then the same bytes as characters between bars.
 */
package cz.evrirex.utils;

public class Dump
	{
	private static final int LINE_LENGTH = 79;
	
    private static char toAscii( byte b )
    	{
    	int bt = b & 0xff;
    	// Control codes and bytes 127 and above show as a dot.
    	if ( bt < 32 || bt >= 127 ) return '.';
    	else return (char)bt;
    	}
    
    private static void printBytes( byte [] data, StringBuffer sb, int pos, int count )
    	{
    	while ( count-- > 0 ) sb.append( String.format( " %02x", data[ pos++ ] & 0xff) );
    	}
    
    public static String hexDump( byte [] data, int fill )
    	{
    	// Sized for LINE_LENGTH characters per 16-byte line, with two spare lines.
    	StringBuffer sb = new StringBuffer( ( ( fill / 16 ) + 2 ) * LINE_LENGTH );
    	int address = 0;
    	int pos = 0;
    	while ( fill > 0 )
	    	{
	    	int cnt = Math.min( fill, 16 );
       		sb.append( String.format("%08x:", address ) );
       		printBytes( data, sb, pos, cnt );
       		// Three spaces per missing byte keep the character column aligned on a short last
       		// line.
       		for ( int tmpcnt = 16 - cnt; tmpcnt-- > 0; ) sb.append("   " );
       		sb.append("  |");
       		for ( int tmpcnt = cnt; tmpcnt-- > 0; ) sb.append( toAscii( data[ pos++ ] ) );
       		for ( int tmpcnt = 16 - cnt; tmpcnt-- > 0; ) sb.append(" " );
       		sb.append("|\n");
       		fill -= cnt;
       		address += cnt;
    		}
    	return sb.toString();
    	}
	}
