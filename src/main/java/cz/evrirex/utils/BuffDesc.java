package cz.evrirex.utils;

/**
 * Administration of buffer
 */
public class BuffDesc
	{
    /**
     * The window runs from first to last. One cursor, current, serves both writing and reading, so
     * call rewind between them.
     */
    private byte [] data;   // Buffer
    private int first;      // Start position
    private int last;       // Stop position
    private int current;    // Current position

    /**
     * Create buffer
     * @param buff buffer
     * @param fill start of using
     * @param maxLength size of used part
     */
    public BuffDesc( byte [] buff, int fill, int maxLength )
    	{
    	data = buff;
    	current = first = fill;
    	last = fill + maxLength;
    	}
    
    /**
     * Restart by begin
     */
    public void rewind() { current = first; }

    /**
     * Add byte to buffer
     * @param b byte to buffer
     * @return true when success
     */
    public boolean add( byte b )
    	{
    	// When the window is full, the byte is dropped and false is returned. Otlv ignores this
    	// result.
    	if ( current < last ) { data[ current++ ] = b; return true; }
    	else return false;
    	}
    
    /**
     * Get byte from buffer
     * @return byte from buffer
     * @throws Exception when cannot return byte (out of buffer)
     */
    public byte get() throws Exception
    	{
    	// Reading past last throws a plain Exception, which Otlv.getVariable catches.
    	if ( current < last ) return data[ current++ ];
    	else throw new Exception();
    	}
    
    /**
     * Length of unsing part buffer
     * @return number in buffer
     */
    public int length() { return current - first; }
    
    
    /**
     * Return length of free part of buffer
     * @return number of free bytes
     */
    public int space() { return last - current; }
	}
