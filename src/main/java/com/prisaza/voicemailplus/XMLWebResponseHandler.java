package com.prisaza.voicemailplus;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
  
/**
 * Provides collection mapping services to parses XML web-service response messages 
 */
public final class XMLWebResponseHandler extends DefaultHandler {
	/**
	 * Pseudo attribute name under which element text is stored, sharing the map with real
	 * attribute names.
	 */
	String CHARS = "!chars!";
	/** XML Element Map - maps XML element keys to a map of Name and value attribute pairs */
	Map<String,TreeMap<String,String>> XMLMap =  new TreeMap<String,TreeMap<String,String>>(); 
	/** Used to make all XMLMap keys globally unique by attaching their parent keys before them */
	StringBuilder CurrKey = new StringBuilder( 256 );  
	/** Current XML element map being used by the XML parser */
	TreeMap<String,String> CurrMap;
	
	
	private static String fixKey( String key ) {
		// Prefixes a ':' so callers may pass "a:b" or ":a:b"; keys are paths built from local
		// names, like ":response:status".
		return ( null == key || key.length() <= 0 || ':' == key.charAt( 0 ) ? key : ":" + key );
	}
	
	/**
	 * Gets the charecters between the specified element tags
	 * @param key - Element key 
	 * @return - Return matching chars or null
	 */
	public String getChars( String key ) {
		String rc = null;
		final Map<String,String> map = XMLMap.get( fixKey( key ) );
		if( null != map ) {
			rc = map.get( CHARS );
		}
		return rc;
	}

	/**
	 * Gets the value of of Attribute key {attr}
	 * @param key - key to search XML Map for
	 * @param attr - key of attribute to get
	 * @return - Return matching attribute or null
	 */
	public String getAttr( String key, String attr ) {
		String rc = null;
		final Map<String,String> map = XMLMap.get( fixKey( key ) );
		if( null != map ) {
			rc = map.get( attr );
		}		
		return rc;
	}
	
	/**
	 * Checks for character string equal to {compareTxt}
	 * @param key - Node key to search for
	 * @param compareTxt - character string to match
	 * @return - true if a match is found, else false
	 */
	public boolean charsEqual( String key, final String compareTxt ) {
		final String chars = getChars( key );
		return ( null != chars && null != compareTxt && chars.equals( compareTxt ) );
	}

	/**
	 * Checks for attribute value equal to {compareTxt}
	 * @param key - Node key to search for
	 * @param attr - attribute name to match
	 * @param compareTxt - String to match
	 * @return - true if a match is found, else false
	 */
	public boolean attrEquals( String key, String attr, final String compareTxt ) {
		final String attrVal = getAttr( key, attr );
		return ( null != attrVal && null != compareTxt && attrVal.equals( compareTxt ) );
	}
	
	/**
	 * Checks for attribute value containing {compareTxt}
	 * @param key - Node key to search for
	 * @param attr - attribute name to match
	 * @param compareTxt - CharSequence to search for
	 * @return - true if a match is found, else false
	 */
	public boolean attrContains( String key, String attr, final CharSequence compareTxt ) {
		final String attrVal = getAttr( key, attr );
		return ( null != attrVal && null != compareTxt && attrVal.contains( compareTxt ) );
	}

	/**
	 * Clean up for a new XML Parse 
	 */
	@Override
	public void startDocument() {
		XMLMap.clear();
		CurrKey.setLength( 0 );
		CurrMap = null;
	}
	
	/**
	 * Maps attributes to elements that are unique by key
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// Add to key special instance char and append to element name
		CurrKey.append( ':' ).append( localName );
		
		// Create new map 
		CurrMap = XMLMap.get( CurrKey.toString() );
		if( null == CurrMap ) {
			CurrMap = new TreeMap<String,String>();
			// Repeated elements with the same path share one map, so later attributes and text
			// overwrite earlier ones.
			XMLMap.put( CurrKey.toString(), CurrMap );
		}
		
		// Text of an earlier element with the same path is replaced by this element's text
		CurrMap.remove( CHARS );
		// Map attributes to current key, if any attribute are listed
		getElementAttrs( uri, localName, qName, attrs );
	}
  
	/**
	 * Removes the last element name from the current key
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		final int cutPoint = CurrKey.lastIndexOf( ":" );
		if( -1 < cutPoint ) {
			// Drops only the last ":name" segment, restoring the parent element's path.
			CurrKey.setLength( cutPoint );
		}
		else {
			Log.e( "XML", "End-element parse error [key:" + CurrKey +"]" );
		}
		// Clear reference to current element map
		CurrMap = null;
	}
	
	/**
	 * Stores the character string in the current element map
	 */
	@Override
	public void characters( char[] ch, int start, int length) {
		final String txt = new String( ch, start, length );
		if( null != CurrMap ) {
			// The parser may split an element's text across several calls, so pieces are joined.
			final String prev = CurrMap.get( CHARS );
			CurrMap.put( CHARS, null == prev ? txt : prev + txt );
		}
	}    
  
	/**
	 * Gets each attribute name and value currently being parsed from the XML response and stores
	 * them in the current element map
	 * @param uri - URI of parsed XML tree
	 * @param localName - Current element name
	 * @param qName - Qualified element name
	 * @param attrs - Current element's attributes
	 */
	private void getElementAttrs( String uri, String localName, String qName, Attributes attrs ) {
		final int attrCnt = attrs.getLength();
		// Note: The map is already sorted, no need to sort here
		for( int i = 0; i < attrCnt; i += 1 ) {
			final String attr = attrs.getLocalName( i );
			final String val =  attrs.getValue( i );
			// Keys are local names, so attributes differing only in namespace overwrite each
			// other.
			CurrMap.put( attr, val );
		}
	}
}
