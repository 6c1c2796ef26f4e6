/*
 * Parses a template element into its attributes plus a metadata and a layout child, with
 * parseTemplate() as the entry point, then converts the result into a PhotoLayout. toPhotoLayout
 * must be called only after a successful parse, because it reads the metadata and layout built
 * there. The conversion copies metadata fields, maps the numeric size to a size key, expands
 * availability into Region entries and turns each NLayer into a Layer.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NTemplate extends NXmlNodeBase implements Serializable {

	private String id;
	private int type;
	private int size;
	private int status;
	private NMetadata metadata;
	private NLayout layout;

	public NTemplate(XmlPullParser parser) {
		this.parser = parser;
		this.nodeName = "template";
	}

	public void parseTemplate() throws Exception {
		parse();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public NMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(NMetadata metadata) {
		this.metadata = metadata;
	}

	public NLayout getLayout() {
		return layout;
	}

	public void setLayout(NLayout layout) {
		this.layout = layout;
	}

	public PhotoLayout toPhotoLayout() {
		PhotoLayout pl = new PhotoLayout();
		pl.setId(this.id);
		pl.setStatus(this.status);
		String strSize = null;
		// size ids: 1 = 4x6, 2 = 5x7, 4 = 6x8
		switch (this.size) {
		case 1:
			strSize = "size_id_4x6";
			break;
		case 2:
			strSize = "size_id_5x7";
			break;
		case 4:
			strSize = "size_id_6x8";
			break;
		// Any other size id, such as 3, leaves strSize null, and that null is passed to setSize.
		default:
			break;
		}
		pl.setSize(strSize);
		pl.setType(String.valueOf(getType()));
		pl.setVisible(1);
		NMetadata meta = this.getMetadata();
		// The availability fields are set only when metadata has an available element.
		if (meta.getAvailable() != null) {
			pl.setAvailableForAll(meta.getAvailable().isForAll());
			Regions rs = new Regions();
			List<Region> regions = new ArrayList<Region>();
			// forAll produces a single Region with locale "ALL". Otherwise the regions attribute
			// is split on commas, so "CN,US" yields two Regions, CN then US, with no trimming of
			// spaces.
			if (meta.getAvailable().isForAll()) {
				Region r = new Region();
				r.setLocale("ALL");
				regions.add(r);
			} else {
				String[] strRS = meta.getAvailable().getRegions().split(",");
				if (strRS.length > 0) {
					for (String s : strRS) {
						Region r = new Region();
						r.setLocale(s);
						regions.add(r);
					}
				}
			}
			rs.setRegions(regions);
			pl.setRegions(rs);
		}

		if (meta.getCatalog() != null) {
			pl.setCatalog(meta.getCatalog().getId());
		}
		if (meta.getName() != null) {
			pl.setName(meta.getName().getValue());
		}

		// The whole NName, including its language list, is passed along as well as the plain value
		// copied above.
		pl.setNname(meta.getName());
		if (meta.getThumbnail() != null) {
			pl.setThumbnail(meta.getThumbnail().getFile());
		}
		pl.setTimestamp(meta.getTimestamp());

		NLayout layout = this.getLayout();
		pl.setBgimage(layout.getBgImage());
		pl.setHeight(layout.getHeight());

		pl.setBgcolor(layout.getBgColor());
		pl.setAuthor(meta.getAuthor());
		pl.setLocation(meta.getLocation());
		List<Layer> layers = new ArrayList<Layer>();
		// Layers are converted only when both the layers node and its list exist; a layout with no
		// layer children leaves setLayers uncalled.
		if (layout.getLayers() != null
				&& layout.getLayers().getLayers() != null) {

			for (NLayer nl : layout.getLayers().getLayers()) {
				Layer layer = new Layer();
				// Font colour, label and isdate are copied only for layers that have a text child;
				// for other layers those setters are never called.
				if(nl.getText() != null){
					layer.setFontColor(nl.getText().getFontColor());
					String label = nl.getText().getLabel();
					layer.setIsdate(nl.getText().getIsdate());
					// date layers carry no label
					if(label != null && !label.isEmpty()&&!layer.IsDate()){
						layer.setLabel(label);
					}else{
						layer.setLabel(null);
					}					
				}
				layer.setHeight(nl.getHeight());
				layer.setId(nl.getId());
				layer.setType(nl.getType());
				layer.setImage(nl.getImage());

				layer.setWidth(nl.getWidth());
				layer.setX(nl.getX());
				layer.setY(nl.getY());
				layer.setRotate(nl.getRotate());
				layer.setMask(nl.getMask());
				layers.add(layer);
			}
			Layers templateLayers = new Layers();
			templateLayers.setLayers(layers);
			pl.setLayers(templateLayers);
		}

		pl.setWidth(layout.getWidth());
		return pl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected void parseAttributes() throws Exception {
		this.id = this.getStringAttribute("id");
		// type and size are required integers; status defaults to 0 when absent.
		this.type = this.getIntegerAttribute("type");
		this.size = this.getIntegerAttribute("size");
		this.status = this.getIntegerAttribute("status", 0);
	}

	@Override
	protected void parseSubNodes() throws Exception {
		// Both children are cleared first so a repeated parse never keeps results from an earlier
		// document; when a child appears twice, the later one wins.
		this.metadata = null;
		this.layout = null;
		while (this.parser.next() != XmlPullParser.END_TAG) {
			if (this.parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("metadata")) {
				NMetadata nodeMetadata = new NMetadata(parser);
				nodeMetadata.parse();
				this.metadata = nodeMetadata;
			} else if (parser.getName().equals("layout")) {
				NLayout nodeLayout = new NLayout(parser);
				nodeLayout.parse();
				this.layout = nodeLayout;
			} else { // skip.
				skip();
			}
		}

		// Only metadata is enforced here, so a template without layout still parses and leaves
		// layout null.
		if (this.metadata == null) {
			throw new XmlPullParserException(
					"metadata tag is required for template!");
		}

	}
}
