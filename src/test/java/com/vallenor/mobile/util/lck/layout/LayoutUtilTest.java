/*
 * Checks, under Robolectric, that LayoutUtil.parseTemplate turns template XML into a PhotoLayout
 * with its metadata, regions, layers and layer kinds. It also checks that a template missing
 * required parts, with bad coordinates, or at a missing path gives null.
 */
package com.vallenor.mobile.util.lck.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenor.mobile.util.images.AngleLayer;
import com.vallenor.mobile.util.images.BaseLayer;
import com.vallenor.mobile.util.images.MaskLayer;
import com.vallenor.mobile.util.images.PictureLayer;
import com.vallenor.mobile.util.images.TextLayer;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutUtilTest {
	/**
	 * The single %s takes the available element, so each test can vary the region rule while name,
	 * catalog, thumbnail and timestamp stay fixed.
	 */
	private static final String META = "<metadata><name value='n'><language lang='de' value='N'/></name>"
			+ "<catalog id='c'/><thumbnail file='t.png'></thumbnail><timestamp>1</timestamp>%s</metadata>";

	/**
	 * Wraps both fragments in a template with size 2 on a 1500x2100 layout and parses the bytes
	 * from memory; the first test expects size 2 to come back as "size_id_5x7".
	 */
	private static PhotoLayout parse(String available, String layers) {
		String xml = "<template id='t1' type='2' size='2'>" + String.format(META, available)
				+ "<layout width='1500' height='2100' bgColor='#ff0000'><layers>" + layers + "</layers></layout></template>";
		return LayoutUtil.parseTemplate(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void layersKeepTheirTypeAndAreSortedIntoLayerKinds() {
		// The five layers are a date caption, a masked hole, a rotated hole, a plain hole and a
		// labelled caption, and the kinds array is expected in that same order.
		PhotoLayout pl = parse("<available forAll='false' regions='DE,TW'></available>", // elements in open and close tags too
				"<layer id='a' type='caption' x='0' y='0' width='10' height='10'><text isdate='true' label='x'/></layer>"
				+ "<layer id='b' type='hole' x='0' y='0' width='10' height='10' mask='m.png'/>"
				+ "<layer id='c' type='hole' x='0' y='0' width='10' height='10' rotate='30'/>"
				+ "<layer id='d' type='hole' x='0' y='0' width='10' height='10'/>"
				+ "<layer id='e' type='caption' x='0' y='0' width='10' height='10'><text label='y'></text></layer>");
		assertEquals("size_id_5x7", pl.getSize());
		assertEquals("N", pl.getNname().getLanguages().get(0).getValue());
		assertTrue(pl.isRegen("TW"));
		assertFalse(pl.isRegen("US"));
		List<Layer> ls = pl.getLayers().getLayers();
		assertEquals("caption", ls.get(0).getType());
		assertTrue(ls.get(0).IsDate());
		assertNull(ls.get(0).getLabel()); // a date caption carries no label
		assertEquals("y", ls.get(4).getLabel());
		BaseLayer[] kinds = pl.getBaseLayerArray();
		assertTrue(kinds[0] instanceof TextLayer);
		assertTrue(kinds[1] instanceof MaskLayer);
		assertTrue(kinds[2] instanceof AngleLayer);
		// An exact class check rather than instanceof, so a subclass of PictureLayer here would
		// fail.
		assertEquals(PictureLayer.class, kinds[3].getClass());
	}

	@Test
	public void brokenTemplatesAreRejected() {
		// a decorate layer must name its image
		assertNull(parse("", "<layer id='a' type='decorate' x='0' y='0' width='1' height='1'/>"));
		// coordinates are required integers
		assertNull(parse("", "<layer id='a' type='hole' x='left' y='0' width='1' height='1'/>"));
		// Here x is left out altogether rather than malformed.
		assertNull(parse("", "<layer id='a' type='hole' y='0' width='1' height='1'/>"));
		// metadata and its name, thumbnail and timestamp are required
		assertNull(LayoutUtil.parseTemplate(new ByteArrayInputStream("<template id='t' type='1' size='1'/>".getBytes())));
		assertNull(LayoutUtil.parseTemplate(new ByteArrayInputStream(
				"<template id='t' type='1' size='1'><metadata><name value='n'/></metadata></template>".getBytes())));
		// The String overload reads from a path, and a missing file must give null rather than
		// throw.
		assertNull(LayoutUtil.parseTemplate("/no/such/template.xml"));
	}
}
