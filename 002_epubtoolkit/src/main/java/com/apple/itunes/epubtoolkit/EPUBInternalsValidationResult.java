/*
 * Holds the outcome of one validation rule: the names of offending files, plus error text, and
 * passes code, type and full/preview status back to the rule it was built with. The offending
 * names become a message in one of two forms: a comma-separated line after the rule's own message,
 * or an HTML list for an email body.
 */
package com.apple.itunes.epubtoolkit;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EPUBInternalsValidationResult {
  private static final Logger log = LogManager.getLogger(EPUBInternalsValidationResult.class);
  
  private List<String> errors;
  private List<String> warnings;
  private List<String> fileNames;
  private EPUBInternalsValidationRule validator;
  /**
   * Set only through setEmailableErrorFound and false until then; nothing in this class reads it
   * on its own.
   */
  private boolean emailableErrorFound;
  
  public EPUBInternalsValidationResult(EPUBInternalsValidationRule validator) {
    this.errors = new ArrayList<String>();
    this.warnings = new ArrayList<String>();
    this.validator = validator;
    this.fileNames = new ArrayList<String>();
  }
  
  public List<String> getErrors() {
    return this.errors;
  }
  
  public List<String> getWarnings() {
    return this.warnings;
  }
  
  public List<String> getOffenders() {
    return this.fileNames;
  }
  
  public boolean ticketsRequired() {
    Boolean ticketsRequired = this.validator.ticketsRequired(this);
    
    // The rule's answer wins; a null answer falls back to whether any file was added, so a null
    // answer with two offenders gives true.
    return (ticketsRequired == null) ? !this.fileNames.isEmpty() : ticketsRequired;
  }
  
  public boolean isFullePub() {
    return this.validator.isFullePub();
  }
  
  public String getMessage(boolean formatForEmailComponent) {
    return formatForEmailComponent ? getMessageAsFormattedList() : getMessage();
  }
  
  private String getMessage() {
    String result = "";
    
    // With no offenders the result is empty, which is what lets log() skip writing anything.
    if (this.fileNames.isEmpty()) {
      return result;
    }
    
    for (String name : this.fileNames) {
      result += name + ", ";
    }
    
    // Cuts the trailing ", " left by the loop, so "a.html, b.html, " becomes "a.html, b.html".
    if (result.length() > 2) {
      result = result.substring(0, (result.length() - 2));
    }
    
    String prefix = (this.validator.isFullePub()) ? "Full ePub: " : "Preview ePub: ";
    
    // No separator is inserted, so the rule's message must carry its own trailing space or
    // punctuation.
    return this.validator.getMessage() + prefix + result;
  }
  
  private String getMessageAsFormattedList() {
    String pubType = (this.validator.isFullePub()) ? "Full ePub: " : "Preview ePub: ";
    String prefix = "<b>" + pubType + "</b><br/>";
    // Unlike the plain form, this always emits the heading and list tags, even with no offenders.
    String result = prefix + "<ul>";
    
    for (String name : this.fileNames) {
      result += "<li>" + name + "</li>";
    }
    
    return result + "</ul>";
  }
  
  public void addFile(String fileName) {
    this.fileNames.add(fileName);
  }
  
  public Integer getCode() {
    return this.validator.getCode();
  }
  
  public String getTicketType() {
    return this.validator.getType();
  }
  
  public void log() {
    String message = getMessage();
    
    if ((message == null) || message.trim().isEmpty()) {
      return;
    }
    
    log.warn(message);
  }
  
  public void addError(String error) {
    this.errors.add(error);
  }

	public boolean emailableErrorFound() {
		return emailableErrorFound;
	}

	public void setEmailableErrorFound(boolean emailableErrorFound) {
		this.emailableErrorFound = emailableErrorFound;
	}

}
