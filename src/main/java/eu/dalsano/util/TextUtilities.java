/*
 * Static text helpers that share no state: joining a collection, formatting an epoch-seconds
 * string as a French date, turning HTML into plain text, and replacing non-ASCII bytes with
 * spaces.
 */
package eu.dalsano.util;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Application wide text related utilities.
 *
 */
public final class TextUtilities {
	
	
	private TextUtilities(){}
		
	/**
	 * A null or empty collection gives ""; otherwise, for example, [a, b] with ", " gives "a, b".
	 * A null first element throws NullPointerException, while later nulls are appended as "null".
	 */
	public static String join(Collection<?> pColl, String separator)
    {
        if  (pColl == null || pColl.isEmpty()) {
			return ""; //$NON-NLS-1$
		}

        Iterator<?> iter = pColl.iterator();

        StringBuilder buffer = new StringBuilder(iter.next().toString());

        while (iter.hasNext())
        {
            buffer.append(separator).append(iter.next());
        }

        return buffer.toString();
    }
	
	public static String jolieDate(String maDate) {
		SimpleDateFormat formatter = new java.text.SimpleDateFormat("EEEE d MMMM yyyy 'à' HH:mm"); //$NON-NLS-1$
		
		// The input is whole seconds since the epoch, scaled to milliseconds; a non-numeric string
		// throws NumberFormatException.
		long dateLong = Long.parseLong(maDate) * 1000L;
		Date theDate = new java.util.Date(dateLong);
		
		String jolieString = ""; //$NON-NLS-1$
		
		// Hours and minutes are read in the default time zone, so a time of exactly midnight there
		// prints only the day, e.g. "lundi 1 janvier 2024".
		if (theDate.getHours() == 0 && theDate.getMinutes() == 0) {
			formatter = new java.text.SimpleDateFormat("EEEE d MMMM yyyy"); //$NON-NLS-1$
			jolieString = formatter.format(theDate);	
		}
		else {
			jolieString = formatter.format(theDate);
		}
				
		return jolieString;
	}
	
	public static String convertHtmlToText(String input) {
		
		String theOut = null;
	
        // The reluctant match removes each tag up to its first '>'; because '.' excludes newlines,
        // a tag spanning lines stays in the text.
        theOut = input.replaceAll("\\<.*?>","");  //$NON-NLS-1$//$NON-NLS-2$
        theOut = theOut.replaceAll("&eacute;", "é");  //$NON-NLS-1$//$NON-NLS-2$
        theOut = theOut.replaceAll("&egrave;", "è");  //$NON-NLS-1$//$NON-NLS-2$
        theOut = theOut.replaceAll("&ecirc;", "ê");  //$NON-NLS-1$//$NON-NLS-2$
        
        // On remplace &euro; et &quot; de façon à avoir du information légible
        theOut = theOut.replaceAll("&euro;", "€");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&quot;", "\"");  //$NON-NLS-1$//$NON-NLS-2$  
        theOut = theOut.replaceAll("&oelig;", "œ");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&nbsp;", " ");  //$NON-NLS-1$//$NON-NLS-2$
        theOut = theOut.replaceAll("&copy;", "©");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&reg;", "®");  //$NON-NLS-1$//$NON-NLS-2$ 
        
        theOut = theOut.replaceAll("&Egrave;", "È");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&Eacute;", "É");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&Ecirc;", "Ê");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&agrave;", "à");  //$NON-NLS-1$//$NON-NLS-2$ 
        theOut = theOut.replaceAll("&acirc;", "â");  //$NON-NLS-1$//$NON-NLS-2$ 
        
            
	return theOut;
	}
	
	
	public static String removeNonUtf8CompliantCharacters( String inString ) {
	    if (null == inString ) return null;
	    // Bytes come from the platform default charset; with UTF-8, "é" becomes two negative bytes
	    // and so two spaces.
	    byte[] byteArr = inString.getBytes();
	    for ( int i=0; i < byteArr.length; i++ ) {
	        byte ch= byteArr[i];
	         // replace bytes outside the ASCII range with a space
	         if ( ch < 0 )
	         {
	            byteArr[i]=32;
	        }
	    }
	    String utf8compliant = new String( byteArr );
	    try {
			utf8compliant= new String( byteArr ,"ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	// We log a printstackTrack but forget if fail
		}
		return utf8compliant;
	}
	
}
