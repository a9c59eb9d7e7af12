package cc.catalysts.eeuro.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks downloaded zip files.
 */
public class ZipUtils {

	/**
	 * Extracts every entry of the zip file into destDir, creating folders and overwriting files;
	 * entry names may start with "/".
	 */
	public static void unZipFIle(String zipPath, String destDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName().replaceFirst("^/+", ""));
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
