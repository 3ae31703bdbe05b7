/*
 * Extracts every entry of a zip archive into a target directory, reading entry names as GBK
 * through ZipReader. Each entry's destination is checked against the canonical target path before
 * anything is written. Files are copied through one reusable buffer whose size is fixed at
 * construction, 512 bytes by default.
 */
package com.galveren.flippedjxb.sdk.verify;

import com.galveren.flippedjxb.sdk.verify.zip.ZipItem;
import com.galveren.flippedjxb.sdk.verify.zip.ZipReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Zip文件解压
 * 
 * 
 */
public class ZipExtractor {

	private int bufferSize;
	private byte[] buffer;
	private int readCount;
	private ZipReader zipFile;

	public ZipExtractor() {
		this(512);
	}

	public ZipExtractor(int bufferSize) {
		this.bufferSize = bufferSize;
		buffer = new byte[this.bufferSize];
	}

	/**
	 * Zip 解压缩
	 * 
	 * @param zipPath
	 *            zip文件路径
	 * @param path
	 *            解压路径
	 * @throws IOException
	 */
	public void extract(String zipPath, String path)
			throws IOException {
		zipFile = new ZipReader(zipPath, "GBK");
		try {
			File baseDir = new File(path + File.separator);
			Enumeration<ZipItem> enumeration = zipFile.getEntries();
			while (enumeration.hasMoreElements()) {
				ZipItem zipEntry = enumeration.nextElement();
				File file = new File(path + File.separator + zipEntry.getName());
				// An entry that resolves outside the target, such as "../x", aborts the whole
				// extraction with an IOException; entries already written stay on disk.
				if (!isInside(baseDir, file)) {
					throw new IOException("Zip entry outside target directory: "
							+ zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}

					InputStream in = zipFile.getInputStream(zipEntry);
					try {
						FileOutputStream out = new FileOutputStream(file);
						try {
							// Copying stops at the first read that returns zero or less, which
							// marks the end of the entry's stream.
							while ((readCount = in.read(buffer)) > 0) {
								out.write(buffer, 0, readCount);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
				}
			}
		} finally {
			// The archive is closed even when an entry fails.
			zipFile.close();
		}
	}

	private static boolean isInside(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		// The separator suffix keeps a sibling path such as /out2/x from matching the base /out.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return filePath.startsWith(prefix);
	}

}
