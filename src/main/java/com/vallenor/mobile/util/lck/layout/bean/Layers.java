package com.vallenor.mobile.util.lck.layout.bean;

import java.io.Serializable;
import java.util.List;

/** The layers of a template, in drawing order. */
public class Layers implements Serializable {
	private List<Layer> layers;

	public List<Layer> getLayers() { return layers; }
	public void setLayers(List<Layer> layers) { this.layers = layers; }
	public int size() { return layers == null ? 0 : layers.size(); }
}
