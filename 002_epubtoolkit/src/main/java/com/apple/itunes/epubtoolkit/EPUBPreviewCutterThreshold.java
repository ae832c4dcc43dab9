package com.apple.itunes.epubtoolkit;

import com.apple.itunes.epubtoolkit.model.XHTMLAnalysis;

/**
 * Marks the spine item where the preview ends and how many characters of it fall within the limit.
 */
public interface EPUBPreviewCutterThreshold
{
	/**
	 * Gets the analysis instance of the threshold item.
	 * 
	 * @return returns the instance of the XHTMLAnalysis of the threshold item.
	 */
	public XHTMLAnalysis getAnalysis();
	
	/**
	 * Gets the localCharLimit to reach the threshold.
     * @return returns the local character count that which will define the threshold.
	 */
	public long getLocalCharLimit();
}
