/*
 * Writes every regular file under a directory tree into an already open ZipOutputStream, recursing
 * into subdirectories and naming each entry by its path below the start directory. Each entry is
 * opened and closed here, but the stream itself is left open for the caller to add more entries or
 * finish it.
 */
package cc.catalysts.cp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public abstract class ZipUtils {

    public static void addFilesOfDirectory(final File dirObj, final ZipOutputStream out) throws IOException {
        // An empty prefix does not end with "/", so the method below turns it into "/" and
        // top-level entries get names like "/a.txt".
        addFilesOfDirectory(dirObj, "", out);
    }

    /**
     * Adds files of a directory to a zip-file
     * 
     * @param directory
     *            the directory
     * @param relativeDirectory
     *            the relative path in out where files will be added
     * @param out
     *            the zip-file.
     * @throws IOException
     */
    public static void addFilesOfDirectory(
            final File directory,
            final String relativeDirectory,
            final ZipOutputStream out)
                    throws IOException {
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException(directory + " does not exist or is no directory");
        }

        String lRelativeDirectory = relativeDirectory;

        if (!lRelativeDirectory.endsWith("/")) {
            lRelativeDirectory += "/";
        }

        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                // The child prefix already ends with "/", so the check above adds nothing; b.txt
                // in folder sub under prefix "x/" becomes entry "x/sub/b.txt".
                addFilesOfDirectory(file, lRelativeDirectory + file.getName() + "/", out);
            } else {
                FileInputStream fis = null;
                try {
                    // Opening the file before putNextEntry means an unreadable file throws before
                    // any entry for it is started.
                    fis = new FileInputStream(file);
                    ZipEntry zipEntry = new ZipEntry(lRelativeDirectory + file.getName());
                    out.putNextEntry(zipEntry);
                    IOUtils.copy(fis, out);
                    out.closeEntry();
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        }
    }

}
