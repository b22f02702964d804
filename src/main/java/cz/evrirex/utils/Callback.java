/*
 * Declares one callback method taking an integer action and an object.
 */
package cz.evrirex.utils;

public interface Callback
	{
	public abstract void action( int action, Object reason );
	}
