/*
 * Checks the CFI classes in three ways: CFIs for spine items taken from the OPF model, CFIs built
 * from jsoup and JDOM nodes, and parsing of CFI strings in both directions. The expected strings
 * follow the EPUB CFI step rules. Element children take even steps (2, 4, 6 for the first, second
 * and third), and text before, between or after them takes odd steps.
 */
package com.apple.itunes.epubtoolkit.cfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.itunes.epubtoolkit.Books;
import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFDocument;

class CFITest {
    @TempDir
    File dir;

    @Test
    void aSpineItemsCfiPrintsParsesBackAndResolvesToItsItem() throws Exception {
        OPFDocument opf = new EPUBModel(Books.epub3(new File(dir, "b"), Books.chapters(3, 1))).getOPF();

        // c3 is the third itemref and the spine is the package's third child element, which gives
        // /6/6.
        CFI cfi = opf.getSpineItem("c3").getCFI();
        assertEquals("#epubcfi(/6/6)", cfi.toString());
        assertEquals("c3", opf.getManifestItem(new CFI(cfi.toString())).getId());
        // The path after the indirection does not matter for the lookup; the spine step /6/4 alone
        // selects c2.
        assertEquals("c2", opf.getManifestItem(CFIFactory.create("content.opf#epubcfi(/6/4!/4/2[p1]/1:3)")).getId());
        // A step far past the end of the spine finds no item and yields null.
        assertNull(opf.getManifestItem(new CFI("epubcfi(/6/40)")));
        // A non-numeric step is refused by the factory with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CFIFactory.create("epubcfi(/6/x)"));
    }

    @Test
    void documentCfisCountElementAndTextStepsAndRedirect() throws Exception {
        Document doc = Jsoup.parse("<html><body id=b><p>x</p><p id=p2>t1<b>y</b>t2</p>");
        Element p2 = doc.getElementById("p2");

        // p2 is the body's second element child (step 4) and body is html's second (step 4). The
        // range runs from p2 to the text slot after it, /5.
        assertEquals("#epubcfi(/4[b],/4[p2],/5)", CFIFactory.createRange(p2).toString());
        // p2's children are t1, b and t2, so t2 sits at odd step 3, after b at step 2, and 1 is
        // the character offset into it.
        assertEquals("#epubcfi(/4[b]/4[p2]/3:1)", CFIFactory.create((TextNode) p2.childNode(2), 1).toString());
        // For the body itself the shared parent path is empty, so the printed range starts with a
        // comma.
        assertEquals("#epubcfi(,/4[b],/5)", CFIFactory.createRange(doc.body()).toString());
        CFI spineItem = new CFI("epubcfi(/6/4[c])");
        // With a spine item CFI as the base, the document path is appended after the !
        // indirection.
        assertEquals("#epubcfi(/6/4[c]!/4[b]/4[p2])", CFIFactory.create(spineItem, p2).toString());
        assertEquals("#epubcfi(/6/4[c]!/4[b],/4[p2],/5)", CFIFactory.createRange(spineItem, p2).toString());

        org.jdom2.Element root = new org.jdom2.Document(new org.jdom2.Element("html")).getRootElement();
        root.addContent("\n").addContent(new org.jdom2.Element("body"));
        // In JDOM, the newline text before the body element is odd step 1, with offset 0, under
        // the root.
        assertEquals("#epubcfi(/1:0)", CFIFactory.create((org.jdom2.Text) root.getContent(0)).toString());
    }

    @Test
    void parsingRoundTripsEscapesAndRefusesMalformedInput() throws Exception {
        // Square brackets and a comma inside an id assertion are escaped with ^, and printing the
        // parsed value must reproduce the input exactly.
        String escaped = "#epubcfi(/6/4[a^[1^]^,b]!/4[x],/2/1:0,/3:5)";
        assertEquals(escaped, new CFI(escaped).toString());
        assertTrue(CFI.isCFI("book.opf#epubcfi(/6/2)"));
        // Each string breaks one rule: no epubcfi wrapper, an empty path, a range with only two
        // parts, an unclosed assertion, step zero, an offset with no number, and a step without
        // its slash.
        for (String bad : new String[] {"/6/4", "epubcfi()", "epubcfi(/6,/2)", "epubcfi(/6[open)", "epubcfi(/0)", "epubcfi(/6:)", "epubcfi(6)"}) {
            assertThrows(CFISyntaxException.class, () -> new CFI(bad), bad);
        }
    }
}
