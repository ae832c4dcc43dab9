/*
 * Cuts a preview EPUB from a full eBook, reading its options through the inherited getOptions,
 * getInput and getOutput. execute checks whether the input is a directory: if so it cuts each EPUB
 * file in it, otherwise it cuts the single input file. Each cut builds an EPUBPreviewCutter and
 * passes this command as its status delegate. The delegate callbacks print progress only when the
 * verbose option is true.
 */
package com.apple.itunes.epubtoolkit.commandline;

import com.apple.itunes.epubtoolkit.EPUBPreviewCutter;
import com.apple.itunes.epubtoolkit.EPUBPreviewCutterStatusDelegate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Command to create an EPUB preview file from a full eBook file.
 */
public class CutPreviewCommand extends SimpleIOCommand implements EPUBPreviewCutterStatusDelegate
{
    /**
     * Each value is built by the type's String constructor in
     * CommandOptionParameterDescription.valueOf, so "-p 10" becomes Integer 10 and a non-numeric
     * value makes CommandOptionMap throw a CommandOptionException.
     */
    private static final CommandOptionParameterDescription PERCENTAGE_PARAM =
        new CommandOptionParameterDescription("p",Integer.class);
    private static final CommandOptionParameterDescription START_INDEX_PARAM =
        new CommandOptionParameterDescription("s",Integer.class);
    private static final CommandOptionParameterDescription ANCHOR_PARAM =
        new CommandOptionParameterDescription("a",String.class);
    /**
     * Boolean(String) yields true only for "true" in any letter case, so "-c yes" parses without
     * error but means false.
     */
    private static final CommandOptionParameterDescription CONTINUE_PARAM =
        new CommandOptionParameterDescription("c",Boolean.class);
    private static final CommandOptionParameterDescription VERBOSE_PARAM =
        new CommandOptionParameterDescription("v",Boolean.class);
    private static final CommandOptionParameterDescription FIXED_LAYOUT_PARAM =
        new CommandOptionParameterDescription("f",Boolean.class);
    /**
     * The complete list of option keys this command accepts; getValidParamDescriptions hands out
     * this array.
     */
    @SuppressWarnings("hiding")
	private static final CommandOptionParameterDescription[] VALID_PARAMS =
        {PERCENTAGE_PARAM, START_INDEX_PARAM, ANCHOR_PARAM, CONTINUE_PARAM, VERBOSE_PARAM,
        FIXED_LAYOUT_PARAM};

    /**
     * @param commandPath the runtime classname applying this command
     * @param commandKey the key that should be used to invoke this command on the command-line
     */
    public CutPreviewCommand(String commandPath, String commandKey)
    {
        super(commandPath, commandKey);
    }

    /**
     * Print instructions for the use of this command
     */
    @Override
    public int printHelp()
    {
        String usagePrefix = getHelpUsagePrefix();
        System.out.print(usagePrefix);
        System.out.println("[-p <percentage> -s <start index> -a <end anchor> -c <continue after error> -v <verbose> -f <fixed-layout> ] <input file|directory> <output file|directory>");
        System.out.println("Examples: ");
        System.out.append("    ");
        System.out.append(getCommandPath());
        System.out.append(" ");
        System.out.append(getCommandKey());
        System.out.println(" -p 10 -s 0 /path/to/input.epub /path/to/output.preview.epub");
        System.out.append("    ");
        System.out.append(getCommandPath());
        System.out.append(" ");
        System.out.append(getCommandKey());
        System.out.println(" -p 10 -s 0 -a com_apple_itunes_epub_end -c true /path/to/input/directory /path/to/output/directory");
        // Help ends with code 1, unlike a successful execute, which ends with 0.
        return 1;
    }

    @Override
    protected CommandOptionParameterDescription[] getValidParamDescriptions()
    {
        return VALID_PARAMS;
    }

    /**
     * Parse the input parameters and apply the percentage cutter to each of the corresponding files.
     */
    @Override
    public int execute() throws Exception
    {
        // Absent options fall back to defaults in the getters: percentage 10 and start index 0.
        // The anchor has no default and may be null.
        Integer percentage = getPercentage();

        Integer startIndex = getStartIndex();
        String anchor = getAnchor();
        // The getter returns a primitive boolean, so this boxed value is never null when it is
        // later unboxed in processDirectories.
        Boolean continueOnError = getContinueOnError();
        Boolean fixedLayout = isFixedLayout();

        // A directory input switches to batch mode, where the output is treated as a directory;
        // otherwise the output is the target file itself.
        boolean inputIsDirectory = getInput().isDirectory();

        if (inputIsDirectory)
        {
            return processDirectories(
                getInput(),
                getOutput(),
                startIndex,
                percentage,
                anchor,
                continueOnError,
                fixedLayout);

        }
        else {
            // Passing this as the delegate routes the cutter's progress events to the callbacks
            // below.
            EPUBPreviewCutter cutter = new EPUBPreviewCutter(
                getInput(),
                getOutput(),
                startIndex,
                percentage,
                anchor,
                this,
                fixedLayout);
            cutter.cut();
            return 0;
        }
    }

