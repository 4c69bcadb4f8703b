/*
 * A type-keyed registry: addValueForKey ties each value to its Class, and a second put for the
 * same key replaces it. getValueForKey casts unchecked to the caller's T, so a wrong T fails only
 * where the result is used.
 */
package com.melterio.basic;

import java.util.HashMap;

public class Mapper
{
   private HashMap<Class, Object> mMap;

   public Mapper()
   {
      mMap = new HashMap<Class, Object>();
   }

   public <T> void addValueForKey (Class<T> theKey, T theValue)
   {
      mMap.put(theKey, theValue);
   }

   @SuppressWarnings("unchecked")
   public <T> T getValueForKey (Class theKey)
   {
      return (T)mMap.get(theKey);
   }
}
