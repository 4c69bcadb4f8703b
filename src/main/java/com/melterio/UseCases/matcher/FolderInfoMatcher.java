/*
 * Builds a Hamcrest matcher that checks a FolderInfo against a reference folder by name, then
 * href, then item count, and then each item in order through ItemInfoMatcher. matchesSafely
 * records texts for the first difference it finds. describeTo and describeMismatchSafely only
 * replay those texts, so they must run after a failed match.
 */
package com.melterio.UseCases.matcher;

import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class FolderInfoMatcher {

    public static TypeSafeMatcher<FolderInfo> isFolderInfoMatch(final FolderInfo verifiedFolderInfo) {
        return new TypeSafeMatcher<FolderInfo>() {

            // Set only by matchesSafely on failure; a later successful match leaves the last
            // failure text in place.
            private String mExpectedCause;
            private String mMissMatchCause;

            @Override
            protected boolean matchesSafely(FolderInfo folderInfo) {
                boolean ret = false;

                if(!folderInfo.name.equals(verifiedFolderInfo.name)) {
                    mExpectedCause = String.format("folder name [%1$s]", folderInfo.name);
                    mMissMatchCause = String.format("actual folder name [%1$s]", verifiedFolderInfo.name);
                } else if(!folderInfo.href.equals(verifiedFolderInfo.href)) {
                    mExpectedCause = String.format("folder href [%1$s]", folderInfo.href);
                    mMissMatchCause = String.format("actual folder href [%1$s]", verifiedFolderInfo.href);
                } else if(folderInfo.items.size() != verifiedFolderInfo.items.size()){
                    mExpectedCause = String.format("number of items [%1$s]", folderInfo.items.size());
                    mMissMatchCause = String.format("actual number of items [%1$s]", verifiedFolderInfo.items.size());
                } else {
                    ret = true;
                    // Items are paired by position, so the same items in another order fail: with
                    // folders A,B and B,A, the first pair already differs in name.
                    for(int i=0; i<verifiedFolderInfo.items.size();i++){
                        ItemInfo itemInfo = folderInfo.items.get(i);
                        ItemInfo itemInfoToVerify = verifiedFolderInfo.items.get(i);
                        ItemInfoMatcher.ItemInfoTypeSafeMatcher itemInfoMatcher = ItemInfoMatcher.isItemInfoMatch(itemInfoToVerify);
                        // Stops at the first differing item and copies its texts, so only one
                        // cause is reported.
                        if(!itemInfoMatcher.matches(itemInfo)){
                            ret = false;
                            mExpectedCause = itemInfoMatcher.getExpectedCause();
                            mMissMatchCause = itemInfoMatcher.getMissMatchCause();
                            break;
                        }
                    }
                }

                return ret;
            }

            @Override
            public void describeTo(Description description) {
                description.appendText(mExpectedCause);
            }

            @Override
            protected  void describeMismatchSafely(FolderInfo item, Description mismatchDescription){
                mismatchDescription.appendText(mMissMatchCause);
            }
        };
    }
}
