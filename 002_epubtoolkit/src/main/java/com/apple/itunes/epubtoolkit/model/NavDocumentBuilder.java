package com.apple.itunes.epubtoolkit.model;

import org.jdom2.Document;
import org.jdom2.Element;

public class NavDocumentBuilder {

	/**
	 * Each navigation kind with the OPF XPath that locates its reference in the package document.
	 */
	public enum NavType {

		NCX("ncx", "/opf:package/opf:spine/@toc"),
		XHTML("xhtml", "/opf:package/opf:manifest/opf:item[@properties='nav']/@id");

		public final String name;
		public final String xpath;

		private NavType(final String name, final String xpath) {
			this.name = name;
			this.xpath = xpath;
		}

	}


	/**
	 * @return An NCX document if the root element is "ncx", otherwise an
	 *         XHTML navigation document.
	 */
	public static NavDocument getNav(final Document doc) {

		Element root = doc.getRootElement();

		// Any root other than "ncx", including an unexpected one, is treated as XHTML navigation.
		if (NavType.NCX.name.equals(root.getName())) {
			return new NCXDocument(doc);
		} else {
			return new HtmlNavDocument(doc);
		}
	}


}
