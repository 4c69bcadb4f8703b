/*
 * Subtype of FileInterface that adds no methods of its own.
 */
package com.melterio.pluginsInterfaces;

public interface JavaFileInterface extends FileInterface {

}
