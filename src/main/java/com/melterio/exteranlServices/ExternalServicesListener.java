/*
 * Declares a callback that receives attachment file paths, plus registration and pending-message
 * methods keyed by sender id; as written, peek answers false and remove answers true.
 */
package com.melterio.exteranlServices;

public class ExternalServicesListener {


    public interface OnReceiveAttachmentsEventListener{

        public void onReceiveAttachments (String[] filePaths);
    }

    public void registerOnReceiveAttachmentsEventListener(String senderId, OnReceiveAttachmentsEventListener onReceiveAttachmentsEventListener) {

    }

   public boolean peekPendingMessage(String senderId) {
       return false;
    }

   public boolean removePendingMessage(String senderId) {
        return true;
    }

}
