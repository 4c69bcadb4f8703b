/*
 * Holds the state of the folder being browsed (name, href, permission, allowed actions, version id
 * and loaded items) behind a read-write lock, so one thread can replace or extend it while others
 * read. changeFolder swaps in a whole FolderInfo, or resets to defaults on null, and addItems
 * appends a further page and updates hasMore. The getters copy single fields under the read lock.
 * Scroll positions are remembered per folder href, and the show-deleted and version-display flags
 * are kept outside the lock, with setShowDeleted also persisting through UserParamsStorage.
 */
package com.melterio.basic;

import com.melterio.epics.previousVersions.GetPreviousVersionsList;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ItemsBrowser
{
   /**
    * Guards the folder fields and item list; the scroll map and the show-deleted and version flags
    * are read and written without it.
    */
   private ReadWriteLock mReadWriteLock;
   private ItemInfo.ActionsAllowed mActionsAllowed;
   private FolderInfo.Permission mPermission;
   private String mName;
   private String mHref;
   private int mVersionId;
   private boolean mHasMore;
   /**
    * Copied from FolderInfo.items in changeFolder, so addItem and addItems grow this list and not
    * the FolderInfo's own list.
    */
   private List<ItemInfo> mListOfItems;
   // define if the loading data new was finished completely with ok or not,
   // default is false
   private boolean mIsErrorOccur;
   // define the scroll position for each folder
   private Map<String, Integer> mScrollPositionMap;
   private int mScrollPosition;
   // show deleted files constant parameter
   private boolean mShowDeleted;
   // show deleted files that stored in shared preference
   private UserParamsStorage mUserParamsStorage;
   
   private FolderInfo mFolderInfo;
   private GetPreviousVersionsList.FileVersion mFolderVersion;

   /**
    * Set together with mFolderVersion in setDiaplayVersion.
    */
   private boolean diaplayVersion;
   public ItemsBrowser()
   {
      mReadWriteLock = new ReentrantReadWriteLock();
      mScrollPositionMap = new HashMap< String, Integer >();
      // Starts at the defaults, whose empty href makes canGoBack false until a folder is set.
      setParamsToDefaults();
   }

   public boolean canGoBack()
   {
      mReadWriteLock.readLock().lock();
      boolean result = ( mHref != null && !mHref.isEmpty() );
      mReadWriteLock.readLock().unlock();
      return result;
   }

   /**
    * Null resets to defaults, but mIsErrorOccur and the scroll map are left as they were.
    */
   public void changeFolder(FolderInfo folderInfo)
   {
      mReadWriteLock.writeLock().lock();
      if (folderInfo == null)
      {
         setParamsToDefaults();
      }
      else
      {
         mActionsAllowed = folderInfo.actionsAllowed;
         mPermission = folderInfo.permission;
         mName = folderInfo.name;
         mHref = folderInfo.href;
         mHasMore = folderInfo.hasMore;
         mVersionId = folderInfo.versionId;
         mListOfItems = new ArrayList< ItemInfo >( folderInfo.items );
         mFolderInfo = folderInfo;
      }
      mReadWriteLock.writeLock().unlock();

   }

   /**
    * folderInfo is dereferenced, so it must not be null; hasMore takes the latest page's value,
    * not an OR with earlier pages.
    */
   public void addItems( FolderInfo folderInfo )
   {
      mReadWriteLock.writeLock().lock();
      mListOfItems.addAll( folderInfo.items );
      mHasMore = folderInfo.hasMore;
      mReadWriteLock.writeLock().unlock();
   }

   public void addItem( ItemInfo itemInfo )
   {
      mReadWriteLock.writeLock().lock();
      mListOfItems.add( itemInfo );
      mReadWriteLock.writeLock().unlock();
   }

   public String getName()
   {
      mReadWriteLock.readLock().lock();
      String result = mName;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public FolderInfo.Permission getPermission()
   {
      mReadWriteLock.readLock().lock();
      FolderInfo.Permission result = mPermission;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public ItemInfo.ActionsAllowed getActionsAllowed()
   {
      mReadWriteLock.readLock().lock();
      ItemInfo.ActionsAllowed result = mActionsAllowed;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public String getHref()
   {
      mReadWriteLock.readLock().lock();
      String result = mHref;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public boolean getHasMore()
   {
      mReadWriteLock.readLock().lock();
      boolean result = mHasMore;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public int getVersionId()
   {
      mReadWriteLock.readLock().lock();
      int result = mVersionId;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public boolean isErrorOccur()
   {
      mReadWriteLock.readLock().lock();
      boolean result = mIsErrorOccur;
      mReadWriteLock.readLock().unlock();
      return result;
   }

   public void setIsErrorOccur( boolean isErrorOccur )
   {
      mReadWriteLock.writeLock().lock();
      mIsErrorOccur = isErrorOccur;
      mReadWriteLock.writeLock().unlock();
   }
   
   public int getNumberOfItems()
   {
      mReadWriteLock.readLock().lock();
      int count = mListOfItems.size();
      mReadWriteLock.readLock().unlock();
      return count;
   }

   /**
    * Out-of-range indexes give null instead of throwing, e.g. index 5 on a list of 5 items.
    */
   public ItemInfo getItemAtIndex( int index )
   {
      mReadWriteLock.readLock().lock();
      ItemInfo result = null;
      if( index >= 0 && index < mListOfItems.size() )
      {
         result = mListOfItems.get( index );
      }
      mReadWriteLock.readLock().unlock();
      return result;
   }

   /**
    * Returns null when no item matches. A matching item must have cloudFolderInfo set, or this
    * throws; the read lock is released either way.
    */
   public String getUidByHref( String href )
   {
      mReadWriteLock.readLock().lock();
      String uid = null;
      try
      {
      // Hrefs are compared exactly here, unlike getItemByHref, which URL-decodes both sides first.
      for( ItemInfo itemInfo : mListOfItems )
      {
         if( href.equals( itemInfo.href ) )
         {
            uid = new String( itemInfo.cloudFolderInfo.uid );
            break;
         }
      }
      }
      finally
      {
         mReadWriteLock.readLock().unlock();
      }
      return uid;
   }

   public int getScrollPosition()
   {
      // A missing or negative stored value reads as 0, e.g. a stored -3 returns 0.
      Integer value = mScrollPositionMap.get( mHref );
      return ( value == null || Integer.valueOf( value ) < 0 ) ? 0 : Integer.valueOf( value );
   }

   public void setScrollPosition( int mScrollPosition )
   {
      // Stored under the current href, so it must be called before changeFolder moves to another
      // folder; negatives are kept and only clamped on read.
      mScrollPositionMap.put( mHref, mScrollPosition );
   }

   public ItemInfo getItemByHref( String url )
   {
      ItemInfo itemInfo = null;
      // Both sides go through decodeString, so "a%20b" matches "a b"; a string that fails to
      // decode is compared as given.
      String strToFind = StringUtils.decodeString( url );
      mReadWriteLock.readLock().lock();
      for( ItemInfo currItemInfo : mListOfItems )
      {
         String currUrl = StringUtils.decodeString( currItemInfo.href );
         if( strToFind.equals( currUrl ) )
         {
            itemInfo = currItemInfo;
            break;
         }
      }
      mReadWriteLock.readLock().unlock();
      return itemInfo;
   }

   /**
    * Returns the index of the first exact href match, or -1 when none matches.
    */
   public int getPositionByHref( String value )
   {
      int position = -1;
      mReadWriteLock.readLock().lock();
      for( int index = 0; index < mListOfItems.size(); index++ )
      {
         ItemInfo itemInfo = mListOfItems.get( index );
         if( itemInfo.href.equals( value ) )
         {
            position = index;
            break;
         }
      }
      mReadWriteLock.readLock().unlock();
      return position;
   }
   
   public boolean getShowDeleted()
   {
      return mShowDeleted;
   }
   
   /**
    * setUserParamsStorage must have been called first, because the value is stored at once;
    * initShowDeleted sets the flag without storing it.
    */
   public void setShowDeleted( boolean value )
   {
      mShowDeleted = value;
      mUserParamsStorage.storeShowDeleted( value );
   }
   
   public void initShowDeleted( boolean value )
   {
      mShowDeleted = value;
   }
   
   public void setUserParamsStorage( UserParamsStorage userParamsStorage )
   {
      mUserParamsStorage = userParamsStorage;
   }
   
   public FolderInfo getCurrentFolderInfo()
   {
      mReadWriteLock.readLock().lock();
      FolderInfo result = mFolderInfo;
      mReadWriteLock.readLock().unlock();
      return result;
   }
   /**
    * Every action flag is false, permission is read-only and versionId is -1; mIsErrorOccur is not
    * reset here.
    */
   private void setParamsToDefaults()
   {
      mActionsAllowed = new ItemInfo.ActionsAllowed();
      mActionsAllowed.delete = false;
      mActionsAllowed.allowShowDeleted = false;
      mActionsAllowed.copy = false;
      mActionsAllowed.move = false;
      mActionsAllowed.createFile = false;
      mActionsAllowed.createFolder = false;
      mActionsAllowed.createPublicLink = false;
      mActionsAllowed.download = false;
      mActionsAllowed.versioning = false;
      mPermission = FolderInfo.Permission.READ_ONLY;
      mName = "";
      mHref = "";
      mHasMore = false;
      mVersionId = -1;
      mListOfItems = new ArrayList< ItemInfo >();
      mFolderInfo = null;
   }

   public boolean isDisplayVersion()
   {
      return diaplayVersion;
   }

   public void setDiaplayVersion( boolean diaplayVersion, GetPreviousVersionsList.FileVersion folderVersion )
   {
      this.diaplayVersion = diaplayVersion;
      mFolderVersion = folderVersion;
   }

   /**
    * Writes the current href into the stored version object on each call, changing the object
    * given to setDiaplayVersion, which must have supplied a non-null version.
    */
   public GetPreviousVersionsList.FileVersion getFolderVersion()
   {
      mFolderVersion.fullUrl = getHref(); 
      return mFolderVersion;
   }
}
