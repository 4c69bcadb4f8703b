/*
 * Looks up stored ItemInfo by href and removes it, either on its own or together with a delete.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.ItemInfo;

public interface OfflineStorage {
    ItemInfo getItemInfoForHref(String href);
    void removeItemInfo(String href);
    void removeItemInfoAndDelete(String href);
}
