package cz.evrirex.nep;

import cz.evrirex.utils.BuffDesc;

import java.net.Inet4Address;
import java.net.UnknownHostException;

/**
 * Coding and decoding of one NEP message
 */
public class Otlv
	{
	/**
	 * First byte of an item: bit 7 selects a 14-bit OID, bit 6 says an index follows, and the low
	 * 6 bits hold the OID or its high bits.
	 */
	private final static byte LONG_OID = (byte)0x80;	// OID size > 6 bits
	private final static byte IDX_PRESENT = (byte)0x40;	// index follows
	private final static byte LONG_IDX = (byte)0x80;	// long index
	private final static byte LONG_TYPE = (byte)0x80;	// long type follows
	private final static byte LONG_LEN =(byte)0x80;		// long len follows
	private final static int NO_IDX = -1;

	// Types

	public final static byte T_STRING = 0;
	public final static byte T_OCTETS = 1;
	public final static byte T_UNUMBER = 2;
	public final static byte T_NUMBER = 3;
	public final static byte T_IP = 4;
	public final static byte T_FLOAT = 5;
	public final static byte T_OID = 6;
	public final static byte T_NULL = 7;
	
	public final static int MSGTYPE = 0x3f;
	public final static int MSG_GET = 1;
	public final static int MSG_GETNEXT = 2;
	public final static int MSG_SET = 3;
	public final static int MSG_RESPONSE = 4;
	public final static int MSG_TRAP = 5;
	public final static int MSG_INFO = 6;
	public final static int MSG_CFG_REQ = 7;

	public int oid;
	public int index;
	public int type;
	public int len;
	public byte [] data;

	private byte [] preklad = new byte [ 4 ];

	private BuffDesc bd;

	/**
	 * Creating
	 * @param buff buffer
	 * @param fill start of buffer
	 * @param maxLength maximal length 
	 */
	public Otlv(byte [] buff, int fill, int maxLength ) { bd = new BuffDesc( buff,fill,maxLength ); }

	/**
	 * Length of message
	 * @return length
	 */
	public int length() { return bd.length(); }

	/**
	 * Put short to bd
	 * @param s number (index or length)
	 */
	private void putShort( int s )
		{
		// Values up to 127 take one byte. Larger values take two: the high byte has bit 7 set and
		// carries bits 8 to 14. For example, 300 becomes 0x81 0x2c. Bits above 0x7fff are lost.
		if (s > 127) bd.add( (byte)( LONG_TYPE | ( ( s >> 8 ) & 0x7f ) ) );
		bd.add( (byte)( s & 0xff ) );
		}

	/**
	 * Put oid to bd
	 */
	public void putOID()
		{
		byte obyte = 0;
		if ( index != NO_IDX ) obyte = IDX_PRESENT;
		if ( oid < 64 )
			{
			obyte |= (byte)oid;
			bd.add( obyte );
			}
		else
			{
			bd.add( (byte)( LONG_OID | obyte | ( ( oid >> 8 ) & 0x3f ) ) );
			bd.add( (byte)( oid & 0xff ) );
			}
		if ( index != NO_IDX )
			putShort( index );
		// The short form packs the type into the high nibble and the length (0 to 15) into the low
		// nibble; for example, T_NUMBER with 2 bytes gives 0x32. Otherwise a type byte with bit 7
		// set is followed by the length.
		if ( type <= 7 && len < 16 )
			bd.add( (byte)( ( type << 4 ) | len ) );				// Coding Type + len
		else
			{
			bd.add( (byte)( type | LONG_TYPE ) );
			putShort( len );
			}
		for ( int idx = 0; idx < len; idx++ ) // Put data to message
			bd.add( data[ idx ] );
		}

	/**
	 * Put Null
	 * @param noid oid in message
	 */
	public void putNull( int noid ) { putNull( noid, NO_IDX ); }

	/**
	 * Put Null
	 * @param noid oid in message
	 * @param nidx index in message
	 */
	public void putNull( int noid, int nidx )
		{
		oid = noid;
		index = nidx;
		type = T_NULL;
		len = 0;
		putOID();
		}

	/**
	 * Put String
	 * @param noid oid in message
	 * @param s string
	 */
	public void putString( int noid, String s ) { putString( noid, NO_IDX, s ); }
	
	/**
	 * Put String
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param s string
	 */
	public void putString( int noid, int nidx, String s )
		{
		// Each char keeps only its low 8 bits.
		data = new byte[ s.length() ];
		for ( int i = 0; i < s.length(); i++ )
			data[ i ] = (byte)s.charAt( i );
		oid = noid;
		index = nidx;
		len = s.length();
		type = T_STRING;
		putOID();
		// data is reset after writing, so the decode methods do not see these bytes.
		data = null;
		}

	/**
	 * Put Octets to message
	 * @param noid oid in message
	 * @param d data
	 */
	public void putOctets( int noid, byte [] d ) { putOctets( noid, NO_IDX, d ); }

	/**
	 * Put Octets to message
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param d data
	 */
	public void putOctets( int noid, int nidx, byte [] d )
		{
		oid = noid;
		index = nidx;
		len = d.length;
		type = T_OCTETS;
		data = d;
		putOID();
		data = null;
		}

	/**
	 * Put Int to message
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param n data
	 */
	public void putInt( int noid, int nidx, int n )
		{
		int cnt = 4;
		oid = noid;
		index = nidx;
		data = preklad;
		type = T_NUMBER;
		len = 0;
		// Zero is special-cased: the shift loops below would never end on 0. It is written as one
		// byte.
		if ( n == 0 ) cnt = 1;
		else
			{
			if ( n < 0 )
				{
				// Drops leading bytes while the top 9 bits are equal, leaving the shortest
				// two's-complement big-endian form. For example, -1 gives 0xff, and 200 gives 0x00
				// 0xc8 because 0xc8 alone would read as negative.
				while ( ( n & 0xff800000L ) == 0xff800000L ) { cnt--; n <<= 8; }
				}
			else
				{
				while ( ( n & 0xff800000L ) == 0 ) { cnt--; n <<= 8; }
				}
			}
		while ( cnt-- != 0 )
			{
			preklad[ len++ ] = (byte)( n >> 24 );
			n <<= 8;
			}
		putOID();
		}

	/**
	 * Put unsigned to message
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param n number
	 */
	public void putUnsigned( int noid, int nidx, int n )
		{
		int cnt = 4;
		oid = noid;
		index = nidx;
		data = preklad;
		type = T_UNUMBER;
		len = 0;
		if ( n == 0 ) cnt = 1;
		else
			{
			// Drops leading zero bytes only; 200 gives 0xc8. A negative int always takes all 4
			// bytes.
			while ( ( n & 0xff000000L ) == 0 ) { cnt--; n <<= 8; }
			}
		while ( cnt-- != 0 )
			{
			preklad[ len++ ] = (byte)( n >> 24 );
			n <<= 8;
			}
		putOID();
		}

	/**
	 * Put Int to message
	 * @param noid oid in message
	 * @param n number
	 */
	public void putInt( int noid, int n ) { putInt( noid, NO_IDX, n ); }
	
	/**
	 * Put unsigned to message
	 * @param noid oid in message
	 * @param n number
	 */
	public void putUnsigned( int noid, int n ) { putUnsigned( noid, NO_IDX, n ); }

	/**
	 * Put IP address to message
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param ipa IP address
	 */
	public void putIpAddress( int noid, int nidx, String ipa )
		{
		Inet4Address addr;
		// A host name is resolved, not only dotted text. If it cannot be resolved, nothing is
		// written.
		try { addr = (Inet4Address)Inet4Address.getByName( ipa ); }
		catch ( UnknownHostException e ) { return; }
		oid = noid;
		index = nidx;
		type = T_IP;
		len = 4;
		data = addr.getAddress();
		putOID();
		}
	
	/**
	 * Put IP address to message
	 * @param noid oid in message
	 * @param ipa IP address
	 */
	public void putIpAddress( int noid, String ipa ) { putIpAddress( noid, NO_IDX, ipa ); }

	/**
	 * Put float to message
	 * @param noid oid in message
	 * @param nidx index in message
	 * @param f float number
	 */
	public void putFloat( int noid, int nidx, float f )
		{
		byte [] bytes = new byte[ 4 ];
		int bfloat = Float.floatToRawIntBits( f );
		// The float bits are stored most significant byte first, as decodeFloat reads them.
		bytes[0] = (byte)((bfloat >> 24) & 0xff);
		bytes[1] = (byte)((bfloat >> 16) & 0xff);
		bytes[2] = (byte)((bfloat >> 8) & 0xff);
		bytes[3] = (byte)(bfloat & 0xff);
		oid = noid;
		index = nidx;
		type = T_FLOAT;
		len = 4;
		data = bytes;
		putOID();
		}

	/**
	 * Put float to message
	 * @param noid oid in message
	 * @param f float number
	 */
	public void putFloat( int noid, float f ) { putFloat( noid, NO_IDX, f ); }
	
	/**
	 * Flip incoming data to Otlv
	 * @return true when Otlv created
	 */
	public boolean getVariable()
		{
		try
			{
			// Fewer than two bytes cannot hold an item. A truncated item makes bd.get throw, which
			// returns false with the position already advanced.
			if ( bd.space() < 2 ) return false;
			byte bt = bd.get(); // Oid Hi
			if ( (bt & LONG_OID) != 0 ) oid = ( (bt & 0x3f) << 8 ) | ( bd.get() & 0xff );		// Oid Lo	
			else oid = bt & 0x3f;
			if ( (bt & IDX_PRESENT) != 0 ) // Index present
				{
				index = bd.get() & 0xff; // Idx Hi
				// A long index keeps 15 bits from two bytes.
				if ( index >= 128 ) index = ( ( ( index << 8 ) & 0x7fff ) + ( bd.get() & 0xff ) ); // Idx Lo	
				}
			else index = NO_IDX;
			bt = bd.get(); // Type
			// In the long form, the type is in the low 7 bits and the length follows in one or two
			// bytes, as written by putShort.
			if ( (bt & LONG_LEN) != 0 )
				{
				type = bt & 0x7f;
				bt = bd.get(); // Len Hi
				if ( (bt & LONG_LEN) != 0 ) len = ( ( ( bt << 8 ) + ( bd.get() & 0xff ) ) & 0x7fff ); // Len Lo
				else len = bt;
				}
			else { type = ( bt >> 4 ) & 7; len = bt & 0xf; }
			data = new byte [ len ];
			for ( int i = 0; i < len; i++ ) data[ i ] = bd.get();
			return true;
			}
		catch( Exception e ) { return false; }
		}

	/**
	 * Decoding Otlv to long
	 * @return decoded value
	 */
	public long decodeInteger()
		{
		long n = 0;
		// Sign-extends from the first byte, so 0xff 0x38 gives -200. It needs len of at least 1,
		// because data[0] is read.
		if ( ( data[ 0 ] & 0x80 ) != 0 ) n = 0xffffffffffffffffL;
		for ( int i = 0; i < len; i++ ) n = ( n << 8 ) | ( data[ i ] & 0xff );
		return n;
		}

	/**
	 * Decoding Otlv to float
	 * @return decoded value
	 */
	public float decodeFloat()
		{
		// Needs at least 4 bytes; data[0] is taken as the most significant byte.
		int bfloat = ((data[0] & 0xff) << 24) |
        	((data[1] & 0xff) << 16) |
        	((data[2] & 0xff) << 8)  |
        	((data[3] & 0xff));
		return Float.intBitsToFloat(bfloat);
		}
	
	/**
	 * Decoding Otlv to unsigned
	 * @return decoded value
	 */
	public long decodeUnsigned()
		{
		long n = 0;
		// Up to 8 bytes fit in the long without loss.
		for ( int i = 0; i < len; i++ ) n = ( n << 8 ) + ( data[ i ] & 0xff );
		return n;
		}

	/**
	 * Decoding Otlv to string
	 * @return decoded value
	 */
	public String decodeString()
		{
		String s = "";
		// Zero bytes are dropped from the result.
		for ( int i = 0; i < len; i++ ) { if ( data[ i ] != 0 ) s += (char)( data[ i ] & 0xff ); }
		return s;
		}

	/**
	 * Decoding Otlv to string (Null is &lt;null&gt;, octets and other types are hex string)
	 * @return decoded value
	 */
	public String decode()
		{
		String s;
		switch ( type )
			{
			case T_STRING:
				return decodeString();
			case T_NUMBER:
				return String.format( "%d", decodeInteger() );
			case T_UNUMBER:
				return String.format( "%d", decodeUnsigned() );
			case T_FLOAT:
				return String.format( "%f", decodeFloat() );
			case T_IP:
				s = "";
				for ( int i = 0; i < len; i++ )
					{
					s += data[ i ] & 0xff;
					if ( i+1 < len ) s += ".";
					}
				return s;
			case T_NULL:
				return "<null>";
			// Covers T_OCTETS, T_OID and any unknown type.
			default:
				s = "";
				for ( int i = 0; i < len; i++ )
					s += String.format( "0x%02x ",  data[ i ] );
				return s;
			}
		}
	
	/**
	 * Debugging info
	 * @return string include oid, index, type, value
	 */
	public String toString()
		{
		return "OID=" + oid + "  Index=" + index + "  Type=" + type + "  Value=" + decode();
		}
	}
