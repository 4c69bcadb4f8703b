/*
 * Pairs the attachment callback with a public service identifier constant; its callback takes no
 * action on the paths.
 */
package com.melterio.exteranlServices;

public class GDTransferFileService implements ExternalServicesListener.OnReceiveAttachmentsEventListener {

    public static final String TRANSFER_FILE_SERVICE_ID = "com.good.gdservice.transfer-file";

    @Override
    public void onReceiveAttachments(String[] filePaths) {

    }

}
