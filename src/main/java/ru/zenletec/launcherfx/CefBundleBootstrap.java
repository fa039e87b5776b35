package ru.zenletec.launcherfx;

import java.io.File;

import me.friwi.jcefmaven.CefAppBuilder;

/**
 * Installs the CEF bundle into the directory given as the first argument.
 */
public class CefBundleBootstrap {
    /**
     * Expects the install directory as args[0]; with no arguments this throws
     * ArrayIndexOutOfBoundsException before anything is installed.
     */
    public static void main(String[] args) throws Exception {
        CefAppBuilder builder = new CefAppBuilder();
        builder.setInstallDir(new File(args[0]));
        builder.install();
    }
}
