/*
 * Turns an input EPUB into a shorter preview EPUB: cut() unzips the input into a temporary
 * directory, loads it as an EPUBModel, trims the spine and the XHTML files, zips the directory
 * into the output and then deletes the directory. Fixed-layout books keep a percentage of the
 * spine items after the text start. Other books keep a percentage of the characters counted from
 * the first real text item. Both paths generate numbered end anchors and spare the back cover, the
 * table of contents item and fallback targets from deletion. An optional delegate receives
 * progress callbacks in the order unzip, character count, cutoff file, zip.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.itemproperties.ItemProperty;
import com.apple.itunes.epubtoolkit.itemproperties.ItemPropertyFactory;
import com.apple.itunes.epubtoolkit.model.EPUBGuide;
import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.GuideItem;
import com.apple.itunes.epubtoolkit.model.NavDocument;
import com.apple.itunes.epubtoolkit.model.NavDocumentBuilder;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.model.OPFSpineItem;
import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.EPUBUnzipper;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facilitates creating a preview epub from an input epub.
 */
public final class EPUBPreviewCutter
{

    /**
     * findTextStart returns the first guide item, in guide order, whose type is in this set; that
     * item marks where the main text begins.
     */
    private static final Set<String> TEXT_START_GUIDE_TYPES = new HashSet<>(
            Arrays.asList("text", "bodymatter", "ibooks:reader-start-page"));
    /**
     * A leading run of guide items with these types is treated as front matter and skipped when no
     * text-start guide item exists.
     */
    private static final Set<String> INTRO_GUIDE_TYPES = new HashSet<>(
            Arrays.asList("cover", "frontmatter", "toc", "foreword", "introduction", "dedication"));
    private File input;
    private File output;
    /**
     * Spine index where character counting and cutting begin; defaults to 0 and is raised to
     * spineSkip in cutCharCount.
     */
    private Integer startIndex;
    private Integer percentage;
    private String endAnchor;
    private EPUBPreviewCutterStatusDelegate delegate;
    /**
     * Chooses the cutting strategy; cut() unboxes it, so it must be non-null by then.
     */
    private Boolean fixedLayout;
    private EPUBUnzipper unzipper = new CommonsCompressZipUtil();

    /**
     * Maximum percentage of the book to include when the first kept item
     * alone already reaches the character limit.
     */
    private final int maximumPercentage = 15;

    /**
     * Constructor
     *
     * @param input  epub file
     * @param output epub file
     */
    public EPUBPreviewCutter(File input, File output, Integer startIndex, Integer percentage, String endAnchor,
                             EPUBPreviewCutterStatusDelegate delegate, Boolean fixedLayout) {
        // A null percentage means 7, so a 100000-character book yields a 7000-character budget.
        if (percentage == null) {
            percentage = 7;
        }
        // Accepted range is 1 to 100 inclusive; 0 or 101 throws IllegalArgumentException.
        if (percentage < 1) {
            throw new IllegalArgumentException("Parameter percentage must be greater than 0 but is " + percentage);
        }
        if (percentage > 100) {
            throw new IllegalArgumentException("Parameter percentage must be less than 100 but is " + percentage);
        }

        this.input = input;
        this.output = output;
        this.startIndex = startIndex == null ? 0 : startIndex;
        this.percentage = percentage;
        // Prefix for the generated anchor ids; each gets a four-digit suffix in the cut methods.
        this.endAnchor = endAnchor == null ? "com_apple_itunes_epub_end" : endAnchor;
        this.delegate = delegate;
        this.fixedLayout = fixedLayout;

    }

    /**
     * Allows setting an unzipper.
     */
    public void setUnzipper(EPUBUnzipper unzipper) {
        this.unzipper = unzipper;
    }

    /**
     * Performs the cut.
     * <p>
     * Returns the EPUBModel corresponding with the processed output file.
     *
     * @return the epub model corresponding with the output
     * @throws IOException  if input could not be unzipped or output could not be zipped
     * @throws EPUBException if the epub could not be processed
     */
    public EPUBModel cut()
            throws IOException, EPUBException {
        // The finally block deletes this directory even when cutting fails; the returned model was
        // built over it, so only the zipped output outlives the call.
        File tempDir = FileUtilities.createTempDirectory(input.getName() + ".", "unpacked");
        try {
            this.unzip(tempDir);
            EPUBModel model = new EPUBModel(tempDir);
            if (fixedLayout) {
                this.cutFixedLayout(model);
            } else {
                this.cutCharCount(model);
            }
            // Runs after the cut method has saved its changes into tempDir, so the archive holds
            // the trimmed files.
            this.zip(tempDir);
            return model;
        } finally {
            FileUtilities.deleteRecursively(tempDir);
        }
    }

