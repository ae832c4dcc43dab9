/*
 * Parses and prints EPUB CFIs as lists of immutable steps: a path, plus a start list and an end
 * list when the CFI is a range. The string constructor splits the body at top-level commas,
 * stepping over ^-escaped characters and bracketed assertions. parsePath then turns each part into
 * Element steps (even numbers), Text steps (odd numbers) and Indirection steps ("!"), and toString
 * prints them back. The range constructor moves the steps two CFIs share into the parent path,
 * redirect chains one CFI into another across a "!", and resolveToElement walks the element steps
 * down a jdom2 tree.
 */
package com.apple.itunes.epubtoolkit.cfi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An EPUB canonical fragment identifier: a path of steps from the root element of a document,
 * where "!" leads into the document that the step before it references, or a range of a common
 * parent path and a start and an end path. It prints as "#epubcfi(...)", which the string
 * constructor reads back, with or without what comes before "epubcfi(".
 */
public class CFI
{
    private static final String PREFIX = "epubcfi(";
    /**
     * The characters escape() prefixes with "^" inside an assertion; unescape drops a "^" before
     * any character, not only these.
     */
    private static final String SPECIAL = "^[](),;=";

    private final List<Step> path = new ArrayList<Step>();
    /**
     * Start and end are both null for a plain path and both set for a range, so toString and
     * resolveToElement test only start.
     */
    private final List<Step> start;
    private final List<Step> end;

    public CFI()
    {
        start = null;
        end = null;
    }

    /**
     * A range from start to end; the steps they share become the parent path.
     */
    public CFI(CFI start, CFI end)
    {
        int common = 0;
        // Minus one keeps at least one step in both start and end. Example: /4/2/6 and /4/2/8 give
        // max 2 and common 2, so the parent is /4/2, start /6 and end /8. Two equal paths /4/2
        // give parent /4 with start and end /2. Steps compare by their printed form, assertions
        // included.
        int max = Math.min(start.path.size(), end.path.size()) - 1;
        while (common < max && start.path.get(common).toString().equals(end.path.get(common).toString()))
        {
            ++common;
        }
        path.addAll(start.path.subList(0, common));
        this.start = new ArrayList<Step>(start.path.subList(common, start.path.size()));
        this.end = new ArrayList<Step>(end.path.subList(common, end.path.size()));
    }

    public CFI(String cfi) throws CFISyntaxException
    {
        // Anything before "epubcfi(" is ignored, so "book.xhtml#epubcfi(/6/4)" and "epubcfi(/6/4)"
        // read alike.
        int begin = cfi == null ? -1 : cfi.indexOf(PREFIX);
        if (begin < 0 || !cfi.endsWith(")"))
        {
            throw new CFISyntaxException(cfi, "expected epubcfi(...)");
        }
        String body = cfi.substring(begin + PREFIX.length(), cfi.length() - 1);
        List<List<Step>> parts = new ArrayList<List<Step>>();
        int from = 0;
        // The loop runs one past the end, where a pretend comma flushes the last part, so there is
        // always at least one part.
        for (int i = 0; i <= body.length(); i++)
        {
            char c = i < body.length() ? body.charAt(i) : ',';
            // Skipping the escaped character keeps "^," from splitting a part.
            if (c == '^')
            {
                ++i;
            }
            else if (c == '[')
            {
                i = closingBracket(cfi, body, i);
            }
            else if (c == ',')
            {
                // Example: "/6/4!/4,/2/1:1,/3:4" gives the parts "/6/4!/4", "/2/1:1" and "/3:4".
                parts.add(parsePath(cfi, body.substring(from, i)));
                from = i + 1;
            }
        }
        // Two commas make a range; one comma, or three or more, fail.
        if (parts.size() != 1 && parts.size() != 3)
        {
            throw new CFISyntaxException(cfi, "expected a path or a range of three paths");
        }
        path.addAll(parts.get(0));
        start = parts.size() == 3 ? parts.get(1) : null;
        end = parts.size() == 3 ? parts.get(2) : null;
        // A range may have an empty parent path, but its start and end must each hold a step;
        // "epubcfi()" fails here.
        if (start == null ? path.isEmpty() : start.isEmpty() || end.isEmpty())
        {
            throw new CFISyntaxException(cfi, "empty path");
        }
    }

    public static boolean isCFI(String s)
    {
        // Only looks for the prefix; the syntax is not checked.
        return s != null && s.contains(PREFIX);
    }

    void add(Step step)
    {
        path.add(step);
    }

    /**
     * This path, then "!" and the target's path and range.
     */
    CFI redirect(CFI target)
    {
        // The result shares the target's start and end lists. Example: this /6/4 with target /4/2
        // gives /6/4!/4/2.
        CFI result = new CFI(target.start, target.end);
        result.path.addAll(path);
        result.path.add(Indirection.INSTANCE);
        result.path.addAll(target.path);
        return result;
    }

    /**
     * Leaves the path empty for redirect to fill.
     */
    private CFI(List<Step> start, List<Step> end)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * Follows the element steps from the root element up to the first "!" or text step; null when
     * a step leads to no element.
     */
    public org.jdom2.Element resolveToElement(org.jdom2.Element root)
    {
        // For a range the start steps follow the parent path, so the element found is where the
        // range starts.
        List<Step> steps = new ArrayList<Step>(path);
        if (start != null)
        {
            steps.addAll(start);
        }
        org.jdom2.Element current = root;
        for (Step step : steps)
        {
            // A text step or "!" ends the walk and returns the element reached so far; a path that
            // starts with one returns root itself.
            if (!(step instanceof Element))
            {
                break;
            }
            List<org.jdom2.Element> children = current.getChildren();
            // The index counts element children only, from zero: step /4 has index 1 and picks the
            // second child.
            if (step.index() >= children.size())
            {
                return null;
            }
            current = children.get(step.index());
        }
        return current;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("#").append(PREFIX);
        append(sb, path);
        if (start != null)
        {
            append(sb.append(','), start);
            append(sb.append(','), end);
        }
        return sb.append(')').toString();
    }

