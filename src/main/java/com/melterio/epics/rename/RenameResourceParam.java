/*
 * Builds the rename source and destination. With a non-empty resourcePath, that path is the source
 * and the destination is parentHref, a slash and the encoded new name; otherwise the plain old and
 * new names are used.
 */
package com.melterio.epics.rename;

import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;

public class RenameResourceParam extends SourceDestinationParam {
    public RenameResourceParam(String resourcePath, String resourceName, String parentHref, String newResourceName) {
        // resourcePath must be non-null, since isEmpty is called on it twice.
        super(!resourcePath.isEmpty() ? resourcePath : resourceName, !resourcePath.isEmpty() ? parentHref + "/" + StringUtils.getEncodedHref(newResourceName) : newResourceName);
    }
}
