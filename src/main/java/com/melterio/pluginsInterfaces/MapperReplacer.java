/*
 * Takes the current Mapper and returns the Mapper to use in its place.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.Mapper;

public interface MapperReplacer {
    Mapper getReplaceMapper(Mapper currentMapper);
}
