/*
 * Serializable bean that holds one photo layout's metadata (id, size code, regions, background,
 * dimensions, status) together with its layer list. isRegen asks the Regions object whether a
 * country code is covered, and _getSize maps the size string to a small integer code.
 * getBaseLayerArray converts each Layer into a drawable BaseLayer subclass, chosen by the Layer's
 * own flags; mask layers first have their bounds replaced by the box around the rotated rectangle.
 * equals compares only the id hash codes, so every other field is ignored.
 */
package com.vallenor.mobile.util.lck.layout.bean;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.vallenor.mobile.util.images.AngleLayer;
import com.vallenor.mobile.util.images.BaseLayer;
import com.vallenor.mobile.util.images.CLActionControlerA;
import com.vallenor.mobile.util.images.MaskLayer;
import com.vallenor.mobile.util.images.PictureLayer;
import com.vallenor.mobile.util.images.TextLayer;

import java.io.Serializable;
import java.util.List;

public class PhotoLayout implements Serializable{
	private String id;
	private String type;
	private String name;
	private String size;
	private String catalog;
	private Regions regions;
	private String thumbnail;
	private String orientation;
	private Layers layers;
	private String bgcolor,bgimage;
	private int width,height;
	Object tag;

	/**
	 * Starts as true, so a layout counts as available to all until setAvailableForAll(false) is
	 * called.
	 */
	private boolean availableForAll = true;
	private NName nname;
	private String timestamp;
	private int visible;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public Regions getRegions() {
		return regions;
	}
	public void setRegions(Regions regions) {
		this.regions = regions;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public Layers getLayers() {
		return layers;
	}
	public void setLayers(Layers layers) {
		this.layers = layers;
	}
	
	
	
	
	// layouts are equal when their ids have the same hash code
	public boolean equals(Object o){
		boolean b=false;
		// A null argument fails instanceof and yields false; otherwise both this id and the other
		// layout's id must be non-null, or hashCode() throws.
		if (o instanceof PhotoLayout) {
			PhotoLayout pl = (PhotoLayout)o;
			if(pl.getId().hashCode()==id.hashCode()){
				b= true;
			}else{
				b=false;
			}
		}
		return b;
	}
	
	
	

	@Override
	public String toString() {
		// Prints id, type, name, size, regions, thumbnail, orientation and layers; background,
		// dimensions and the later fields are not included.
		return "IdPhotoBean [id=" + id + ", type=" + type + ", name=" + name
				+ ", size=" + size + ", regions=" + regions + ", thumbnail="
				+ thumbnail + ", orientation=" + orientation + ", layers="
				+ layers + "]";
	}
	public String getBgcolor() {
		return bgcolor;
	}
	public String getBgimage() {
		return bgimage;
	}
	public void setBgcolor(String bgcolor) {
		this.bgcolor = bgcolor;
	}
	public void setBgimage(String bgimage) {
		this.bgimage = bgimage;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	
	
	
	public boolean isRegen(String regionCode) {
		
		// Returns false when regions is null, and regionCode must be non-null. "TW" is checked
		// with ifCheckAll false, so it matches only an exact "TW" locale, while any other code
		// also matches an "All" locale: with regions [All], "US" gives true and "TW" gives false.
		return regions!=null?regionCode.equals("TW")?regions.isRegion(regionCode, false):regions.isRegion(regionCode, true):false;
			
	}
	public void setTag(Object tag) {
		this.tag = tag;
		
	}
	
	public Object getTag(){
		return tag;
	}
	
	
	
	
	/**
	 * Maps the size string to 1, 2 or 3: "size_id_5x7" gives 2, "size_id_6x8" gives 3, and
	 * anything else gives 1, including null, because equals is called on the literal.
	 */
	public int _getSize() {
		int reachSize = 1;
		if ("size_id_5x7".equals(size)) {
			reachSize = 2;
		} else if ("size_id_6x8".equals(size)) {
			reachSize = 3;
		}
		return reachSize;
	}
	
	public boolean isAvailableForAll() {
		return availableForAll;
	}
	public void setAvailableForAll(boolean availableForAll) {
		this.availableForAll = availableForAll;
	}
	public NName getNname() {
		return nname;
	}
	public void setNname(NName nname) {
		this.nname = nname;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public int getVisible() {
		return visible;
	}
	public void setVisible(int visible) {
		this.visible = visible;
	}
	
	/**
	 * Needs layers and its inner list to be non-null. The result has the same length and order as
	 * the list. The checks run text, then mask, then angle, so a Layer flagged as more than one
	 * kind takes the first match, and any Layer with no flag becomes a PictureLayer.
	 */
	public BaseLayer[] getBaseLayerArray() {
		Layers layers = this.getLayers();
		List<Layer> layersList = layers.getLayers();
		int layersCount = layersList.size();
		BaseLayer[] baseLayers = new BaseLayer[layersCount];
		for (int i = 0; i < layersCount; i++) {
			Layer layerPara = layersList.get(i);
			if(layerPara.IsTextLayer()){
				TextLayer tl = new TextLayer(layerPara);
				tl.setHintText(layerPara.getLabel());
				baseLayers[i] = tl;
				tl.isDate = layerPara.IsDate();
			} else if (layerPara.IsMaskLayer()) {
				// Corner points of the unrotated box, in the order given below. Example: x=10,
				// y=20, width=100, height=50 gives corners (10,20), (110,20), (10,70), (110,70).
				int xx = layerPara.width + layerPara.x;
				int yy = layerPara.height + layerPara.y;
				//TL,TR,LB,RB
				float points[] = { layerPara.x, layerPara.y, xx, layerPara.y,layerPara.x, yy, xx, yy};
				// rotate points and get out rect
				Matrix tempMat = new Matrix();
				// Rotates about the box centre, with the sizes halved by shift; the example centre
				// is (60,45). At 90 degrees the corners land at (85,-5), (85,95), (35,-5),
				// (35,95), which span x 35..85 and y -5..95.
				tempMat.postRotate(layerPara.getRotate(), layerPara.x + (layerPara.width >> 1), layerPara.y + (layerPara.height >> 1));
				tempMat.mapPoints(points);
				Rect clipRt = CLActionControlerA.getOuterRect(points);
				// The Layer is changed in place, so calling this method again rotates starting
				// from the already replaced bounds, not from the original ones.
				layerPara.setX(clipRt.left);
				layerPara.setY(clipRt.top);
				layerPara.setWidth(clipRt.right - clipRt.left);
				layerPara.setHeight(clipRt.bottom - clipRt.top);
				MaskLayer ml = new MaskLayer(layerPara);
				baseLayers[i] = ml;
			}else if(layerPara.IsAngleLayer()){ 			
				baseLayers[i] = new AngleLayer(layerPara);
			}else{
				PictureLayer clBaseLayer = new PictureLayer(layerPara);
				baseLayers[i] = clBaseLayer;
			}
		}
		return baseLayers;
	}
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	private String expiration;
	private String author;
	/**
	 * fileName, groupId and privateId are public and have no accessors, so callers set and read
	 * them directly.
	 */
	public String fileName;
	private int status;
	public int groupId;
	public int privateId;
	



	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	private String location;
}
