/*
 * Caches ImageEntity lists per directory key in a lazily created singleton. Each getter rescans
 * only when reset is true or the key is absent; it wraps each found path in an ImageEntity and
 * stores the list, and clear drops every entry so the next call rescans. Scanning goes through one
 * FileExplorer whose results sit in a static list that each scan replaces.
 */
package com.vallenor.mobile.util.image.tool;

import com.vallenor.mobile.util.image.contruct.ImageEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageEntityWrapper {
	private HashMap<String, List<ImageEntity>> map;
	private FileExplorer explorer;
	private static ImageEntityWrapper instance = null;
	private ImageEntityWrapper() {
		map = new HashMap<String, List<ImageEntity>>();
		explorer = new FileExplorer();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ImageEntityWrapper getInstance() {
		if(instance==null) {
			instance = new ImageEntityWrapper();
		}
		return instance;
	}
	
	/**
	 * dir serves only as the cache key. The scanned roots are the device-file directory if one is
	 * configured, otherwise the USB path and the DIR_SDCARD path, which creates its test folder
	 * when missing; a null USB path is skipped by the scan.
	 */
	public List<ImageEntity> getImageEntities(String dir, boolean reset) {
		if (reset || !map.containsKey(dir)) {
			String devPath = FileExplorer.checkDeviceFile();
			List<String> fileList = null;
			if (devPath != null) {
				fileList = explorer.getFileList(new String[] { devPath }, ".jpg");
			} else {
				fileList = explorer.getFileList(new String[] { FileExplorer.getDiskPath(FileExplorer.DIR_USB),
						FileExplorer.getDiskPath(FileExplorer.DIR_SDCARD) }, ".jpg");
			}

			if (fileList == null) {
				map.put(dir, new ArrayList<ImageEntity>());
			} else {
				ArrayList<ImageEntity> entityList = new ArrayList<ImageEntity>(fileList.size());
				for (String path : fileList) {
					ImageEntity entity = new ImageEntity(path);
					entityList.add(entity);
				}
				map.put(dir, entityList);
			}
		}
		return map.get(dir);
	}
	
	/**
	 * Non-recursive, and it caches in the same map as getImageEntities, so the two methods share
	 * keys.
	 */
	public List<ImageEntity> getSubImageEntities(String dir, boolean reset) {
		if (reset || !map.containsKey(dir)) {
			
			List<String> fileList = explorer.fetchList(dir);
			if (fileList == null) {
				map.put(dir, new ArrayList<ImageEntity>());
			} else {
				ArrayList<ImageEntity> entityList = new ArrayList<ImageEntity>(fileList.size());
				for (String path : fileList) {
					ImageEntity entity = new ImageEntity(path);
					entityList.add(entity);
				}
				map.put(dir, entityList);
			}
		}
		return map.get(dir);
	}
	
	public void clear() {
		map.clear();
	}
}