    /**
     * Returns null when the guide has no back-cover item or that item has no URI; otherwise it
     * returns the manifest item that the guide entry resolves to.
     */
    private OPFManifestItem getBackCover(EPUBModel model) throws EPUBException {
        GuideItem backCoverGuide = model.getGuide().getBackCoverGuideItem();

        if (backCoverGuide == null) {
            return null;
        }

        String bcURI = backCoverGuide.getURI();

        if (bcURI == null) {
            return null;
        }

        return model.getOPF().getManifestItem(backCoverGuide);
    }

    private void cutFixedLayout(EPUBModel model) throws EPUBException {
        OPFDocument opf = model.getOPF();
        EPUBGuide guide = model.getGuide();

        // Fallback ids are gathered before opf.cleanup() runs; later steps use them to keep
        // fallback targets from being deleted.
        Set<String> fallbackIds = collectFallbackIds(opf);

        opf.cleanup();

        OPFManifestItem backCover = getBackCover(model);

        List<GuideItem> guideItems = guide.getGuideItems();

        GuideItem textStart = findTextStart(guideItems);

        int spineSkip = 0;

        List<String> spineIdentifiers = opf.getXHTMLSpineIdentifiers();

        // With no XHTML spine items there is nothing to cut, so changes are saved and the method
        // returns.
        if (spineIdentifiers.size() == 0) {
            model.saveChanges();
            return;
        }
        if (textStart != null) {
            spineSkip = findSpineIndexOfItem(spineIdentifiers, opf.getManifestItem(textStart));
        }

        // Moves past non-linear items, so the count of kept items starts at the first linear one.
        spineSkip = findFirstLinear(opf, spineIdentifiers, spineSkip);

        /* determine how many items to keep */
        int textCutoff = (int) Math.ceil((spineIdentifiers.size() - spineSkip) * this.percentage / 100d);

        // spineSkip is a valid index here, so the ceiling keeps at least one item; for 40 items,
        // skip 4 and 7%: ceil(36*7/100)=3, so the cutoff item is index 4+3-1=6.
        String cutOffItem = spineIdentifiers.get(spineSkip + textCutoff - 1);
        /* Gets the XHTML Analysis of the last item to determine what is threshold */
        XHTMLAnalyzer analyzer = new XHTMLAnalyzer();
        XHTMLAnalysis analysis = analyzer.analyze(model, cutOffItem);
        // In fixed-layout mode the threshold is the cutoff item with its full character count as
        // the local limit.
        Threshold threshold = new Threshold(analysis, analysis.getCharacterCount());

        List<String> anchors = new ArrayList<>();
        Map<NavDocumentBuilder.NavType, NavDocument> navDocs = model.getNavs();
        // At least one anchor is generated, even when there are no nav documents or points.
        int maxRefCount = 1;

        for (NavDocument navDoc : navDocs.values()) {
            maxRefCount = Math.max(maxRefCount, navDoc.getAllPoints().size());
        }

        for (int j = 0; j < maxRefCount; j++) {
            // Produces one id per nav point of the largest nav, such as prefix+"0000" and
            // prefix+"0001".
            anchors.add(String.format("%s%04d", this.endAnchor, j));
        }

        boolean cut = false;

        // Items before the cutoff item stay untouched, the cutoff item is cut at its end, and each
        // later item is deleted unless it is the back cover, the table of contents id or a
        // fallback target.
        for (int y = 0; y < spineIdentifiers.size(); y++) {
            String id = spineIdentifiers.get(y);

            if (!cut) {
                if (id.equals(cutOffItem)) {
                    OPFManifestItem manifestItem = opf.getManifestItem(spineIdentifiers.get(y));
                    File manifestFile = model.getManifestItemFile(manifestItem);

                    cut = true;
                    XHTMLCutter cutter = new XHTMLCutter(manifestFile, anchors);
                    cutter.cutAtEnd();
                }
            } else if (backCover == null || !id.equals(backCover.getId())) {
                if (!id.equals(opf.getTableOfConentsId())) {
                    if (!fallbackIds.contains(id)) {
                        model.deleteManifestItem(id, false);
                    }
                }
            }

        }

        // Collections are removed before cleanup and the final save, which receive the threshold
        // and the anchors.
        model.removeCollectionElements();

        model.cleanup(threshold, anchors);
        model.saveChanges();
    }

