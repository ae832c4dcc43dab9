package com.apple.itunes.epubtoolkit;

import java.io.File;

/**
 * Receives progress callbacks from EPUBPreviewCutter. Every method is optional in practice, as the
 * cutter skips all calls when no delegate is set.
 */
public interface EPUBPreviewCutterStatusDelegate
{

	/**
	 * Called before the input was opened and unzipped.
	 * @param previewCutter
	 */
    public void previewCutterWillOpenInput (EPUBPreviewCutter previewCutter);

	/**
	 * Called after the input was opened and unzipped.
	 * @param previewCutter
	 */
	public void previewCutterDidOpenInput (EPUBPreviewCutter previewCutter);

    /**
	 * Called after the complete books charCount has been calculated and before its used
	 * to find the threshold which determines the cutoff point.
     * @param previewCutter
     * @param charCount
     */
	public void previewCutterCalculatedCharCount (EPUBPreviewCutter previewCutter, long charCount);

	/**
	 * Called after the file and the character cutoff point in that file has been determined.
	 * @param previewCutter
	 * @param file
	 */
	public void previewCutterFoundCuttoffPointInFile (EPUBPreviewCutter previewCutter, File file);
	
	/**
	 * Called before the output is zipped.
	 * @param previewCutter
	 */
	public void previewCutterWillCreateOutput (EPUBPreviewCutter previewCutter);
	
	/**
	 * Called after the output is zipped.
	 * @param previewCutter
	 */
	public void previewCutterDidCreateOutput (EPUBPreviewCutter previewCutter);
}
