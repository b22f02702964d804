/*
 * Formats millisecond durations as text by integer division into hours, minutes and seconds, and
 * measures elapsed time from the system clock.
 */
package cz.evrirex.utils;

public class TimeConv
	{
	public static String secs2hours( long milis )
		{
		// Takes milliseconds and drops the part below one second: 3725999 gives 1:02:05.
		int sec = (int)( milis / 1000 );
		int h = sec / 3600;
		sec = sec % 3600;
		int m = sec / 60;
		int s = sec % 60;
		return String.format( "%d:%02d:%02d", h, m, s );
		} // secs2hours
	
	public static long timeFromCurrent( long t )
		{
		// Milliseconds elapsed since t, with t read earlier from currentTimeMillis.
		return System.currentTimeMillis() - t;
		}
	
    public static String milisecs2hours( long milis )
    	{
        int ms = (int)( milis % 1000 );
        int sec = (int)( milis / 1000 );
        int h = sec / 3600;
        sec = sec % 3600;
        int m = sec / 60;
        int s = sec % 60;
        return String.format( "%d:%02d:%02d.%03d", h, m, s, ms );
    	} // milisecs2hours
    
    public static String milsec2sec( long milis )
        {
    	int ms = (int)( milis % 1000 );
    	int s = (int)( milis / 1000 );
        return String.format( "%d.%03d", s, ms );
        } // milsec2sec
    
    public static String milsec2hours( long milis )
        {
        int ms = (int)( milis % 1000 );
        int sec = (int)( milis / 1000 );
        int h = sec / 3600;
        sec = sec % 3600;
        int m = sec / 60;
        int s = sec % 60;
        // Zero leading fields are dropped and the text has a space on each side: 65432 gives "
        // 1:05.432 ".
        if ( h > 0 ) return String.format( " %d:%02d:%02d.%03d ", h, m, s, ms );
        else if ( m > 0 ) return String.format( " %d:%02d.%03d ", m, s, ms );
        else return String.format( " %d.%03d ", s, ms );
        } // milsec2hours
	}
