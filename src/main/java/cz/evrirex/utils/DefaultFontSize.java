/*
 * Looks up a UIManager font size by key, returning 12 when absent.
 */
package cz.evrirex.utils;

import java.awt.Font;

import javax.swing.UIManager;

public class DefaultFontSize
	{
	public static int getFontSize( String s )
		{
		Font f = (Font)UIManager.getDefaults().get( s );
		if ( f == null ) return 12;
		else return f.getSize();
		}
	}
