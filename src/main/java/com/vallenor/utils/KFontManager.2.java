/*
 * Caches one font map from FontManager.enumerateFonts in a static field shared by every instance
 * and serves it as names, entries or Typeface objects. Keys are used as font file paths, since
 * getTypeFacebyKey opens them, and values are used as display names.
 */
package com.vallenor.utils;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KFontManager {
	private static HashMap<String,String>fonts=null;
	public KFontManager(){
		// Enumeration runs only while the shared map is null, so later instances reuse the first
		// result.
		if(fonts==null){
			fonts=FontManager.enumerateFonts();
		}
	}
	static KFontManager manager=null;
	public static KFontManager getInstance()
	{
		if(manager==null) manager=new KFontManager();
		return manager;
	}
	private Typeface getTypefaceByFilePath(String fontFilePath){
		Typeface tf=Typeface.createFromFile(fontFilePath);
		return tf;
	}
	public Collection<String> getTypefaceName(){
		HashMap<String,String>tfNames=getFonts();
		return tfNames.values();
	}
	public String[] getTypefaceNameList()
	{
		HashMap<String,String>tfNames=getFonts();
		String[]rel=null;
		if(tfNames==null) return null;
		Iterator<String> iterator=tfNames.values().iterator();
		// The array follows HashMap iteration order, which is unspecified, so its indexes do not
		// line up with any fixed font order.
		rel=new String[tfNames.values().size()];
		int i=0;
		while(iterator.hasNext()) {
			rel[i]=iterator.next();
			i++;
		}
		return rel;
	}
	public HashMap<String,String> getFonts(){
		if(fonts==null){
			fonts=FontManager.enumerateFonts();
		}
		return fonts;
	}
	public List<Map.Entry<String, String>> getFontsList(){
		List<Map.Entry<String, String>> list=new ArrayList<Map.Entry<String, String>>();
		Iterator<Map.Entry<String, String>> iterator=getFonts().entrySet().iterator();
		if(iterator==null) return list;
		while(iterator.hasNext()) list.add(iterator.next());
		return list;
	}
	public Typeface getTypeFacebyKey(String key){
		// The key goes straight to Typeface.createFromFile, so it must be a readable font file
		// path.
		return Typeface.createFromFile(key);
	}
	public String getNamebyKey(String key){
		return getFonts().get(key);
	}
}
