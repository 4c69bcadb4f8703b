/*
 * Provides a named Hamcrest matcher that compares an ItemInfo to a reference item by name and then
 * by href. It keeps the failure texts in fields that describeTo, describeMismatchSafely and two
 * public getters return.
 */
package com.melterio.UseCases.matcher;

import com.melterio.basic.ItemInfo;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class ItemInfoMatcher {

    public static ItemInfoTypeSafeMatcher isItemInfoMatch(final ItemInfo itemInfo) {

        return new ItemInfoTypeSafeMatcher(itemInfo);
    }

    /**
     * Being a public named class lets callers such as FolderInfoMatcher read the failure texts
     * after calling matches.
     */
    public static class ItemInfoTypeSafeMatcher extends TypeSafeMatcher<ItemInfo> {

        private final ItemInfo itemInfo;
        private String mExpectedCause;
        private String mMissMatchCause;

        public ItemInfoTypeSafeMatcher(ItemInfo itemInfo) {
            this.itemInfo = itemInfo;
        }

        @Override
        protected boolean matchesSafely(ItemInfo itemInfoToVerify) {
            // Name is checked first, so an item that differs in both name and href reports only
            // the name.
            boolean ret = false;

            if (!itemInfoToVerify.name.equals(itemInfo.name)) {
                mExpectedCause = String.format("item name [%1$s]", itemInfoToVerify.name);
                mMissMatchCause = String.format("actual item name [%1$s]", itemInfo.name);
            } else if (!itemInfoToVerify.href.equals(itemInfo.href)) {
                mExpectedCause = String.format("item href [%1$s]", itemInfoToVerify.href);
                mMissMatchCause = String.format("actual item href [%1$s]", itemInfo.href);
            } else {
                ret = true;
            }

            return ret;
        }

        @Override
        public void describeTo(Description description) {
            description.appendText(mExpectedCause);
        }

        @Override
        protected void describeMismatchSafely(ItemInfo item, Description mismatchDescription) {
            mismatchDescription.appendText(mMissMatchCause);
        }

        /**
         * Null until a match fails; matchesSafely never clears it on success, so both getters keep
         * the last failure.
         */
        public String getExpectedCause() {
            return mExpectedCause;
        }

        public String getMissMatchCause() {
            return mMissMatchCause;
        }
    };
}
