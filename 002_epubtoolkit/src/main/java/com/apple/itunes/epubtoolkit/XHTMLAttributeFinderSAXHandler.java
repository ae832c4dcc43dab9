package com.apple.itunes.epubtoolkit;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * SAXHandler that searches a given set of attributes
 */
public class XHTMLAttributeFinderSAXHandler extends XHTMLSAXHandler
{

	private Set<String> attributeNamesSet;
	private boolean exists = false;
	
	/**
	 * Constructor which initializes the given set of attributes whose existence has to checked in the HTML
	 * document.
	 * 
	 * @param attributeNamesToSearch
	 *            A set of attribute names to search for in the HTML
	 */

	public XHTMLAttributeFinderSAXHandler(Set<String> attributeNamesToSearch)
	{
		attributeNamesSet = new HashSet<String>();
		for( String attributeName : attributeNamesToSearch )
		{
			// Names are lowercased on both sides, so the match ignores case.
			attributeNamesSet.add( attributeName.toLowerCase() );
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Stops checking once any listed attribute has been seen; the result only ever goes from
		// false to true.
		if( exists ) return;

		for( int i=0 ; i<attributes.getLength() ; i++ )
		{
			String attribute = attributes.getQName(i);
			if( attribute != null && attributeNamesSet.contains(attribute.toLowerCase()) )
			{
				exists = true;
			}
		}
	}
	
	/**
	 * @return exists whether the attribute specified exists in the document or not
	 */
	public boolean hasAttribute()
	{
		return exists;
	}

}
