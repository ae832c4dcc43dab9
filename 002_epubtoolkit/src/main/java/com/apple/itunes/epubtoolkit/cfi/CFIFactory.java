package com.apple.itunes.epubtoolkit.cfi;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Text;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Factory that can create CFIs from source data model objects.
 */
public class CFIFactory
{
    /**
     * Creates a new {@link CFI} from a CFI expression embedded in a fragment identifier,
     * which can be applied to a document to identify a point or a range.
     * 
     * @param cfistr
     *      - a CFI expression embedded in a fragment identifier
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(String cfistr)
    {
        // A malformed expression surfaces as an unchecked IllegalArgumentException, so callers
        // need not handle CFISyntaxException; the original stays as the cause.
        try
        {
            return new CFI(cfistr);
        }
        catch (CFISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a new {@link CFI} that specifies the start point of a range over the content of the
     * <em>element</em> within a document.
     * 
     * @param element
     *      - an {@link Element} attached to a document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(Element element)
    {
        if (element==null) throw new IllegalArgumentException("Parameter element cannot be null.");
        Element parent = element.parent();
        // An element whose parent is the Document is the root, and the root has no step of its own
        // in a CFI path, so it is rejected like a detached element.
        if (parent==null || parent instanceof Document)
        {
            throw new IllegalArgumentException("Parameter element must be attached to a parent element.");
        }
        // Steps are collected from the target upward to the root, then reversed by invStepsToCFI
        // into root-first order.
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        addToInvSteps(element,invSteps);
        return invStepsToCFI(invSteps);
    }

    /**
     * Creates a new {@link CFI} that specifies a range over the content of the <em>element</em>
     * within a document.
     * 
     * @param element
     *      - an {@link Element} attached to a document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI createRange(Element element)
    {
        if (element==null) throw new IllegalArgumentException("Parameter element cannot be null.");
        Element parent = element.parent();
        if (parent==null || parent instanceof Document)
        {
            throw new IllegalArgumentException("Parameter element must be attached to a parent element.");
        }
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        addToInvSteps(element,invSteps);
        CFI start = invStepsToCFI(invSteps);
        // Step 0 is the target element's own step; replacing it with a text step one past its
        // index gives the end point just after the element, e.g. element step 4 becomes text step
        // 5.
        invSteps.set(0,new CFI.Text(invSteps.get(0).index() + 1));
        CFI end = invStepsToCFI(invSteps);
        return new CFI(start,end);
    }

    /**
     * Creates a new {@link CFI} that specifies a point immediately before the first character of
     * the <em>textNode</em> within a document.
     *
     * @param textNode
     *      - a {@link TextNode} attached to a document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(TextNode textNode)
    {
        return create(textNode,0);
    }

    /**
     * Creates a new {@link CFI} that specifies a point immediately before the character of the
     * <em>textNode</em> at the specified <em>offset</em> within a document.
     *
     * @param textNode
     *      - a {@link TextNode} attached to a document
     * @param offset
     *      - a non-negative integer that specifies the desired character position within the
     *      <em>textNode</em>
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(TextNode textNode, int offset)
    {
        if (textNode==null) throw new IllegalArgumentException("Parameter textNode cannot be null.");
        Node parent = textNode.parent();
        if (parent==null || parent instanceof Document)
        {
            throw new IllegalArgumentException("Parameter textNode must be attached to a parent element.");
        }
        if (offset<0)
        {
            throw new IllegalArgumentException("Parameter offset must be non-negatove.");
        }
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        // Only preceding text siblings are counted, so the index is the text node's position among
        // text nodes of its parent, not among all child nodes; element siblings are skipped.
        Node node = textNode.previousSibling();
        int index = 0;
        while (node!=null)
        {
            if (node instanceof TextNode) ++index;
            node = node.previousSibling();
        }
        // The text step goes in first because it is the innermost step; the parent chain is
        // appended after it.
        invSteps.add(new CFI.Text(index,offset));
        node = textNode.parent();
        // The parent check above already excludes null and Document, so this cast only skips any
        // other Node type.
        if (node instanceof Element) addToInvSteps((Element)node,invSteps);
        return invStepsToCFI(invSteps);
    }

    /**
     * Creates a new {@link CFI} that redirects a <em>cfiDoc</em> to a new document fragment,
     * specified by a quoted path relative to the <em>cfi</em>.
     * 
     * @param cfiDoc
     *      - a {@link CFI} to redirect to a new document fragment.
     * @param element
     *      - an {@link Element} attached to the redirected document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(CFI cfiDoc, Element element)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(create(element));
    }

    /**
     * Creates a new {@link CFI} that redirects a <em>cfiDoc</em> to a new document range, specified
     * by a quoted path relative to the <em>cfi</em>.
     * 
     * @param cfiDoc
     *      - a {@link CFI} to redirect to a new document range.
     * @param element
     *      - an {@link Element} attached to the redirected document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI createRange(CFI cfiDoc, Element element)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(createRange(element));
    }

    /**
     * Creates a new {@link CFI} that redirects a <em>cfiDoc</em> to a new point within the
     * document, specified by a quoted path relative to the <em>cfi</em>.
     * 
     * @param cfiDoc
     *      - a {@link CFI} to redirect to a new point within the document.
     * @param textNode
     *      - a {@link TextNode} attached to the redirected document
     * @return
     *      - a new {@link CFI}
     */
    static public CFI create(CFI cfiDoc, TextNode textNode)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(create(textNode));
    }

    /**
     * Walks from element toward the root, adding one element step per level, and stops before
     * adding a step for the root element (the child of the Document) or for a detached top.
     */
    static private void addToInvSteps(Element element, List<CFI.Step> invSteps)
    {
        do
        {
            int index = element.elementSiblingIndex();
            // A missing id gives an empty assertion string rather than null, unlike the jdom2
            // overload.
            String assertion = element.hasAttr("id") ? element.attr("id") : "";
            invSteps.add(new CFI.Element(index,assertion));
            element = element.parent();
            if (element!=null)
            {
                Element parent = element.parent();
                // Reaching the root element ends the loop, so the root itself never gets a step.
                if (parent==null || parent instanceof Document) element = null;
            }
        }
        while (element!=null);
    }

    /**
     * Creates a new {@link CFI} that specifies the start point of a range over the content of the
     * <em>element</em> within a document.
     * 
     * @param element
     *      - an {@link org.jdom2.Element} attached to a document
     * @return
     *      - a new {@link CFI}
     */
    @SuppressWarnings("javadoc")
	static public CFI create(org.jdom2.Element element)
    {
        if (element==null) throw new IllegalArgumentException("Parameter element cannot be null.");
        org.jdom2.Element parent = element.getParentElement();
        if (parent==null)
        {
            throw new IllegalArgumentException("Parameter element must be attached to a parent element.");
        }
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        addToInvSteps(element,invSteps);
        return invStepsToCFI(invSteps);
    }

    @SuppressWarnings("javadoc")
	static public CFI createRange(org.jdom2.Element element)
    {
        if (element==null) throw new IllegalArgumentException("Parameter element cannot be null.");
        org.jdom2.Element parent = element.getParentElement();
        if (parent==null)
        {
            throw new IllegalArgumentException("Parameter element must be attached to a parent element.");
        }
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        addToInvSteps(element,invSteps);
        CFI start = invStepsToCFI(invSteps);
        invSteps.set(0,new CFI.Text(invSteps.get(0).index() + 1));
        CFI end = invStepsToCFI(invSteps);
        return new CFI(start,end);
    }

    @SuppressWarnings("javadoc")
	static public CFI create(org.jdom2.Text textNode)
    {
        return create(textNode,0);
    }

    @SuppressWarnings("javadoc")
	static public CFI create(org.jdom2.Text textNode, int offset)
    {
        if (textNode==null) throw new IllegalArgumentException("Parameter textNode cannot be null.");
        org.jdom2.Element parent = textNode.getParentElement();
        if (parent==null)
        {
            throw new IllegalArgumentException("Parameter textNode must be attached to a parent element.");
        }
        if (offset<0)
        {
            throw new IllegalArgumentException("Parameter offset must be non-negative.");
        }
        int index = 0;
        // Counts only Text content before textNode; element and other content types are skipped.
        // If textNode is never found, index ends as the total number of text items.
        for (Content c : parent.getContent())
        {
            if (!(c instanceof org.jdom2.Text)) continue;
            if (c.equals(textNode)) break;
            ++index;
        }
        List<CFI.Step> invSteps = new ArrayList<CFI.Step>();
        invSteps.add(new CFI.Text(index,offset));
        // Text directly under the root element takes no element step, as the root itself has none.
        if (parent.getParentElement()!=null) addToInvSteps(parent,invSteps);
        return invStepsToCFI(invSteps);
    }

    @SuppressWarnings("javadoc")
	static public CFI create(CFI cfiDoc, org.jdom2.Element element)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(create(element));
    }

    @SuppressWarnings("javadoc")
	static public CFI createRange(CFI cfiDoc, org.jdom2.Element element)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(createRange(element));
    }

    @SuppressWarnings("javadoc")
	static public CFI create(CFI cfiDoc, org.jdom2.Text textNode)
    {
        if (cfiDoc==null) throw new IllegalArgumentException("Parameter cfiDoc cannot be null.");
        return cfiDoc.redirect(create(textNode));
    }

    /**
     * Precondition: element has a parent element, which the public callers check. Like the jsoup
     * version, no step is added for the root element.
     */
    static private void addToInvSteps(org.jdom2.Element element, List<CFI.Step> invSteps)
    {
        do
        {
            int index = 0;
            org.jdom2.Element parent = element.getParentElement();
            // Index counts child elements only, ignoring text and other content, to match element
            // step numbering.
            for (org.jdom2.Element e : parent.getChildren())
            {
                if (e.equals(element)) break;
                ++index;
            }
            // Unlike the jsoup overload, this yields null when there is no id attribute.
            String assertion = element.getAttributeValue("id");
            invSteps.add(new CFI.Element(index,assertion));
            // move up to the parent, stopping once it is the root element
            element = parent;
            if (element.getParentElement()==null) element = null;
        }
        while (element!=null);
    }

    /**
     * Reverses the inner-to-outer step list into a CFI built from the root down.
     */
    static private CFI invStepsToCFI(List<CFI.Step> invSteps)
    {
        CFI cfi = new CFI();
        for (int i=invSteps.size()-1; i>=0; --i) cfi.add(invSteps.get(i));
        return cfi;
    }
}