    private static void append(StringBuilder sb, List<Step> steps)
    {
        for (Step step : steps)
        {
            sb.append(step);
        }
    }

    /**
     * Returns the index in body of the first ']' after open that no '^' escapes.
     */
    private static int closingBracket(String cfi, String body, int open) throws CFISyntaxException
    {
        for (int i = open + 1; i < body.length(); i++)
        {
            if (body.charAt(i) == '^')
            {
                ++i;
            }
            else if (body.charAt(i) == ']')
            {
                return i;
            }
        }
        throw new CFISyntaxException(cfi, "unclosed assertion");
    }

    /**
     * Each step is '/' and digits, then an optional [assertion]; odd steps may add ':offset' and a
     * bracket after it, which is skipped. Example: "/4[ch1]/3:10" gives Element(1, "ch1") and
     * Text(1, 10). A digit run too large for an int makes parseInt throw NumberFormatException.
     */
    private static List<Step> parsePath(String cfi, String text) throws CFISyntaxException
    {
        List<Step> steps = new ArrayList<Step>();
        int i = 0;
        while (i < text.length())
        {
            if (text.charAt(i) == '!')
            {
                steps.add(Indirection.INSTANCE);
                ++i;
                continue;
            }
            if (text.charAt(i) != '/')
            {
                throw new CFISyntaxException(cfi, "unexpected '" + text.charAt(i) + "' at " + i + " of " + text);
            }
            int digits = ++i;
            while (i < text.length() && Character.isDigit(text.charAt(i)))
            {
                ++i;
            }
            if (i == digits)
            {
                throw new CFISyntaxException(cfi, "a step needs a number");
            }
            int number = Integer.parseInt(text.substring(digits, i));
            if (number == 0)
            {
                throw new CFISyntaxException(cfi, "step 0 does not exist");
            }
            String assertion = null;
            if (i < text.length() && text.charAt(i) == '[')
            {
                int close = closingBracket(cfi, text, i);
                assertion = unescape(text.substring(i + 1, close));
                i = close + 1;
            }
            // An even step 2k + 2 names element index k, so /2 is index 0. A Text step keeps no
            // assertion.
            if (number % 2 == 0)
            {
                steps.add(new Element(number / 2 - 1, assertion));
                continue;
            }
            int offset = -1;
            if (i < text.length() && text.charAt(i) == ':')
            {
                int offsetDigits = ++i;
                while (i < text.length() && Character.isDigit(text.charAt(i)))
                {
                    ++i;
                }
                if (i == offsetDigits)
                {
                    throw new CFISyntaxException(cfi, "an offset needs a number");
                }
                offset = Integer.parseInt(text.substring(offsetDigits, i));
                if (i < text.length() && text.charAt(i) == '[')
                {
                    i = closingBracket(cfi, text, i) + 1;
                }
            }
            // An odd step 2k + 1 is text index k; -1 stands for no offset.
            steps.add(offset < 0 ? new Text((number - 1) / 2) : new Text((number - 1) / 2, offset));
        }
        // The steps are unmodifiable, so a list handed on to a range cannot be changed through it.
        return Collections.unmodifiableList(steps);
    }

    private static String unescape(String s)
    {
        // Removes each '^' and keeps the character after it: "a^,b" becomes "a,b".
        return s.replaceAll("\\^(.)", "$1");
    }

    private static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            // Example: "a,b" becomes "a^,b", which the string constructor reads back as one part.
            sb.append(SPECIAL.indexOf(c) >= 0 ? "^" : "").append(c);
        }
        return sb.toString();
    }

    /**
     * One step of a path; steps never change, so a range's start and end can share them.
     */
    public static abstract class Step
    {
        /**
         * Zero-based; Indirection uses -1.
         */
        private final int index;

        Step(int index)
        {
            this.index = index;
        }

        public int index()
        {
            return index;
        }
    }

    /**
     * The index-th child element, printed as the even step 2 * index + 2 with its id assertion.
     */
    public static class Element extends Step
    {
        private final String assertion;

        public Element(int index, String assertion)
        {
            super(index);
            this.assertion = assertion;
        }

        @Override
        public String toString()
        {
            // Index 0 prints /2 and index 2 prints /6; an empty assertion prints no brackets.
            String s = "/" + (2 * index() + 2);
            return assertion == null || assertion.isEmpty() ? s : s + "[" + escape(assertion) + "]";
        }
    }

    /**
     * The text after the index-th text sibling counted here, printed as the odd step 2 * index + 1,
     * with its character offset when one is set.
     */
    public static class Text extends Step
    {
        private final int offset;

        public Text(int index)
        {
            this(index, -1);
        }

        public Text(int index, int offset)
        {
            super(index);
            this.offset = offset;
        }

        @Override
        public String toString()
        {
            // Index 0 with offset 5 prints /1:5; a negative offset prints none.
            return "/" + (2 * index() + 1) + (offset < 0 ? "" : ":" + offset);
        }
    }

    private static class Indirection extends Step
    {
        /**
         * One shared instance serves every "!"; resolveToElement stops at it before its index is
         * read.
         */
        static final Indirection INSTANCE = new Indirection();

        Indirection()
        {
            super(-1);
        }

        @Override
        public String toString()
        {
            return "!";
        }
    }
}
