package com.symbol.osx.proxyframework;

/** Runs a command line with the framework's privileges and waits for it to end. */
interface IPrivilegedCommandRunner {
    void execute(String command);
}
