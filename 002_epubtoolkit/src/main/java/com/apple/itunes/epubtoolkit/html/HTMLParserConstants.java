/*
 * Numeric codes for the HTML tokenizer: token kinds, then lexical states, then a printable image
 * for each token kind. Token kinds and lexical states are separate numbering schemes, so equal
 * values such as EOF and DEFAULT never clash.
 */
package com.apple.itunes.epubtoolkit.html;

public interface HTMLParserConstants {

	int EOF = 0;
	int DOCUMENT_DECLARATION_BEGIN = 1;
	int DOCUMENT_DECLARATION_DEFINITION = 2;
	int DOCUMENT_DECLARATION_END = 3;
	int DTD_BEGIN = 4;
	int DTD_DEFINITION = 5;
	int DTD_END = 6;
	int COMMENT_BEGIN = 7;
	int COMMENT_END = 8;
	int COMMENT_TEXT_CHAR = 9;
	/**
	 * Kinds 11 to 14 have no named constant; tokenImage shows they are the space, tab, newline and
	 * carriage return allowed after this token, and 18 to 21 repeat that after
	 * ELEMENT_START_BEGIN.
	 */
	int ELEMENT_CLOSE_BEGIN = 10;
	int ELEMENT_CLOSE_END = 15;
	int ELEMENT_CLOSE_IDENTIFIER = 16;
	int ELEMENT_START_BEGIN = 17;
	int ELEMENT_START_END_QUICK_CLOSE = 22;
	int ELEMENT_START_END = 23;
	int ELEMENT_IDENTIFIER = 24;
	int EQUALS = 25;
	int STRING_LITERAL_DOUBLE_QUOTE = 26;
	int STRING_LITERAL_SINGLE_QUOTE = 27;
	int TEXT = 28;

	int DEFAULT = 0;
	int IN_DOCUMENT_DECLARATION = 1;
	int IN_DTD = 2;
	int IN_COMMENT = 3;
	int IN_ELEMENT_CLOSE_BEGIN = 4;
	int IN_ELEMENT_START_BEGIN = 5;

	/**
	 * Indexed by token kind: tokenImage[ELEMENT_START_END] is the literal ">". Quoted entries are
	 * fixed text, while angle-bracketed entries name tokens whose text varies.
	 */
	String[] tokenImage = {
		"<EOF>",
		"<DOCUMENT_DECLARATION_BEGIN>",
		"<DOCUMENT_DECLARATION_DEFINITION>",
		"\">\"",
		"<DTD_BEGIN>",
		"<DTD_DEFINITION>",
		"\">\"",
		"\"<!--\"",
		"\"-->\"",
		"<COMMENT_TEXT_CHAR>",
		"<ELEMENT_CLOSE_BEGIN>",
		"\" \"",
		"\"\\t\"",
		"\"\\n\"",
		"\"\\r\"",
		"\">\"",
		"<ELEMENT_CLOSE_IDENTIFIER>",
		"\"<\"",
		"\" \"",
		"\"\\t\"",
		"\"\\n\"",
		"\"\\r\"",
		"<ELEMENT_START_END_QUICK_CLOSE>",
		"\">\"",
		"<ELEMENT_IDENTIFIER>",
		"\"=\"",
		"<STRING_LITERAL_DOUBLE_QUOTE>",
		"<STRING_LITERAL_SINGLE_QUOTE>",
		"<TEXT>"
	};

}
