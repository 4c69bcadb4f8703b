/*
 * Bundles the formatter that builds Requests, the parser that reads responses and the executor
 * that sends them, so command classes share one set.
 */
package com.melterio.commands;

import com.melterio.commandexecutor.CommandExecutor;

public class CommandHelper {
    public final Formatter formatter;
    public final Parser parser;
    final CommandExecutor cmdExec;

    public CommandHelper(Formatter formatter, Parser parser, CommandExecutor cmdExec) {
        this.formatter = formatter;
        this.parser = parser;
        this.cmdExec = cmdExec;
    }
}