    /**
     * The callbacks left empty take no action for those events.
     */
    @Override
    public void previewCutterWillOpenInput(EPUBPreviewCutter cutter)
    {
        if (isVerbose()) System.out.println(cutter.getInput().getName()+
            ": Opening...");
    }

    @Override
    public void previewCutterDidOpenInput(EPUBPreviewCutter cutter)
    {

    }

    @Override
    public void previewCutterCalculatedCharCount(EPUBPreviewCutter cutter, long charCount)
    {
        if (isVerbose())
        {
            System.out.println(cutter.getInput().getName()+": Char count: "+
                charCount);
        }
    }

    @Override
    public void previewCutterFoundCuttoffPointInFile(EPUBPreviewCutter cutter, File file)
    {
        if (isVerbose())
        {
            System.out.println(cutter.getInput().getName()+": Reached cut-off point in "+
                file.getName());
        }
    }

    @Override
    public void previewCutterWillCreateOutput(EPUBPreviewCutter cutter)
    {
        
    }

    @Override
    public void previewCutterDidCreateOutput(EPUBPreviewCutter cutter)
    {
        if (isVerbose())
        {
            System.out.println(cutter.getInput().getName()+": Created "+
                cutter.getOutput().getName());
        }
    }

    private int processDirectories(
        File input, File output,
        Integer startIndex, Integer percentage, String anchor,
        Boolean continueOnError, boolean fixedLayout) throws Exception
    {
        EPUBFilenameFilter filter = new EPUBFilenameFilter();
        // Only the direct entries whose names pass the .epub filter are listed; subdirectories are
        // not searched.
        File[] inputFiles = input.listFiles(filter);

        for (File inputFile : inputFiles)
        {
            if (isVerbose())
            {
                System.out.println("Cutting preview of: "+inputFile.getAbsolutePath());
            }
            // The suffix is appended to the whole name, so "book.epub" becomes
            // "book.epub.preview.epub" inside the output directory.
            File outputFile = new File(output, inputFile.getName() + ".preview.epub");
            EPUBPreviewCutter cutter = new EPUBPreviewCutter(
                inputFile,
                outputFile,
                startIndex,
                percentage,
                anchor,
                this,
                fixedLayout);
            // A failed cut is reported on stderr. Without the continue option the exception is
            // rethrown, which stops the remaining files; with it, the loop moves on to the next
            // file.
            try
            {
                cutter.cut();
            }
            catch (Exception ex)
            {
                System.err.println("ERROR: Unable to cut preview of "+
                    inputFile.getAbsolutePath()+": "+ex.getMessage());
                if (!continueOnError)
                {
                    throw ex;
                }
            }
        }
        // Returns 0 even when some files failed while continue-on-error was set.
        return 0;
    }

    protected static class EPUBFilenameFilter implements FilenameFilter
    {
        /**
         * Needs at least one character before ".epub" and ignores case, so "BOOK.EPUB" matches but
         * a bare ".epub" does not.
         */
        private static final Pattern EPUB_FILENAME_PATTERN =
            Pattern.compile(".+?[.]epub$", Pattern.CASE_INSENSITIVE);

        @Override
        public boolean accept(File dir, String name)
        {
            return EPUB_FILENAME_PATTERN.matcher(name).matches();
        }
    }

    public Integer getPercentage()
    {
        Integer percentage = (Integer)getOptions().get(PERCENTAGE_PARAM);
        // When -p is not given, the percentage is 10.
        if (percentage==null) return 10;
        return percentage;
    }

    public Integer getStartIndex()
    {
        Integer startIndex = (Integer)getOptions().get(START_INDEX_PARAM);
        if (startIndex==null) return 0;
        return startIndex;
    }

    public String getAnchor()
    {
        return (String)getOptions().get(ANCHOR_PARAM);
    }

    public boolean getContinueOnError()
    {
        Boolean continueOnError = (Boolean)getOptions().get(CONTINUE_PARAM);
        // A missing option counts as false, which keeps the unboxing from failing on null; the two
        // getters below work the same way.
        return (continueOnError!=null) && continueOnError;
    }

    public boolean isVerbose()
    {
        Boolean verbose = (Boolean)getOptions().get(VERBOSE_PARAM);
        return (verbose!=null) && verbose;
    }

    public boolean isFixedLayout()
    {
        Boolean fixed = (Boolean)getOptions().get(FIXED_LAYOUT_PARAM);
        return (fixed!=null) && fixed;
    }
}
