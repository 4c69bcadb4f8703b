/*
 * Builds a Server for an address by wiring a new formatter, parser and CommandHelper around the
 * one executor given to the factory. It then layers folder fetching on top. A ServerFolderFetcher
 * talks to the server, and a CachedFolderFetcher wraps it using a new two-thread background pool
 * and the factory's single FolderInfoCache. Because the executor and the cache are shared, cached
 * folders stay visible across servers created by the same factory. Each server still gets its own
 * fetcher stack, so its folder change listener is separate.
 */
package com.melterio.commands;

import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.folderFetcher.AsyncFolderFetcherPool;
import com.melterio.commands.folderFetcher.CachedFolderFetcher;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.commands.folderFetcher.ServerFolderFetcher;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;

public class ServerCommandFactory implements Server.Factory {
    private final CommandExecutor mCommandExecutor;
    private final FolderInfoCache mFolderInfoCache;

    public ServerCommandFactory(CommandExecutor commandExecutor, FolderInfoCache folderInfoCache) {
        mCommandExecutor = commandExecutor;
        mFolderInfoCache = folderInfoCache;
    }

    /**
     * Each call repoints the shared command executor, so every Server made by this factory talks to
     * the latest address.
     */
    @Override
    public Server createServer(String serverAddress) {
        mCommandExecutor.setServerAddress(serverAddress);
        Formatter formatter = new Formatter();
        Parser parser = new Parser();
        CommandHelper serverCommandHelper = new CommandHelper(formatter, parser, mCommandExecutor);
        ServerCommands serverCommands = new ServerCommands(serverCommandHelper);
        setFolderFetcher(serverCommandHelper, serverCommands);
        return serverCommands;
    }

    /**
     * This must run before the server is handed out, since login and setFolderChangeListener on
     * ServerCommands dereference this fetcher. The cached fetcher wraps the server-backed one and
     * falls back to it on a cache miss.
     */
    private void setFolderFetcher(CommandHelper serverCommandHelper, ServerCommands serverCommands) {
        FolderFetcher folderFetcher = new ServerFolderFetcher(serverCommands, serverCommandHelper);
        FolderFetcher.AsyncFolderFetcher asyncFolderFetcher = new AsyncFolderFetcherPool();
        FolderFetcher cachedFolderFetcher = new CachedFolderFetcher(folderFetcher, asyncFolderFetcher, mFolderInfoCache);
        serverCommands.setFolderFetcher(cachedFolderFetcher);
    }
}
