/*
 * Adapts a delete target to SourceDestinationParam: an empty resourcePath falls back to source,
 * and the destination is blank.
 */
package com.melterio.epics.delete;

import com.melterio.basic.SourceDestinationParam;

public class DeleteResourceParam extends SourceDestinationParam{
	public DeleteResourceParam(String resourcePath, String source){
		super(resourcePath.isEmpty() ? source : resourcePath,"");
	}
}
