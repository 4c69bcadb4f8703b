/*
 * Fetches the current user's session details and caches them locally. It gets the Session from the
 * Mapper, creating one through GenSession if absent, and records the server version from the
 * Server's public info. It then asks the Session for its SessionInfo. When info comes back, it is
 * copied into the response and stored field by field into UserParamsStorage. The stored values
 * include the shared-with-me and users folder hrefs found among the root folder items and the
 * server's whole-hour offset from GMT.
 */
package com.melterio.epics.getSessionParams;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class GetSessionParamsEpic implements GetSessionParams {
    @Override
    public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

        Response response = new Response();

        Session session = (Session) theMapper.getValueForKey(Session.class);

        if (session == null) {
            GenSession.createSession(theMapper);
            session = (Session) theMapper.getValueForKey(Session.class);
        }

        UserParamsStorage userParamsStorage = (UserParamsStorage) theMapper.getValueForKey(UserParamsStorage.class);

        Server server = (Server) theMapper.getValueForKey(Server.class);
        Server.PublicInfoParams params = server.getPublicInfo();
        // The server version is stored before the session info is fetched, so it is saved even
        // when no info is returned.
        userParamsStorage.storeServerVersion(params.serverVersion);
        
        Session.SessionInfo sessionInfo = session.getSessionInfo(theMapper);

        // With no session info the response keeps its defaults (null strings and Longs, zero ints)
        // and no user data is stored.
        if(sessionInfo != null) {
            response.userFirstName = sessionInfo.userFirstName;
            response.userLastName = sessionInfo.userLastName;
            response.userEmail = sessionInfo.userEmail;
            response.avatarRawData = sessionInfo.avatarRawData;
            response.calculatedQuota = sessionInfo.calculatedQuota;
            response.foldersSize = sessionInfo.foldersSize;
            response.inviteLifetime = sessionInfo.inviteLifetime;
            response.invitationMaxValidityDuration = sessionInfo.invitationMaxValidityDuration;

            userParamsStorage.storeUserFirstName(sessionInfo.userFirstName);
                userParamsStorage.storeUserLastName(sessionInfo.userLastName);
                userParamsStorage.storeUserRef(sessionInfo.userRef);
                userParamsStorage.storeUsername(sessionInfo.username);
                userParamsStorage.storeUserEmail(sessionInfo.userEmail);
                // The role is stored as its toString form.
                userParamsStorage.storeUserRole(sessionInfo.role.toString());
                userParamsStorage.storeAvatar(response.avatarRawData);
                userParamsStorage.storeStorageQuota(response.calculatedQuota);
                userParamsStorage.storeFoldersSize(response.foldersSize);
                userParamsStorage.storeInviteLifetime(response.inviteLifetime);
                userParamsStorage.storeInvitationMaxValidityDuration(response.invitationMaxValidityDuration);
                // Each matching folder overwrites the stored href, so if several folders share a
                // scope the last one in the list wins.
                for (ItemInfo itemInfo : sessionInfo.rootFolderInfo.items) {
                    if (itemInfo.isFolder && itemInfo.scope.equals("SharedContainer")) {
                        userParamsStorage.storeSharedWithMeFolderHref(itemInfo.href);
                    }
                    if(itemInfo.isFolder && itemInfo.scope.equals("UsersContainer")) {
                        userParamsStorage.storeUsersFolderPath(itemInfo.href);
                    }
                }

                // The gap between server local and GMT time in milliseconds, turned into hours.
                // Long division truncates toward zero, so 5,400,000 ms (1.5 h) gives 1 and
                // -5,400,000 gives -1.
                int serverTimeZoneOffset =(int)((sessionInfo.serverLocalTime.getTime() - sessionInfo.serverGMTTime.getTime()) / 1000 / 60 / 60);

                userParamsStorage.storeServerTimeZoneOffset(serverTimeZoneOffset);
            }

        return response;
    }
}
