/*
 * Plain data for one search result row, filled by SearchPresenter from an ItemInfo and read by
 * SearchResultsAdapter when binding.
 */
package com.melterio.search;

import com.melterio.basic.ItemInfo;

public class SearchViewModel {
	public int iconResourceId;
	public String itemName;
	public CharSequence itemDetails;
	public int itemInfoResourceId;
	public String href;
    public boolean isDeleted;
    public String deletedBy;
    public ItemInfo.Permission permission;
    public boolean hasLinks;
    public boolean isShared;
    public boolean availableOffline;

}
