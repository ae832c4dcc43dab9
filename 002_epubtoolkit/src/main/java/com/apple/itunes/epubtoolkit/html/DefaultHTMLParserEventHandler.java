package com.apple.itunes.epubtoolkit.html;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Keeps a stack of open elements to balance start and end tags, and wraps loose text in the configured text parent
 * element, before passing the events on to the HTML event handler.
 */
class DefaultHTMLParserEventHandler implements HTMLParserEventHandler {

	/**
	 * Receives the balanced event stream; it must be set before any event arrives.
	 */
	private HTMLEventHandler htmlEventHandler;
	/**
	 * Open elements in order, with the innermost last. Hermit elements are never pushed.
	 */
	private final List<String> stack = new ArrayList<String>();
	private final ElementHandlerFactory factory = new ElementHandlerFactory();
	private String textParentElement;
	/**
	 * True while text at top level is already inside the text parent element, so no second wrapper
	 * is opened.
	 */
	private boolean textWrapped = false;

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// // public methods
	// ////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void close() {
		// Closes all still-open elements innermost first, with a null context because no source
		// position exists.
		for ( int i = (stack.size() - 1); i >= 0; i-- ) {
			String stackElement = this.popStack();
			this.htmlEventHandler.handleEndElement( stackElement, null );
		}
	}

	@Override
	public void handleStartElement( String elementName,
		Attributes attributes,
		boolean hermitElement,
		HTMLEventContext context ) {

		// Implicitly closes open elements that cannot contain the incoming one. For example, a "p"
		// arriving inside a "p" closes the first.
		while ( this.shouldPopStackElementOnStartElement( elementName ) ) {
			String stackElement = this.popStack();

			// reset the text container state appropriately
			if ( (this.textParentElement != null) &&
					this.textParentElement.equalsIgnoreCase( stackElement ) ) {
				this.textWrapped = false;
			}

			this.htmlEventHandler.handleEndElement( stackElement, context );
		}

		// Check that characters are wrapped in an appropriate tag (we may have even just popped that tag off the stack)
		if ( (this.textWrapped == false) && (this.textParentElement != null) && (!this.textParentElement.isEmpty()) ) {
			if ( this.textParentElement.equalsIgnoreCase( elementName ) ) {
				// The incoming element is the text parent itself, so following text is wrapped by it.
				this.textWrapped = true;
			} else if ( this.stack.isEmpty() ) {
				// Wrapping is considered only at top level, where no open ancestor already holds
				// the element.
				ElementHandler handler           = this.factory.getInstance( elementName );
				ElementHandler textParentHandler = this.factory.getInstance( this.textParentElement );

				// Open the text parent only if the incoming element cannot contain it but fits inside it
				if ( (!handler.acceptsChildElement( this.textParentElement )) &&
						textParentHandler.acceptsChildElement( elementName ) ) {

					// Start off the text container tag and stack and pass it into handleStartElement
					this.handleStartElement( this.textParentElement, new AttributesImpl(), false, context );
				}
			}
		}

		ElementHandler elementHandler = this.factory.getInstance( elementName );
		// Elements whose handler takes no children are treated as self-contained even if the
		// source left them open.
		boolean isHermitElement = (hermitElement || (!elementHandler.acceptsChildren()));

		if ( !isHermitElement ) {
			this.pushStack( elementName );
		}

		this.htmlEventHandler.handleStartElement( elementName, attributes, isHermitElement, context );
	}

	private boolean shouldPopStackElementOnStartElement( String elementName ) {

		String stackElement = this.peekStack();
		if ( stackElement == null ) {
			return false;
		}

		ElementHandler handler = this.factory.getInstance( stackElement );
		if ( !handler.acceptsChildren() ) {
			// if current stack element cannot hold child elements and thus must be popped off the stack, then pop it off.
			return true;
		} else if ( !handler.acceptsChildElement( elementName ) ) {
			// if current stack element doesn't accept the incoming elementName, then pop it off.
			return true;
		}

		// if we get here, then the stack element checks out so exit without popping the stack element off
		return false;
	}

	@Override
	public void handleEndElement( String elementName, HTMLEventContext context ) {

		// End tags with nothing open are dropped silently.
		if ( this.stack.size() < 1 ) {
			return;
		}

		String stackElement = this.peekStack();

		// Check if stack element is same as end element. If so, simply pop off the tag and output.
		boolean elementsAreEqual = elementName.equalsIgnoreCase( stackElement );
		if ( elementsAreEqual ) {
			this.popStack();

			// reset the text container state if current end tag is the current wrapping container.
			if ( this.textWrapped && elementName.equalsIgnoreCase( this.textParentElement ) ) {
				this.textWrapped = false;
			}

			// Since this endElement matches the stack, output it.
			this.htmlEventHandler.handleEndElement( elementName, context );
			return;
		}

		// Ok, elementName and stack element don't match so check the existence of current end element in stack. If
		// present, keep popping off stack and output end elements until we've popped off element. If not present,
		// output a start element before the end element.
		boolean stackContainsElement = this.stackContainsIgnoreCase( elementName );
		// A mismatched end tag closes every element above its match. Searching from the top hits
		// the innermost instance if the name appears twice.
		if ( stackContainsElement ) {
			// The elementName is somewhere in the stack. Simply pop and output until element is popped and output.
			// Need to loop backwards here in case for whatever reason there are multiple tag instances placed in
			// the stack.
			for ( int i = (this.stack.size() - 1); i >= 0; i-- ) {
				String currentElement = this.stack.get( i );
				this.stack.remove( i );

				if ( currentElement.equalsIgnoreCase( elementName ) ) {
					// reached requested element in stack. Exit the loop and output the end element
					break;
				}

				// reset text container state if currentElement is the same as the passed in elementName
				if ( this.textWrapped && elementName.equalsIgnoreCase( currentElement ) ) {
					this.textWrapped = false;
				}

				// Output end element readied for output to leave behind it better tag nesting
				this.htmlEventHandler.handleEndElement( currentElement, context );
			}
		} else {
			// The elementName was never opened, so output a matching start element before its end element.
			this.htmlEventHandler.handleStartElement( elementName, new AttributesImpl(), false, context );
		}

		// reset text container state
		if ( this.textWrapped && elementName.equalsIgnoreCase( this.textParentElement ) ) {
			this.textWrapped = false;
		}

		// output the end element
		this.htmlEventHandler.handleEndElement( elementName, context );
	}

	private boolean stackContainsIgnoreCase( String elementName ) {
		for ( String currentElement : this.stack ) {
			if ( currentElement.equalsIgnoreCase( elementName ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleText( String text, HTMLEventContext context ) {
		// Loose top-level text opens the text parent first, so it is never emitted outside it.
		if ( (this.textWrapped == false) &&
			 (this.textParentElement != null) &&
			 (!this.textParentElement.isEmpty()) &&
			 this.stack.isEmpty() ) {

			// Start off the text container tag and stack and pass it into handleStartElement
			this.handleStartElement( this.textParentElement, new AttributesImpl(), false, context );
		}

		// output the text
		this.htmlEventHandler.handleText( text, context );
	}

	@Override
	public void handleComment( String text, HTMLEventContext context ) {
		this.htmlEventHandler.handleComment( text, context );
	}

	@Override
	public void handleDTD( String dtdDefinition, HTMLEventContext context ) {
		this.htmlEventHandler.handleDTD( dtdDefinition, context );
	}

	@Override
	public void handleDocumentDeclaration( String declaration, HTMLEventContext context ) {
		this.htmlEventHandler.handleDocumentDeclaration( declaration, context );
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// // protected methods
	// ////////////////////////////////////////////////////////////////////////////////////////////

	// peek at top of stack but do not remove
	protected String peekStack() {
		int size = this.stack.size();
		if ( size < 1 ) {
			return null;
		}
		return this.stack.get( size - 1 );
	}

	// pop from end of stack
	protected String popStack() {
		int size = this.stack.size();
		if ( size < 1 ) {
			return null;
		}
		return this.stack.remove( size - 1 );
	}

	// push to end of stack
	protected void pushStack( String element ) {
		this.stack.add( element );
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// // getters && setters
	// ////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public HTMLEventHandler getHtmlEventHandler() {
		return htmlEventHandler;
	}

	@Override
	public void setHtmlEventHandler( HTMLEventHandler htmlEventHandler ) {
		this.htmlEventHandler = htmlEventHandler;
	}

	@Override
	public void setTextParentElement( String value ) {
		this.textParentElement = value;
	}
}
