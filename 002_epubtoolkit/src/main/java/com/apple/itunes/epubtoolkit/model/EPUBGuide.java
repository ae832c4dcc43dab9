/*
 * Lookup contract for guide items by href, by type, or by the cover and back-cover roles, plus
 * listing all items and their URIs.
 */
package com.apple.itunes.epubtoolkit.model;

import java.util.List;

public interface EPUBGuide {

	public static final String COVER = "cover";

	public GuideItem getGuideItem(final String href);

	public GuideItem getGuideItemByType(final String type);

	public GuideItem getBackCoverGuideItem();

	public GuideItem getCoverPageGuideItem();

	public List<String> getGuideURIs();

	public List<GuideItem> getGuideItems();
}
