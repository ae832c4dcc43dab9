package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.model.OPFManifestItem;
import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;
import com.apple.itunes.epubtoolkit.model.XHTMLAnchorMemento;
import com.apple.itunes.epubtoolkit.util.DocumentInputSource;
import com.apple.itunes.epubtoolkit.util.FileUtilities;
import com.apple.itunes.epubtoolkit.util.XMLUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyzes an XHTML file returning a count of words within the file.
 */
class XHTMLAnalyzer
{
  /**
   * Used only for debug timing of each analysed file.
   */
  private static final Logger logger = LogManager.getLogger(XHTMLAnalyzer.class);

  /**
   * Analyzes the XHTML file identified by the corresponding manifest item id returning an instance of XHTMLAnalysis which
   * identifies the analyzed values of the XHTML file such as word and character counts.
   *
   * @param model      instance of the EPUB model to be analysed
   * @param id         id of the manifest item to be analyzed
   * @return           the analyzed values of the XHTML file
   * @throws EPUBException an EPUBException
   */
  public XHTMLAnalysis analyze(EPUBModel model, String id) throws EPUBException
  {
    OPFDocument document = model.getOPF();
    OPFManifestItem manifestItem = document.getManifestItem(id);
    // Href is URI-encoded, so it is decoded before it is used as a file path.
    String relativePath = FileUtilities.decodeURIPath(manifestItem.getHref());
    File rootFile = model.getOPFFile();
    File baseDir = rootFile.getParentFile();
    File manifestItemFile = new File(baseDir, relativePath);

    try
    {
      // Stops hrefs like "../x" from reading files outside the epub folder; canonical paths also
      // resolve symbolic links.
      if (!isWithinDirectory(model.getDirectory(), manifestItemFile))
      {
        throw new EPUBException("Manifest item is outside the epub folder: " + relativePath);
      }
    }
    catch (IOException e)
    {
      throw new EPUBException("Unable to resolve manifest item: " + relativePath, e);
    }

    return analyze(manifestItemFile, id, relativePath, model.getDirectory());
  }

  private static boolean isWithinDirectory(File directory, File file) throws IOException
  {
    String dirPath = directory.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The separator suffix stops a sibling such as "/tmp/book2" from matching the folder
    // "/tmp/book".
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  /**
   * Analyzes the XHTML file identified by the File instance returning an instance of XHTMLAnalysis which
   * identifies the analyzed values of the XHTML file such as word count, etc.
   *
   * @param file  XHTML file to be analyzed
   * @param id    an identifier to be included to identify internal data representations
   * @return      the XHTML analysis values such as word count
   * @throws      EPUBException if an internal error occurs
   */
  private XHTMLAnalysis analyze(final File file, final String id, String relativePath, File ePubFolder) throws EPUBException
  {
    long startTime = System.currentTimeMillis();

    DocumentInputSource inputSource = null;

    // The handler is told about the root iTunesArtwork file so it can report references to it.
    XHTMLAnalyzerSAXHandler handler=new XHTMLAnalyzerSAXHandler(file, new File(ePubFolder, "iTunesArtwork"));

    try
    {
      try
      {
        inputSource = new DocumentInputSource(file);
      }
      catch (FileNotFoundException e)
      {
        throw new EPUBException("Unable to find file: "+file.getName(), e);
      }

      SAXParser parser;

      try
      {
        parser = handler.createParser();
      }
      catch (Exception e)
      {
        throw new RuntimeException("Unexpected parser exception.", e);
      }

      try
      {
        parser.parse(inputSource, handler);
      }
      catch (Exception e)
      {
        int exceptionLine=handler.getSaxParseExceptionLine();
        int exceptionColumn=handler.getSaxParseExceptionColumn();

        // A known position means a character error, reported with line and column; otherwise a
        // general failure is reported.
        if (exceptionLine > 0 && exceptionColumn >= 0)
        {
          if (inputSource != null)
          {
            inputSource.cleanup();
            // Set to null so the finally block does not clean it up a second time.
            inputSource = null;
          }

          throw new EPUBException(
              1,
              XMLUtilities.XMLUtilitiesErrorHandler.getBadCharacterErrorMessage(file, exceptionLine, exceptionColumn),
              exceptionLine, relativePath,
              e);
        }
        else
        {
          throw new EPUBException("Unable to analyse: "+file.getName(), e);
        }
      }
    }
    finally
    {
      if (inputSource != null)
      {
        inputSource.cleanup();
      }
    }
    long endTime = System.currentTimeMillis();
    // Elapsed milliseconds are divided by 1000 to give seconds, e.g. 1500 ms logs 1.5.
    logger.debug("XHTMLANALYZER_ANALYZE: TimeInSecs:[" + ((endTime - startTime)/1000.00) + "], FileSizeInBytes:[" + file.length() + "], FileName:[" + relativePath + "]");
    return new AnalysisBean( file, id, handler.getWordCount(), handler.getCharacterCount(), (endTime - startTime), handler.getAnchorMementos(),  handler.getAllIdElementMementos(), handler.hasITunesArtworkHrefAtRoot(),handler.getMissingReferencedFiles());
  }

  /**
   * bean for holding all of the analyzed XHTML values.
   */
  private static class AnalysisBean implements XHTMLAnalysis
  {
    private File spineItemFile;
    private String id;
    private int wordCount;
    private long characterCount;
    private long analysisTimeInMillis;
    private Map<String, XHTMLAnchorMemento> anchorMementos;
    private Map<String, XHTMLAnchorMemento> allIdElementMementos;
    private boolean hasITunesArtworkHrefAtRoot;
    private List<String> missingReferencedFiles;

    private AnalysisBean(File file, String id, int wordCount, long characterCount, long analysisTimeInMillis, Map<String, XHTMLAnchorMemento> anchorMementos, Map<String, XHTMLAnchorMemento> allIdElementMementos, boolean hasITunesArtworkHrefAtRoot,List<String> missingReferencedFiles)
    {
      super();
      this.spineItemFile = file;
      this.wordCount = wordCount;
      this.anchorMementos = anchorMementos;
      this.allIdElementMementos = allIdElementMementos;
      this.characterCount = characterCount;
      this.analysisTimeInMillis = analysisTimeInMillis;
      this.id=id;
      this.hasITunesArtworkHrefAtRoot=hasITunesArtworkHrefAtRoot;
      this.missingReferencedFiles=missingReferencedFiles;
    }

    @Override
    public File getFile()
    {
      return this.spineItemFile;
    }

    @Override
    public String getId()
    {
    	return id;
    }

    @Override
    public int getWordCount()
    {
      return wordCount;
    }

    @Override
    public Map<String, XHTMLAnchorMemento> getAnchorMementos()
    {
      return anchorMementos;
    }

    @Override
    public Map<String, XHTMLAnchorMemento> getAllIdElementMementos()
    {
      return allIdElementMementos;
    }

    @Override
    public List<String> getMissingReferencedFiles()
    {
        return missingReferencedFiles;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("AnalysisBean");
      sb.append("{id='").append(id).append('\'');
      sb.append(", wordCount=").append(wordCount);
      sb.append(", characterCount=").append(characterCount);
      sb.append('}');
      return sb.toString();
    }

    @Override
    public long getCharacterCount()
    {
      return characterCount;
    }
    
    @Override
    public long getAnalysisTimeInMillis()
    {
      return analysisTimeInMillis;
    }
    
    @Override
    public boolean hasITunesArtworkHrefAtRoot()
    {
      return hasITunesArtworkHrefAtRoot;
    }
  }
}
