/*
 * Finds JPEG and PNG images by file-name suffix under fixed storage roots and USB mounts. The
 * static helpers pick a mount directory or test whether a writable USB one exists. The instance
 * methods each replace the shared static pathList with a new list, fill it through a recursive or
 * flat directory walk, and return it. checkDeviceFile reads an optional override file, and when it
 * names an existing directory, fetchFolders and fetchParentFolders use only that directory instead
 * of the default roots.
 */
package com.vallenor.mobile.util.image.tool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileExplorer {
	private static String TAG = "Explorer";
	private static final String DISK_DIR = "/mnt";
	private static final String DISK_ROOT_DIR = "/";
	private static final String DISK_STORAGE_DIR = "/storage";
	private static final String DISK_USBHOST_DIR = "usbhost";
	private static final String TEST_DIR = "/mnt/sdcard/LCK-TEST-RES";
	private static final String DEVICE_FILE = "/mnt/sdcard/kkt/dev/lck.txt";

	/**
	 * Suffixes are lower case and are matched against the lower-cased name with endsWith, so
	 * "PHOTO.JPG" is accepted.
	 */
	private static String[] fileTypes = new String[] { "jpg", "jpeg", "png" };
	public static final int DIR_SDCARD = 0;
	public static final int DIR_SDCARD_EX = 1;
	public static final int DIR_USB = 2;

	/**
	 * Static, so it is shared by every instance; each public list method assigns a fresh ArrayList
	 * before walking, so a list returned earlier is not changed by a later call.
	 */
	private static List<String> pathList;

	/**
	 * Returns the first match for the requested type, or null; any typeDir other than the three
	 * constants also gives null.
	 */
	public static String getDiskPath(int typeDir) {
		File[] mntFiles = null;
		// USB lookup tries writable directories named usbhost* under the root, then names
		// containing "usb" under /storage, and only then falls through to the /mnt scan.
		if (DIR_USB == typeDir) {
			mntFiles = new File(DISK_ROOT_DIR).listFiles();
			if (mntFiles != null) {
				for (File f : mntFiles) {
					String name = f.getName().toLowerCase(Locale.getDefault());
					if (name.startsWith(DISK_USBHOST_DIR) && f.isDirectory()
							&& f.canWrite()) {
						return f.getAbsolutePath();
					}
				}
			}
			mntFiles = new File(DISK_STORAGE_DIR).listFiles();
			if (mntFiles != null) {
				for (File f : mntFiles) {
					String name = f.getName().toLowerCase(Locale.getDefault());
					if (name.contains("usb") && f.isDirectory() && f.canWrite()) {
						return f.getAbsolutePath();
					}
				}
			}
		}

		mntFiles = new File(DISK_DIR).listFiles();

		for (int i = 0; mntFiles != null && i < mntFiles.length; i++) {
			// Lower-cased, so the path returned for the ext and usb cases may differ in case from
			// the real entry name.
			String tmp = mntFiles[i].getAbsolutePath().toLowerCase();
			Log.d(TAG, "getDiskPath " + tmp);
			switch (typeDir) {
			// Returns TEST_DIR, creating it if needed, as soon as /mnt has any entry; if /mnt is
			// empty or unreadable the loop never runs and null is returned.
			case DIR_SDCARD:
					File test = new File(TEST_DIR);
					if(!test.exists()) {
						test.mkdirs();
					}
					return TEST_DIR;
			case DIR_SDCARD_EX:
				if (tmp.contains("ext")) {
					return tmp;
				}
				break;
			case DIR_USB:
				if (tmp.contains("usb") && new File(tmp).canWrite()) {
					return tmp;
				}
				break;
			}

		}
		return null;
	}

	/**
	 * Uses the same three-stage search as getDiskPath for USB, except that the /mnt stage does not
	 * require the entry to be writable.
	 */
	public static boolean containUsb() {
		File[] mntFiles = new File(DISK_ROOT_DIR).listFiles();
		if (mntFiles != null) {
			for (File f : mntFiles) {
				String name = f.getName().toLowerCase(Locale.getDefault());
				if (name.startsWith(DISK_USBHOST_DIR) && f.isDirectory()
						&& f.canWrite()) {
					return true;
				}
			}
		}
		mntFiles = new File(DISK_STORAGE_DIR).listFiles();
		if (mntFiles != null) {
			for (File f : mntFiles) {
				String name = f.getName().toLowerCase(Locale.getDefault());
				if (name.contains("usb") && f.isDirectory() && f.canWrite()) {
					return true;
				}
			}
		}

		mntFiles = new File(DISK_DIR).listFiles();
		for (int i = 0; mntFiles != null && i < mntFiles.length; i++) {
			String tmp = mntFiles[i].getAbsolutePath().toLowerCase();
			if (tmp.contains("usb")) {
				return true;
			}

		}
		return false;
	}

	// 加载目录结构
	private void loadFileList(String path, String fileType) {
		if (path == null || fileType == null)
			return;
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			return;
		}

		// Directories are accepted so the walk can descend into them; only matching regular files
		// end up in pathList.
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return identifyFiles(filename) || sel.isDirectory();
			}
		};

		File[] files = fileDir.listFiles(filter);
		if (files != null) {
			for (File file : files) {
				String filePath = file.getAbsolutePath();

				if (file.isDirectory()) {// 子目录结构
					loadFileList(filePath, fileType);
				} else {
					pathList.add(filePath);
				}
			}
		}
	}

	private boolean identifyFiles(String fileName) {
		for (String type : FileExplorer.fileTypes) {
			if (fileName.toLowerCase().endsWith(type))
				return true;
		}
		return false;
	}

	private boolean containsFile(File fileDir) {
		if (fileDir.isDirectory()) {
			File[] files = fileDir.listFiles();
			for (File file : files) {
				if (file.isFile()
						&& identifyFiles(file.getAbsolutePath())) {
					return true;
				}
			}
		}
		return false;
	}

	public List<String> getFileList(String dirPath, String fileType) {
		pathList = new ArrayList<String>();
		loadFileList(dirPath, fileType);
		return pathList;
	}

	/**
	 * Results from all paths accumulate in one list; null or missing paths are skipped by
	 * loadFileList.
	 */
	public List<String> getFileList(String dirPath[], String fileType) {
		pathList = new ArrayList<String>();
		for (String path : dirPath) {
			loadFileList(path, fileType);
		}
		return pathList;
	}

	public List<String> fetchFolders(String fileType) {
		pathList = new ArrayList<String>();
		// An override path from the device file replaces both default roots rather than adding to
		// them.
		String devPath = checkDeviceFile();
		if (devPath != null) {
			loadDirList(devPath);
		} else {
			loadDirList(TEST_DIR);
			loadDirList(getDiskPath(DIR_USB));
		}

		return pathList;
	}

	public static String checkDeviceFile() {
		File devTxtFile = new File(DEVICE_FILE);
		if (devTxtFile.exists()) {
			StringBuilder readStr = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(devTxtFile));
				String tmpString = null;
				while ((tmpString = reader.readLine()) != null) {
					readStr.append(tmpString);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// All lines are joined without separators, so the file should hold one key=path pair;
			// for example "path=/mnt/usb1" yields "/mnt/usb1", while "a=b=c" or "path=" (split
			// drops the trailing empty part) gives a length other than 2 and returns null.
			String[] splitStrs = readStr.toString().trim().split("=");
			if (splitStrs.length == 2) {
				String devPath = splitStrs[1].trim();
				File devFile = new File(devPath);
				if (devFile.isDirectory() && devFile.exists()) {
					return devPath;
				}
			}
		}
		return null;
	}

	public List<String> fetchList(String path) {
		pathList = new ArrayList<String>();
		loadPathList(path);
		return pathList;
	}

	/**
	 * Adds the directory itself, once, when it directly holds at least one image; subdirectories
	 * found earlier in the listing can be added before their parent.
	 */
	private void loadDirList(String path) {
		if (path == null)
			return;
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			return;
		}

		File[] files = fileDir.listFiles();
		if (files != null) {
			for (File file : files) {
				String filePath = file.getAbsolutePath();

				if (file.isDirectory()) {// 子目录结构
					loadDirList(filePath);
				} else if (identifyFiles(filePath)) {
					if (!pathList.contains(path)) {
						pathList.add(path);
					}
				}
			}
		}
	}

	/**
	 * Flat scan: only image files directly inside path are listed, not those in subdirectories.
	 */
	private void loadPathList(String path) {
		if (path == null)
			return;
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			return;
		}

		File[] files = fileDir.listFiles();
		if (files != null) {
			for (File file : files) {
				String filePath = file.getAbsolutePath();
				if (!file.isDirectory() && identifyFiles(filePath)) {
					pathList.add(filePath);
				}
			}
		}
	}

	/**
	 * Returns the root folders without scanning them; TEST_DIR is added even when it does not
	 * exist, while a missing USB path is left out.
	 */
	public List<String> fetchParentFolders() {
		pathList = new ArrayList<String>();
		String devPath = checkDeviceFile();
		if (devPath != null) {
			pathList.add(devPath);
		} else {
			pathList.add(TEST_DIR);
			String usbPath = getDiskPath(DIR_USB);
			if (usbPath != null) {
				pathList.add(usbPath);
			}
		}
		return pathList;
	}

}
