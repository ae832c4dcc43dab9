package com.apple.itunes.epubtoolkit.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HTMLTagFilterTest {
    static String filter(HTMLTagFilterBuilder builder, String html) throws HTMLParserException {
        HTMLTagFilter filter = builder.build();
        filter.processInput(html);
        return filter.getOutput();
    }

    static HTMLTagFilterBuilder allowing() {
        HTMLTagFilterBuilder builder = new HTMLTagFilterBuilder();
        builder.setAllowByDefault(true);
        return builder;
    }

    @Test
    void theFilterKeepsDropsUnwrapsBalancesAndWraps() throws Exception {
        HTMLTagFilterBuilder builder = allowing();
        builder.disallow("script");
        builder.allowContentOnly("span");
        assertEquals("<p>Hi big <b>w</b></p>", filter(builder, "<p class=\"x\">Hi <span>big</span> <b>w<script>x</script></b>"));

        builder.setAllowAttributes(true);
        assertEquals("<p class=\"x\">a<br/>b<img src='a.png'/></p>", filter(builder, "<p class=\"x\">a<br>b<img src='a.png'></p>"));

        HTMLTagFilterBuilder wrapping = allowing();
        wrapping.setTextParentElement("p");
        assertEquals("<p>a</p><p>b</p><p>c</p>", filter(wrapping, "a<p>b</p>c"));
        wrapping.setAllowAttributes(true);
        assertEquals("<p>Hi <b>w</b></p>", filter(wrapping, "Hi <b>w</b>"));

        HTMLTagFilterBuilder strict = new HTMLTagFilterBuilder();
        strict.allow("p");
        assertEquals("<p>kept </p>", filter(strict, "<p>kept <i>dropped</i></p>"));

        HTMLTagFilter reused = builder.build();
        assertThrows(HTMLParserException.class, () -> reused.processInput("<script>x<p class=>"));
        reused.processInput("<p>ok</p>");
        assertEquals("<p>ok</p>", reused.getOutput());
    }

    @Test
    void commentsDtdsAndDeclarationsPassOnlyWhenAllowed() throws Exception {
        String html = "<?xml version=\"1.0\"?><!DOCTYPE html><!-- a -- b --->x";
        assertEquals("x", filter(allowing(), html));
        HTMLTagFilterBuilder builder = allowing();
        builder.setAllowComments(true);
        builder.setAllowDTDDeclarations(true);
        builder.setAllowDocumentDeclarations(true);
        assertEquals(html, filter(builder, html));
        assertThrows(HTMLParserException.class, () -> filter(builder, "<!-- open"));
    }

    @Test
    void voidElementsImplicitClosesAndStrayEndTags() throws Exception {
        HTMLTagFilterBuilder builder = allowing();
        builder.setAllowAttributes(true);
        assertEquals("<p>a<br/>b</p><hr/>", filter(builder, "<p>a<br>b<hr></p>"));
        assertEquals("<p>a</p><p>b</p><ul><li>1</li><li>2</li></ul>", filter(builder, "<p>a<p>b<ul><li>1<li>2</ul>"));
        assertEquals("<div><p>x</p></div>", filter(builder, "<div><p>x</div>"));
        assertEquals("<p>a<i></i>b</p>", filter(builder, "</b><p>a</i>b</p>"));
        assertEquals("<a href=a/b.html>漢字 😀</a>", filter(builder, "<a href=a/b.html>漢字 😀"));
    }
}
