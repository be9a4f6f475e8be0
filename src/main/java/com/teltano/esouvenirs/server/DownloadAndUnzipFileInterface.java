/*
 * Declares a save path and file name accessor, plus steps to obtain and finish a zip file.
 */
package com.teltano.esouvenirs.server;

public interface DownloadAndUnzipFileInterface {

    public String getSavePath();
    public String getFileName();
    public String downloadOrbuildOrSearchZipFile();
    public void finishDownloadAndUnzipFile();

}
