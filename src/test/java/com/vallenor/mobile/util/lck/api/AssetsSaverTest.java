/*
 * Runs the template import through importTemplates, then reads the stored layouts back through
 * AssetsSaver by group. It checks the greeting card's identity and its hole and mask layers. It
 * also checks that the files the templates name were copied into the resource folder.
 */
package com.vallenor.mobile.util.lck.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.util.lck.layout.TempLates;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AssetsSaverTest extends AppTestBase {

	/** The template import as Dashboard runs it stores the greeting card and the collage, each in its group. */
	@Test
	public void importStoresCardAndCollage() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AssetsSaver saver = AssetsSaver.getInstance();
		assertTrue(importTemplates(ctx) > 0);

		TempLates cards = saver.getPhotoLayouts(ctx, AssetsSaver.FOLDER_CARDS);
		assertEquals(1, cards.getSize());
		// The cards group holds a single entry, and the card is its first layout.
		PhotoLayout card = cards.get(0).layouts.get(0);
		assertEquals("card_birthday_01", card.getId());
		assertEquals("catalog_birthday", card.getCatalog());
		List<Layer> layers = card.getLayers().getLayers();
		assertEquals("hole", layers.get(0).getType());
		assertEquals(900, layers.get(0).getWidth());
		assertEquals("mask", layers.get(1).getType());
		// the mask was copied with the resources; its hole lets the photo through
		Bitmap mask = BitmapFactory.decodeFile(saver.getFolder(AssetsSaver.FOLDER_RES) + layers.get(1).getImage());
		assertEquals(card.getWidth(), mask.getWidth());
		// The top byte is alpha: 0 inside the hole at (600,800) and fully opaque at (50,50).
		assertEquals(0, mask.getPixel(600, 800) >>> 24);
		assertEquals(0xff, mask.getPixel(50, 50) >>> 24);

		TempLates collages = saver.getPhotoLayouts(ctx, AssetsSaver.FOLDER_GALLAGE);
		PhotoLayout collage = null;
		// The collage is searched for by id across every entry of the group, so the test does not
		// depend on its position.
		for (int i = 0; i < collages.getSize(); i++)
			for (PhotoLayout l : collages.get(i).layouts)
				if ("collage_two_01".equals(l.getId())) collage = l;
		assertNotNull(collage);
		assertEquals(2, collage.getLayers().size());
		// The background image name is resolved against the resource folder and must be a file
		// there.
		assertTrue(new java.io.File(saver.getFolder(AssetsSaver.FOLDER_RES) + collage.getBgimage()).isFile());
	}
}
