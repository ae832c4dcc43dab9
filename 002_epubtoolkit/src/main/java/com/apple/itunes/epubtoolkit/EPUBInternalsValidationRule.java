/*
 * Contract for one check run over each file of an unpacked EPUB: shouldValidate picks the files,
 * validate records findings into the shared result.
 */
package com.apple.itunes.epubtoolkit;

import java.io.File;

public abstract interface EPUBInternalsValidationRule {
  public abstract boolean shouldValidate(File root, EPUBInfo.EPUBFile file);

  public abstract boolean isFullePub();

  public abstract void validate(File root, EPUBInfo.EPUBFile file, EPUBInternalsValidationResult result);

  public abstract String getMessage();

  public abstract String getType();

  public abstract int getCode();

  /**
   * A Boolean so that null can defer to the result's own default.
   */
  public abstract Boolean ticketsRequired(EPUBInternalsValidationResult result);
}
