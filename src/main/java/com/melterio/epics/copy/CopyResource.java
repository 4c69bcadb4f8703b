/*
 * Defines the request and response for copying, moving or restoring a list of source/destination
 * pairs, where the result is a background task handle. It also holds a three-value mode enum with
 * fixed integer codes for passing the mode as an int.
 */
package com.melterio.epics.copy;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.Epic;

import java.util.List;

public interface CopyResource extends Epic<CopyResource.Request,CopyResource.Response> {
    class Request {
        public CopyMoveType copyMoveType;
        public List<SourceDestinationParam> copyResourcesParam;
        public ResourceActionCursor cursor;
    }
    class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
    enum CopyMoveType{
        COPY,MOVE,RESTORE;
        /**
         * Maps 0 to COPY, 1 to MOVE and 2 to RESTORE. Any other value, such as 3 or -1, falls
         * through the switch and returns null, so callers must check the result.
         */
        public static CopyMoveType fromInteger(int x){
            CopyMoveType resType = null;
            switch(x){
                case 0:
                    resType = COPY;
                    break;
                case 1:
                    resType = MOVE;
                    break;
                case 2:
                    resType = RESTORE;
                    break;
            }
            return resType;
        }

        /**
         * Reverses fromInteger for all three constants. A null argument makes the enum switch
         * throw NullPointerException rather than return the default 0.
         */
        public static int toInteger(CopyMoveType x){
            int resType = 0;
            switch(x){
                case COPY:
                    resType = 0;
                    break;
                case MOVE:
                    resType = 1;
                    break;
                case RESTORE:
                    resType = 2;
                    break;
            }
            return resType;
        }
    }
}
