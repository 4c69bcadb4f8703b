/*
 * Declares a move request made of source/destination pairs plus a cursor, and a response returning
 * the background task the Session creates for the move.
 */
package com.melterio.epics.move;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.Epic;

import java.util.List;

public interface MoveResource extends Epic<MoveResource.Request, MoveResource.Response> {

    class Request{
        // input data
        public ResourceActionCursor cursor;
        public List<SourceDestinationParam> moveResourcesParam;
    }

    class Response{
        public FileManagerBackgroundTask backgroundTask;
    }
}
