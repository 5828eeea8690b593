/*
 * Unpacks a zip archive into a target folder in one streaming pass, refusing any entry whose
 * resolved path leaves that folder. Each file is recorded as it is created, so any IOException,
 * the refusal included, deletes those files before false is returned; directories made along the
 * way stay.
 */
package com.torsanix.hysteriamagazine.utils;

import android.util.Log;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips every entry of a zip file under a folder.
 */
public class Decompress {

	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	/**
	 * @return false when the zip could not be unpacked whole; the files it wrote are removed then
	 */
	public boolean unzip() {
		List<File> written = new ArrayList<File>();
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zipFile));
			// The trailing separator makes the prefix test exact: for a location of out, a path
			// under out2 would match out but does not match out/.
			String folder = new File(location).getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(location, entry.getName());
				// Canonical paths resolve dot-dot parts, so an entry named ../x lands beside the
				// folder and stops the whole unpack.
				if (!file.getCanonicalPath().startsWith(folder)) {
					throw new IOException(entry.getName() + " is outside " + location);
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here because an archive need not list a directory entry
				// before the files inside it.
				file.getParentFile().mkdirs();
				// Recorded before the output stream opens, so a file cut short by a read failure
				// is deleted as well.
				written.add(file);
				FileOutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
				zin.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Log.e("Decompress", "unzip failed", e);
			for (File file : written) {
				file.delete();
			}
			return false;
		} finally {
			Closeables.closeQuietly(zin);
		}
	}
}
