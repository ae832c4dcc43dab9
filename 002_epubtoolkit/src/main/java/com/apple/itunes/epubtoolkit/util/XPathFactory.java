package com.apple.itunes.epubtoolkit.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;

/**
 * Runs XPath 1.0 expressions (with Jaxen's extra functions such as lower-case) over a live jdom2
 * tree, returning the real nodes in document order. A prefix bound to the empty namespace matches
 * elements and attributes in no namespace; an expression using an unbound prefix matches nothing.
 */
public class XPathFactory {
	/**
	 * A quoted literal, or a prefix before a name test (not an axis such as "child::").
	 */
	private static final Pattern LITERAL_OR_PREFIX = Pattern.compile("('[^']*'|\"[^\"]*\")|(?<![\\w.:-])([A-Za-z_][\\w.-]*):(?![:])");

	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

	public void addNamespace(String prefix, String uri) {
		// A null URI is stored as "", which binds the prefix to no namespace.
		namespaces.put(prefix, uri == null ? "" : uri);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> selectNodes(String xpath, Object context) {
		XPathExpression<Object> expression = compile(xpath);
		// An unbound prefix gives an empty list. The cast is unchecked, so T must fit the kind of
		// node the expression selects.
		return expression == null ? new ArrayList<T>() : (List<T>) expression.evaluate(context);
	}

	public Object selectSingleNode(String xpath, Object context) {
		XPathExpression<Object> expression = compile(xpath);
		return expression == null ? null : expression.evaluateFirst(context);
	}

	/**
	 * Binds the prefixes the expression uses; returns null when one of them is unbound.
	 */
	private XPathExpression<Object> compile(String xpath) {
		List<Namespace> bound = new ArrayList<Namespace>();
		StringBuffer rewritten = new StringBuffer();
		Matcher matcher = LITERAL_OR_PREFIX.matcher(xpath);
		while (matcher.find()) {
			String prefix = matcher.group(2);
			String replacement = matcher.group();
			// The xml prefix is always bound in XPath and is left as written.
			if (prefix != null && !"xml".equals(prefix)) {
				String uri = namespaces.get(prefix);
				if (uri == null) {
					return null;
				}
				if (uri.isEmpty()) {
					// The prefix and its colon are dropped, so "x:item" becomes "item" and matches
					// elements in no namespace.
					replacement = "";
				} else {
					bound.add(Namespace.getNamespace(prefix, uri));
				}
			}
			// quoteReplacement keeps a "$" or "\" in a literal from being read as a group
			// reference.
			matcher.appendReplacement(rewritten, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(rewritten);
		// fpassthrough returns nodes of every kind. No variables are bound.
		return org.jdom2.xpath.XPathFactory.instance().compile(rewritten.toString(), Filters.fpassthrough(), null, bound);
	}
}