    /**
     * Character-based cut: counts characters from the text start, sets a budget of percentage of
     * that total, finds the item where the budget runs out, cuts XHTML up to there and deletes the
     * remaining items.
     */
    private void cutCharCount(EPUBModel model)
            throws EPUBException {


        OPFDocument opf = model.getOPF();

        EPUBGuide guide = model.getGuide();

        Set<String> fallbackIds = collectFallbackIds(opf);

        opf.cleanup();

        OPFManifestItem backCover = getBackCover(model);

        XHTMLAnalyzer analyzer = new XHTMLAnalyzer();
        List<GuideItem> guideItems = guide.getGuideItems();
        GuideItem textStart = findTextStart(guideItems);

        List<String> spineIdentifiers = opf.getXHTMLSpineIdentifiers();

        int spineSkip;

        // A text-start guide item gives its spine index, or 0 if it is not in the spine; otherwise
        // leading intro items are skipped and the first linear item is taken.
        if (textStart != null) {
            spineSkip = findSpineIndexOfItem(spineIdentifiers, opf.getManifestItem(textStart));
        } else {
            spineSkip = findFirstLinear(opf, spineIdentifiers, findSpineIndexOfFirstNonIntroItem(guideItems, spineIdentifiers, opf));
        }

        // Only items from spineSkip onward are analyzed, so earlier ids have no entry in the map.
        Map<String, XHTMLAnalysis> analysisMap = analyzeSpines(analyzer, model, spineIdentifiers, spineSkip);

        long totalCharCount = calcCharacterCount(analysisMap);

        if (this.delegate != null) {
            this.delegate.previewCutterCalculatedCharCount(this, totalCharCount);
        }

        // Integer division rounds down: a total of 200000 at 7% gives 14000, while a total of 14
        // gives 0.
        long charLimit = (totalCharCount * this.percentage) / 100;

        // Raising startIndex to spineSkip makes every id the loop visits have an analysis in
        // analysisMap.
        if (this.startIndex < spineSkip) {
            this.startIndex = spineSkip;
        }

        // The threshold is sought from where the loop below starts cutting, so it lands in the
        // file that loop cuts.
        EPUBPreviewCutterThreshold threshold = findThreshold(analysisMap, spineIdentifiers, this.startIndex, charLimit);

        // Null means the characters from startIndex never exceed the budget; the method returns
        // without cutting or saving changes.
        if (threshold == null) {
            return;
        }

        if (this.delegate != null) {
            this.delegate.previewCutterFoundCuttoffPointInFile(this, threshold.getAnalysis().getFile());
        }

        int endIndex = spineIdentifiers.size();

        List<String> anchors = new ArrayList<>();
        Map<NavDocumentBuilder.NavType, NavDocument> navDocs = model.getNavs();
        int maxRefCount = 1;


        for (NavDocument navDoc : navDocs.values()) {
            maxRefCount = Math.max(maxRefCount, navDoc.getAllPoints().size());
        }

        for (int j = 0; j < maxRefCount; j++) {
            anchors.add(String.format("%s%04d", this.endAnchor, j));
        }

        // charLimit is the remaining budget. With a budget of 14000 and items of 5000, 6000 and
        // 8000, the budget drops to 9000 and then 3000, the third item gets a cutter with 3000,
        // and the budget becomes 0, so later items are deleted.
        for (int i = this.startIndex; i < endIndex; i++) {

            String id = spineIdentifiers.get(i);
            XHTMLAnalysis analysis = analysisMap.get(id);
            File file = analysis.getFile();
            // Once the budget is used up, every item except the threshold item is deleted, with
            // the same exemptions as in fixed-layout mode; the threshold item is still processed
            // when the budget starts at 0.
            if (charLimit < 1 && analysis != threshold.getAnalysis()) {
                if (backCover == null || !id.equals(backCover.getId())) {
                    if (!id.equals(opf.getTableOfConentsId())) {
                        if (!fallbackIds.contains(id)) {
                            model.deleteManifestItem(id, false);
                        }
                    }
                }
                continue;
            }

            XHTMLCutter cutter = null;

            long itemCharCount = analysis.getCharacterCount();

            // If the first item alone reaches the budget, a 15% cap is used instead: with a total
            // of 200000 the cap is 30000, so a 20000-character item is kept whole and a
            // 50000-character item is cut at 30000.
            if (i == this.startIndex && itemCharCount >= charLimit) {
                long maxCharLimit = (totalCharCount * this.maximumPercentage) / 100;
                cutter = new XHTMLCutter(maxCharLimit, file, anchors);

                if (itemCharCount <= maxCharLimit) {
                    cutter.cutAtEnd();
                } else {
                    cutter.cut();
                    analyzeProperties(model, analysis);
                }
            } else {
                cutter = new XHTMLCutter(charLimit, file, anchors);
                cutter.cut();
            }

            // The item that uses up the remaining budget zeroes it and has its manifest properties
            // rechecked against the cut file.
            if (charLimit <= itemCharCount) {
                charLimit = 0;
                analyzeProperties(model, analysis);
            } else {
                charLimit -= itemCharCount;
            }

        }

        model.removeCollectionElements();

        model.cleanup(threshold, anchors);
        model.saveChanges();
    }

