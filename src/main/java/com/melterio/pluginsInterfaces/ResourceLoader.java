/*
 * Loads a bitmap or a PDF for an item href and returns it as an untyped Object.
 */
package com.melterio.pluginsInterfaces;

public interface ResourceLoader {
    public Object loadBitmap(String itemHref);
    public Object loadPdf(String itemHref);
}
