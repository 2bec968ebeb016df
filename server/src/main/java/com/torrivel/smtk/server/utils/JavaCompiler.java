/*
 * Contract for a Java compiler configured through setters for path, encoding, classpath, output
 * directory, messages and debug info; compile returns a boolean.
 */
package com.torrivel.smtk.server.utils;

import java.io.OutputStream;

public interface JavaCompiler {
    public void setCompilerPath(String path);

    public void setEncoding(String encoding);

    public void setClasspath(String classpath);

    public void setOutputDir(String outputDir);

    public void setMsgOutput(OutputStream msgOutput);

    public void setClassDebugInfo(boolean debugInfo);

    public boolean compile(String source);
}