    /**
     * Returns null when no guide item has a text-start type.
     */
    static GuideItem findTextStart(List<GuideItem> guideItems) {
        for (GuideItem guideItem : guideItems) {
            if (TEXT_START_GUIDE_TYPES.contains(guideItem.getType())) {
                return guideItem;
            }
        }
        return null;
    }

    /**
     * Collects the ids named as fallback by local manifest items; a set removes duplicates.
     */
    static Set<String> collectFallbackIds(OPFDocument opf) {
        Set<String> fallbackIds = new HashSet<>();
        for (OPFManifestItem manifestItem : opf.getLocalManifestItems()) {
            String fallback = manifestItem.getFallback();
            if (fallback != null) {
                fallbackIds.add(fallback);
            }
        }
        return fallbackIds;
    }

    /**
     * Matches ids case-insensitively; a null item or an id not in the spine yields 0, meaning
     * start at the beginning.
     */
    static int findSpineIndexOfItem(List<String> spineIdentifiers, OPFManifestItem item) {
        if (item != null) {
            String itemId = item.getId();
            for (int i = 0; i < spineIdentifiers.size(); i++) {
                String id = spineIdentifiers.get(i);
                if (id.equalsIgnoreCase(itemId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Walks guide items while their types are intro types, and each one must appear in the spine
     * at or after the current position. spineSkip grows by one per match: guide items cover, toc,
     * text over a spine cover, toc, ch1 give 2.
     */
    static int findSpineIndexOfFirstNonIntroItem(
            List<GuideItem> guideItems,
            List<String> spineIdentifiers,
            OPFDocument opf) {
        int spineSkip = 0;
        boolean startFound = false;

        for (GuideItem guideItem : guideItems) {
            String type = guideItem.getType();
            if (!INTRO_GUIDE_TYPES.contains(type)) {
                break;
            }

            startFound = false;
            OPFManifestItem gItem = opf.getManifestItem(guideItem);

            if (gItem != null) {
                for (int i = spineSkip; i < spineIdentifiers.size(); i++) {
                    String id = spineIdentifiers.get(i);
                    startFound = id.equalsIgnoreCase(gItem.getId());

                    if (startFound) {
                        spineSkip++;
                        break;
                    }
                }
            }

            if (!startFound) {
                break;
            }
        }

        // Returns 0 if the first guide item is not an intro type, if an intro item is missing from
        // the spine, or if the skip would cover the whole spine.
        return startFound && spineSkip < spineIdentifiers.size() ? spineSkip : 0;
    }

    /**
     * Returns the first index from startingFrom whose spine item has no linear attribute or the
     * value "yes"; ids without a spine item are passed over, and if nothing matches, startingFrom
     * itself is returned.
     */
    private static int findFirstLinear(OPFDocument opfDocument, List<String> spineIdentifiers, int startingFrom) {
        for (int i = startingFrom; i < spineIdentifiers.size(); i++) {
            OPFSpineItem spineItem = opfDocument.getSpineItem(spineIdentifiers.get(i));

            if (spineItem != null) {
                if (spineItem.getLinear() == null || "yes".equals(spineItem.getLinear())) {
                    return i;
                }
            }
        }

        return startingFrom;
    }

    /**
     * Keyed by manifest id; an id that repeats in the spine is analyzed again and overwrites the
     * earlier entry.
     */
    static Map<String, XHTMLAnalysis> analyzeSpines(XHTMLAnalyzer analyzer, EPUBModel model, List<String> spineIdentifiers, int spinesToSkip) throws EPUBException {
        Map<String, XHTMLAnalysis> result = new HashMap<String, XHTMLAnalysis>();

        for (int i = spinesToSkip; i < spineIdentifiers.size(); i++) {
            String id = spineIdentifiers.get(i);
            XHTMLAnalysis analysis = analyzer.analyze(model, id);
            result.put(id, analysis);
        }

        return result;
    }

    /**
     * Sums the character counts as longs, giving 0 for an empty map.
     */
    static long calcCharacterCount(Map<String, XHTMLAnalysis> analysis) {
        return analysis.values().stream()
                .map(XHTMLAnalysis::getCharacterCount)
                .reduce(0L, (total, count) -> total + count);
    }

    /**
     * Walks through the spine items from spinesToSkip to the end identifying the item and local
     * character count that will hit the character limit first.
     * <p>
     * If the character limit is never exceeded then return null.
     *
     * @param analysisMap      analysis for all spine ids
     * @param spineIdentifiers the spine ids in reading order
     * @param spinesToSkip     the number of leading spine items to skip
     * @param charLimit        the target maximum
     * @return returns a threshold object representing the item and local character count which will define the threshold
     * of the preview cutoff
     */
    static EPUBPreviewCutterThreshold findThreshold(
            Map<String, XHTMLAnalysis> analysisMap,
            List<String> spineIdentifiers,
            int spinesToSkip,
            long charLimit) {
        // With a limit of 14000 and counts of 5000, 6000 and 8000, the running totals are 5000,
        // 11000 and 19000; the third exceeds the limit by 5000, so its local limit is
        // 8000-5000=3000. A total that only equals the limit does not trigger.
        long runningCharCount = 0;
        long localCharLimit;

        for (int i = spinesToSkip; i < spineIdentifiers.size(); i++) {
            String id = spineIdentifiers.get(i);
            XHTMLAnalysis analysis = analysisMap.get(id);
            runningCharCount += analysis.getCharacterCount();
            if (runningCharCount > charLimit) {
                long numberOfCharsPastLimit = runningCharCount - charLimit;
                localCharLimit = analysis.getCharacterCount() - numberOfCharsPastLimit;
                return new Threshold(analysis, localCharLimit);
            }
        }
        return null;
    }

    /**
     * For XHTML items, keeps each declared property whose ItemProperty still applies to the item's
     * file and writes the space-joined list back only if at least one was dropped.
     */
    private void analyzeProperties(EPUBModel model, XHTMLAnalysis analysis)
            throws EPUBException {


        OPFManifestItem item = model.getOPF().getManifestItem(analysis.getId());

        if (!item.isXHTML()) {
            return;
        }

        List<String> properties = item.getProperties();

        String newProperties = "";
        boolean propertiesChanged = false;

        for (String property : properties) {
            ItemProperty prop = ItemPropertyFactory.getProperty(property);
            if (prop.shouldHaveProperty(model.getManifestItemFile(item))) {
                newProperties += property + " ";
            } else {
                propertiesChanged = true;
            }
        }

        if (propertiesChanged) {
            item.setProperties(newProperties.trim());
        }

    }

    /**
     * Performs the unzip of the input epub file into the given directory.
     *
     * @param tempDir Directory the unzipped epub folder will be placed.
     * @throws IOException If a problem occurs preventing the unzipping.
     */
    protected void unzip(File tempDir)
            throws IOException {

        // The delegate is told before and after the input archive is expanded into tempDir.
        if (this.delegate != null) {
            this.delegate.previewCutterWillOpenInput(this);
        }

        this.unzipper.unzip(this.input, tempDir);

        if (this.delegate != null) {
            this.delegate.previewCutterDidOpenInput(this);
        }
    }

    /**
     * Performs the zip of contents of folder into the output epub file.
     *
     * @param tempDir The folder contents to zip.
     * @throws IOException If a problem occurs preventing the zipping.
     */
    protected void zip(File tempDir)
            throws IOException {

        if (delegate != null) {
            this.delegate.previewCutterWillCreateOutput(this);
        }

        // The same unzipper object that expanded the input also writes the output archive, so
        // setUnzipper affects both steps.
        this.unzipper.zip(tempDir, output);

        if (this.delegate != null) {
            this.delegate.previewCutterDidCreateOutput(this);
        }
    }

    /**
     * @return input file
     */
    public File getInput() {
        return input;
    }

    /**
     * @return output file
     */
    public File getOutput() {
        return output;
    }

    /**
     * Pairs an analysis with a character limit inside that item: the fixed-layout path passes the
     * item's full count, while findThreshold passes the part of the budget left at that item.
     */
    private static class Threshold implements EPUBPreviewCutterThreshold {

        private XHTMLAnalysis analysis;
        private long localCharLimit;

        private Threshold(XHTMLAnalysis analysis, long localCharLimit) {
            super();
            this.analysis = analysis;
            this.localCharLimit = localCharLimit;
        }

        @Override
        public XHTMLAnalysis getAnalysis() {
            return this.analysis;
        }

        @Override
        public long getLocalCharLimit() {
            return this.localCharLimit;
        }

    }
}
