package com.torsanix.hysteriamagazine.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

	public void unzip() {
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(location, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				int count;
				while ((count = zin.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				zin.closeEntry();
			}
			zin.close();
		} catch (IOException e) {
			Log.e("Decompress", "unzip failed", e);
		}
	}
}
