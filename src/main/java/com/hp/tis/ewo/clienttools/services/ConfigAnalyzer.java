package com.hp.tis.ewo.clienttools.services;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * Collects information about the client configuration. Infos which are
 * covered are - Java Version - Available Diskspace - Memory - operating
 * system and service level - architecture - language
 * 
 */
public class ConfigAnalyzer {
	private String operatingSystem;
	private String javaVersion;
	private String architecture;
	private String osPatchlevel;
	private String language;
	private String userDir;

	public ConfigAnalyzer() {
		Properties prop = System.getProperties();
		operatingSystem = prop.getProperty("os.name");
		javaVersion = prop.getProperty("java.version");
		architecture = prop.getProperty("os.arch");
		osPatchlevel = prop.getProperty("sun.os.patch.level");
		language = prop.getProperty("user.country");
		userDir = prop.getProperty("user.dir");
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getOsPatchlevel() {
		return osPatchlevel;
	}

	public String getLanguage() {
		return language;
	}

	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	/**
	 * Estimates the free disk space (in mb) in the user directory by growing
	 * a temporary file in halving steps until it can no longer be extended,
	 * at most the space the file system reports as usable there.
	 */
	public Long getFreeDiskSpace() throws IOException {
		// Size only grows by steps that succeeded, so it ends as the largest length the file could
		// be set to, give or take one byte.
		long size = 0;

		File f = new File(userDir);
		File file = File.createTempFile("dummy", "none", f);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Start at 2^62 and halve down to 1, about 63 attempts; a failing step is skipped and the
		// next smaller one is tried.
		long step = 0x4000000000000000L;
		while (step > 0) {
			try {
				raf.setLength(size + step);
				size += step;
			} catch (IOException ioe) {
				; // Ignore.
			}
			// After step 1 the division gives 0 and the loop ends.
			step = step / 2;
		}
		raf.close();
		// The temp file is removed only when no exception escapes before this point.
		file.delete();
		// A file system with sparse files sets any length without allocating it.
		size = Math.min(size, f.getUsableSpace());
		// Bytes to megabytes, rounded down: 5,368,709,120 bytes gives 5120.
		return new Long(size / 1024 / 1024);
	}
}
