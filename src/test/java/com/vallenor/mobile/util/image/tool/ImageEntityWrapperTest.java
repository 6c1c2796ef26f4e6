/*
 * Checks that getSubImageEntities returns an entity for each image file directly in a folder.
 * Extensions match regardless of case, and other files and folders with image-like names are
 * skipped.
 */
package com.vallenor.mobile.util.image.tool;

import static org.junit.Assert.*;

import com.vallenor.mobile.util.image.contruct.ImageEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageEntityWrapperTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void entitiesForImagesOfFolderOnly() throws Exception {
		tmp.newFile("a.JPG");
		tmp.newFile("b.png");
		tmp.newFile("c.txt");
		tmp.newFolder("sub.jpg");
		String dir = tmp.getRoot().getPath();
		List<String> paths = new ArrayList<>();
		for (ImageEntity e : ImageEntityWrapper.getInstance().getSubImageEntities(dir, true))
			paths.add(e.getPath());
		Collections.sort(paths);
		assertEquals(List.of(dir + "/a.JPG", dir + "/b.png"), paths);
		// After d.jpeg is added, a call with false still counts two while true counts three. Only
		// true picks up the new file.
		tmp.newFile("d.jpeg");
		assertEquals(2, ImageEntityWrapper.getInstance().getSubImageEntities(dir, false).size());
		assertEquals(3, ImageEntityWrapper.getInstance().getSubImageEntities(dir, true).size());
	}
}
