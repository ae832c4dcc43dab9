/*
 * Runs a list of rules over every file of an EPUB and returns one result per rule, in the order
 * the rules were added. When built with an EPUBInfo it validates the given root directory as it
 * is. Otherwise it unzips the input into a temporary directory, builds the EPUBInfo from the
 * cleaned OPF model, validates there and deletes the directory afterwards.
 */
package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.EPUBModel;
import com.apple.itunes.epubtoolkit.model.OPFDocument;
import com.apple.itunes.epubtoolkit.util.CommonsCompressZipUtil;
import com.apple.itunes.epubtoolkit.util.EPUBUnzipper;
import com.apple.itunes.epubtoolkit.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EPUBInternalsValidator {
  private File input; // EPUB zip file or EPUB root directory (directory of unzipped EPUB folder)
  private List<EPUBInternalsValidationRule> validations;
  private EPUBUnzipper unzipper;
  /**
   * Non-null only through the second constructor; execute() uses it to choose between validating
   * in place and unpacking first.
   */
  private EPUBInfo info;
  
  public EPUBInternalsValidator(File input, EPUBUnzipper unzipper) {
    this.input = input;
    this.validations = new ArrayList<EPUBInternalsValidationRule>();
    this.unzipper = unzipper;
  }
  
  public EPUBInternalsValidator(EPUBInfo info, File rootDir) {
    this.input = rootDir;
    this.validations = new ArrayList<EPUBInternalsValidationRule>();
    this.info = info;
  }
  
  public void addRule(EPUBInternalsValidationRule rule) {
    this.validations.add(rule);
  }
  
  public List<EPUBInternalsValidationResult> execute() throws EPUBException {
    if (this.info != null) {
      return execute(this.info, this.input);
    }

    File tempDir = null;
    
    try {
      // The directory name starts with the input's file name, e.g. "book.epub." for book.epub.
      tempDir = FileUtilities.createTempDirectory(this.input.getName() + ".", "unpacked");
      
      EPUBInfo localInfo = extract(tempDir);
      
      return execute(localInfo, tempDir);
    }
    catch (EPUBException ep) {
      throw ep;
    }
    catch (IOException ioe) {
      throw new EPUBException("Unable to extract information from EPUB.  Possible bad ZIP file.", this.input, ioe);
    }
    catch (Throwable t) {
      throw new EPUBException(t.getMessage(), this.input, t);
    }
    finally {
      // Runs on success and on failure, so rules must finish reading files inside validate;
      // nothing under the temporary root exists once execute returns.
      if (tempDir != null) FileUtilities.deleteRecursively(tempDir);
    }
  }
  
  private List<EPUBInternalsValidationResult> execute(EPUBInfo info, File root) throws EPUBException {
    List<EPUBInternalsValidationResult> results = new ArrayList<EPUBInternalsValidationResult>();
    
    for (EPUBInternalsValidationRule rule : this.validations) {
      // Every rule gets a fresh result even if no file matched, so the list has exactly one entry
      // per rule.
      EPUBInternalsValidationResult result = new EPUBInternalsValidationResult(rule);
      
      for (EPUBInfo.EPUBFile f : info.getFiles()) {
        if (rule.shouldValidate(root, f)) {
          rule.validate(root, f, result);
        }
      }
      
      results.add(result);
    }
    
    return results;
  }
  
  protected EPUBInfo extract(File tempDir) throws EPUBException {
    try {
      if (this.unzipper != null) {
        this.unzipper.unzip(this.input, tempDir);
      } else {
        // Without an injected unzipper, the Commons Compress helper is used; either failure
        // becomes InvalidZipFileException.
        new CommonsCompressZipUtil().unzip(this.input, tempDir);
      }
    } catch (IOException e) {
      throw new InvalidZipFileException("Unable to unzip: " + this.input.getPath(), e);
    }

    EPUBModel model = null;

    try {
      model = new EPUBModel(tempDir);
      OPFDocument opf = model.getOPF();
      // The OPF is cleaned before the info is built; any failure here is rethrown with the asset's
      // file name appended.
      opf.cleanup();
    }
    catch (Exception e) {
      throw new EPUBException(e.getMessage() + " [ASSET: " + this.input.getName() + "]", e);
    }

    return new EPUBInfoImpl(model);
  }
}
