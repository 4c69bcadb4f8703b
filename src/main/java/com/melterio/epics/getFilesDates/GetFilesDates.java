/*
 * Declares the request and response shapes for looking up dates for a list of files.
 */
package com.melterio.epics.getFilesDates;

import com.melterio.basic.ItemInfo;
import com.melterio.epics.Epic;

import java.util.ArrayList;
import java.util.HashMap;

public interface GetFilesDates extends Epic<GetFilesDates.Request, GetFilesDates.Response> {

    class Request{

        //input params
        public ArrayList<ItemInfo> files;

    }

    /**
     * The epic fills this map straight from the Session; keys and values are both plain strings.
     */
    class Response{

        //return values
        public HashMap<String, String> filesDates;
    }
}
