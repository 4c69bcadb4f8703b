/*
 * A plain holder for one resource action, with public strings for a handler, file and byte totals
 * and counts, an error type, a suggested new name and date, and an upper-level URL, plus an
 * applyAll flag. Source and destination ItemInfo sit behind accessors. Nothing is checked or
 * computed, and counts stay strings for callers to parse.
 */
package com.melterio.basic;

public class ResourceActionCursor 
{
   public String handler;

   public String totalFiles;
   public String totalBytes;
   public String bytesCount;
   public String filesCount;

   public String errorType;
   public String newSuggestedName;
   public String newSuggestedNameDate;
   public String upperLevelUrl;
   public boolean applyAll;

   private ItemInfo srcResource;
   private ItemInfo destResource;

   public ResourceActionCursor()
   {
   }
   
   public ItemInfo getSrcResource() 
   {
      return srcResource;
   }

   public void setSrcResource(ItemInfo srcResource) 
   {
      this.srcResource = srcResource;
   }

   public ItemInfo getDestResource() 
   {
      return destResource;
   }

   public void setDestResource(ItemInfo destResource) 
   {
      this.destResource = destResource;
   }
}
