package com.apple.itunes.epubtoolkit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.Books;
import com.apple.itunes.epubtoolkit.model.ContainerDocument;
import com.apple.itunes.epubtoolkit.model.NCXNavPoint;
import com.apple.itunes.epubtoolkit.model.OPFDocument;

/** The XPath rules the model classes rest on, through those classes. */
class XPathFactoryTest {
    @TempDir
    File dir;

    Document parse(String xml) throws Exception {
        File file = new File(dir, "doc.xml");
        Books.write(file, xml);
        return XMLUtilities.createDocument(file);
    }

    @Test
    void prefixesMatchWithOrWithoutANamespaceAndUnboundOnesMatchNothing() throws Exception {
        String rootfile = "<rootfiles><rootfile full-path=\"a.opf\"/><rootfile full-path=\"b.opf\"/></rootfiles></container>";
        assertEquals(2, new ContainerDocument(parse("<container>" + rootfile)).getRootFiles().size());
        assertEquals(2, new ContainerDocument(parse("<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">" + rootfile))
                .getRootFiles().size());

        Element navPoint = parse("<navPoint><navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint>").getRootElement();
        assertNull(new NCXNavPoint(navPoint).getText());
        assertEquals("One", new NCXNavPoint(navPoint).getLabel());
    }

    @Test
    void quotedValuesAndCaseFoldingInExpressions() throws Exception {
        OPFDocument opf = new OPFDocument(parse("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata>"
                + "<meta name=\"Cover\" content=\"img\"/></metadata><manifest><item id=\"img\" href=\"it's &amp; a.png\" media-type=\"image/png\"/>"
                + "<item id=\"x\" href=\"a&amp;b.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine/></package>"));

        assertEquals("img", opf.getCoverItem().getId());
        assertNull(opf.getManifestItem("it's"));
        assertEquals("x", opf.getManifestItemByHref("a&b.xhtml").getId());
        List<?> items = new XPathFactory().selectNodes("//*[local-name()='item']/@id", opf.getDocument());
        assertEquals(2, items.size());
        assertTrue(XMLUtilities.documentToString(opf.getDocument()).contains("href=\"a&amp;b.xhtml\""));
    }
}
