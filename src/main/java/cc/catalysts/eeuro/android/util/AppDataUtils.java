/*
 * Manages versioned export entries kept inside the first-level subfolders of the app cache
 * directory, named export<issuerId>_<version>. checkMaxVersionDirectory finds the highest numeric
 * version for an issuer, deletes through deleteDirectory the matching entries whose names don't
 * end in that version, and returns it. isFallBack only reports whether an entry with exactly the
 * given version already exists.
 */
package cc.catalysts.eeuro.android.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDataUtils {
	private static final String EXPORT_FOLDER_NAME = "export";

	/**
	 * Makes two passes over the same listing, because the first must find the maximum before the
	 * second can decide what to keep. Example for issuer 7 with export7_3 and export7_5: 5 wins,
	 * export7_3 is deleted and 5 is returned. With no match it returns 0. A non-numeric version
	 * part makes parseLong throw.
	 */
	public static Long checkMaxVersionDirectory(Context context, long issuerId) {
		String maxAppVersion = null;
		String maxVersionFileName = null;
		for ( File file : context.getApplicationContext().getCacheDir().listFiles() ) {
			if ( file.isDirectory() ) {
				for ( File subFile : file.listFiles() ) {
					if ( subFile.getName().startsWith(EXPORT_FOLDER_NAME + issuerId + "_") ) {
						String[] arrays = subFile.getName().split("_");
						if ( arrays.length > 1 ) {
							String versionApp = arrays[1];
							if ( maxAppVersion == null || (Long.parseLong(maxAppVersion) < Long.parseLong(versionApp)) ) {
								maxAppVersion = versionApp;
							}
						}
					}
				}
			}
		}

		List<String> deleteDirectories = new ArrayList<String>();
		for ( File file : context.getApplicationContext().getCacheDir().listFiles() ) {
			if ( file.isDirectory() ) {
				for ( File subFile : file.listFiles() ) {
					if ( subFile.getName().startsWith(EXPORT_FOLDER_NAME + issuerId + "_") ) {
						String[] arrays = subFile.getName().split("_");
						if ( arrays.length > 1 ) {
							maxVersionFileName = arrays[0];
						}
						if ( !subFile.getName().endsWith(maxAppVersion) || !maxVersionFileName.endsWith(String.valueOf(issuerId)) ) {
							deleteDirectories.add(subFile.getPath());
						}
					}
				}
			}
		}

		for ( String dir : deleteDirectories ) {
			deleteDirectory(new File(dir));
		}

		return (maxAppVersion == null) ? 0l : Long.parseLong(maxAppVersion);

	}

	/**
	 * Deletes children depth first because File.delete fails on a non-empty directory; the
	 * returned result reflects only the removal of path itself.
	 */
	public static boolean deleteDirectory(File path) {
		if ( path.exists() ) {
			File[] files = path.listFiles();
			if ( files != null ) {
				for ( int i = 0; i < files.length; i++ ) {
					if ( files[i].isDirectory() ) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	public static boolean isFallBack(Context context, long issuerId, String downloadedVersion) {
		boolean fallBack = false;
		File[] files = context.getApplicationContext().getCacheDir().listFiles();
		for ( File file : files ) {
			if ( file.isDirectory() ) {
				for ( File subFile : file.listFiles() ) {
					if ( subFile.getName().equals(EXPORT_FOLDER_NAME + issuerId + "_" + downloadedVersion) ) {
						fallBack = true;
					}
				}
			}
		}
		return fallBack;
	}

}
