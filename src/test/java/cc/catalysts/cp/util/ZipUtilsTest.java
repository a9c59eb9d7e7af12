/*
 * Checks that ZipUtils.addFilesOfDirectory writes every file under a folder, including its
 * subfolder, into a zip stream, by reading the archive back into a map of entry name to content.
 */
package cc.catalysts.cp.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	/**
	 * The rule gives each test a new folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zipsAFolderWithItsSubfolders() throws Exception {
		File root = folder.newFolder("data");
		Files.writeString(new File(root, "a.txt").toPath(), "first");
		Files.writeString(new File(folder.newFolder("data", "sub"), "b.txt").toPath(), "second");

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Closing the ZipOutputStream at the end of the try writes the archive's end records
			// before the bytes are read back.
			ZipUtils.addFilesOfDirectory(root, out);
		}

		// A TreeMap sorts the names, so toString gives a fixed order to compare.
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Names are relative to the zipped folder with a leading slash: the folder "data" itself
		// does not appear, while "sub" is kept.
		assertEquals("{/a.txt=first, /sub/b.txt=second}", entries.toString());
	}
}
