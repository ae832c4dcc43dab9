/*
 * Maps lower-case element names to handlers that say whether an element can hold children and
 * which child elements it accepts. The constructor registers shared handler instances for groups
 * of names drawn from the static name arrays. getInstance looks a name up without regard to case
 * and falls back to a new default ElementHandler for unregistered names. Each handler it returns
 * is given this factory first.
 */
package com.apple.itunes.epubtoolkit.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ElementHandlerFactory {

	/**
	 * Keys are lower-case, and several names map to the same handler object.
	 */
	private Map<String, ElementHandler> elementHandlerMap = new HashMap<String, ElementHandler>();

	protected static final String[] HTML_CONTENT = new String[] {
		"head", "body"
	};
	protected static final String[] HEAD_CONTENT = new String[] {
		"title", "base"
	};
	protected static final String[] HEAD_MISC = new String[] {
		"script", "style", "meta", "link", "object"
	};

	protected static final String[] HEAD = concatStringArray( HEAD_CONTENT, HEAD_MISC );

	protected static final String[] HEADING = new String[] {
		"h1", "h2", "h3", "h4", "h5", "h6"
	};

	protected static final String[] LIST = new String[] {
		"ul", "ol"
	};
	protected static final String[] PREFORMATTED = new String[] {
		"pre"
	};

	protected static final String[] FONTSTYLE = new String[] {
		"tt", "i", "b", "big", "small", "u"
	};
	protected static final String[] PHRASE = new String[] {
		"em", "strong", "dfn", "code", "samp", "kbd", "var", "cite", "abbr", "acronym"
	};
	protected static final String[] SPECIAL = new String[] {
		"a", "img", "object", "br", "script", "map", "q", "sub", "sup", "span",
		"bdo"
	};
	protected static final String[] FORMCTL = new String[] {
		"input", "select", "textarea", "label", "button"
	};
	/**
	 * INLINE holds 32 names: 6 font-style, 10 phrase, 11 special and 5 form-control names.
	 */
	protected static final String[] INLINE = concatStringArray( FONTSTYLE, PHRASE, SPECIAL, FORMCTL );

	protected static final String[] BLOCK = concatStringArray( HEADING, LIST, PREFORMATTED, new String[] {
		"p", "dl", "div", "noscript", "blockquote", "form", "hr",
		"table", "fieldset", "address"
	} );

	/**
	 * FLOW joins the 19 block names with the 32 inline names, 51 in all.
	 */
	protected static final String[] FLOW = concatStringArray( BLOCK, INLINE );

	protected static final String[] PRE_EXCLUSION = new String[] {
		"img", "object", "big", "small", "sub", "sup"
	};

	public ElementHandlerFactory() {
		// Headings, paragraphs and other text-level containers share one handler built with the
		// INLINE list.
		ElementHandlerRestricted elementHandler = new ElementHandlerRestricted( INLINE );
		for ( String elementName : concatStringArray( FONTSTYLE, PHRASE, HEADING ) ) {
			elementHandlerMap.put( elementName, elementHandler );
		}
		elementHandlerMap.put( "sub", elementHandler );
		elementHandlerMap.put( "sup", elementHandler );
		elementHandlerMap.put( "span", elementHandler );
		elementHandlerMap.put( "bdo", elementHandler );
		elementHandlerMap.put( "address", elementHandler );
		elementHandlerMap.put( "a", elementHandler );
		elementHandlerMap.put( "p", elementHandler );
		elementHandlerMap.put( "q", elementHandler );
		elementHandlerMap.put( "dt", elementHandler );
		elementHandlerMap.put( "label", elementHandler );
		elementHandlerMap.put( "legend", elementHandler );
		elementHandlerMap.put( "caption", elementHandler );

		// div, ins, del, dd, li and the table cells share a handler built with the FLOW list,
		// which passes it both block and inline names.
		elementHandler = new ElementHandlerRestricted( FLOW );
		elementHandlerMap.put( "div", elementHandler );
		elementHandlerMap.put( "ins", elementHandler );
		elementHandlerMap.put( "del", elementHandler );
		elementHandlerMap.put( "dd", elementHandler );
		elementHandlerMap.put( "li", elementHandler );
		elementHandlerMap.put( "th", elementHandler );
		elementHandlerMap.put( "td", elementHandler );

		// ol and ul share a handler built with the single name li.
		elementHandler = new ElementHandlerRestricted( new String[] {
			"li"
		} );
		elementHandlerMap.put( "ol", elementHandler );
		elementHandlerMap.put( "ul", elementHandler );

		// Void elements get the empty handler, which refuses every kind of child.
		ElementHandlerEmpty emptyElementHandler = new ElementHandlerEmpty();
		elementHandlerMap.put( "area", emptyElementHandler );
		elementHandlerMap.put( "link", emptyElementHandler );
		elementHandlerMap.put( "img", emptyElementHandler );
		elementHandlerMap.put( "param", emptyElementHandler );
		elementHandlerMap.put( "hr", emptyElementHandler );
		elementHandlerMap.put( "input", emptyElementHandler );
		elementHandlerMap.put( "col", emptyElementHandler );
		elementHandlerMap.put( "base", emptyElementHandler );
		elementHandlerMap.put( "meta", emptyElementHandler );
		elementHandlerMap.put( "br", emptyElementHandler );

		// option, textarea and title accept children in general but no child element.
		ElementHandlerNoElementChildren noElementHandler = new ElementHandlerNoElementChildren();
		elementHandlerMap.put( "option", noElementHandler );
		elementHandlerMap.put( "textarea", noElementHandler );
		elementHandlerMap.put( "title", noElementHandler );
	}

	public ElementHandler getInstance( String elementName ) {
		if ( elementName == null ) {
			throw new IllegalArgumentException( "Parameter elementName cannot be null." );
		}

		// Lookup lowercases the name, so "P" and "p" resolve to the same handler. An unregistered
		// name such as "table" gets a fresh default handler on each call.
		ElementHandler handler = elementHandlerMap.get( elementName.toLowerCase() );
		if ( handler == null ) {
			handler = new ElementHandler();
		}

		// The factory is set on every call, including on shared instances taken from the map.
		handler.setFactory( this );
		return handler;
	}

	/**
	 * Copies the arrays in argument order and keeps duplicates, e.g. {"a"} and {"b","a"} give
	 * {"a","b","a"}.
	 */
	protected static String[] concatStringArray( String[]... arrays ) {
		List<String> buffer = new ArrayList<String>();

		for ( String[] currentArray : arrays ) {
			for ( int j = 0; j < currentArray.length; j++ ) {
				buffer.add( currentArray[j] );
			}
		}

		String[] result = new String[buffer.size()];
		return buffer.toArray( result );
	}
}
