/*
 * Holds one map of fonts from FontManager.enumerateFonts in a static field, filled whenever the
 * constructor or getFonts finds it null, and exposes its values, its entries and key lookups.
 * getTypeFacebyKey treats a key as a font file path for Typeface.createFromFile, while
 * getNamebyKey returns the map value stored under that key.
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
	static KFontManager manager;
	
	/**
	 * Static, so every instance, including the getInstance object, reads the same map.
	 */
	private static HashMap<String, String>fonts;
	public KFontManager() {
		/**
		 * 获取字体库字段
		 */
		if(fonts == null)
			fonts = FontManager.enumerateFonts();
	}
	
	public static KFontManager getInstance(){
		if(manager == null){
			manager = new KFontManager();
		}
		return manager;
	}
	
	
	/**
	 * 载入字体库文件.ttf
	 * @param fontFilePath
	 * @return
	 */
	@SuppressWarnings("unused")
	private Typeface getTypefaceByFilePath(String fontFilePath) {
		Typeface tf = Typeface.createFromFile(fontFilePath);
		return tf;
	}
	
	public Collection<String> getTypefaceName(){
		HashMap<String, String> tfNames = this.getFonts();
		// Returns the map's live values view rather than a copy.
		return tfNames.values();
	}
	
	public String[] getTypefaceNameList(){
			HashMap<String, String> tfNames = this.getFonts();
			if(tfNames == null)
				return null;
			Iterator<String> itt = tfNames.values().iterator();
			// Copied into an array in the map's iteration order, which HashMap does not fix.
			String rel[] = new String[tfNames.values().size()];
			int i=0;
			while(itt.hasNext()){
				rel[i] = itt.next();
				i++;
			}
			return rel;
	}
	
	
	
	public HashMap<String, String> getFonts() {
		if(fonts == null)
			fonts = FontManager.enumerateFonts();
		return fonts;
	}
	
	public List<Map.Entry<String, String>> getFontsList(){
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();  
		Iterator<Map.Entry<String, String>> it = getFonts().entrySet().iterator();
		if(it != null){
			while(it.hasNext()){
				list.add(it.next());
			}
		}
		return list;
	}
	
	//获取字体
	public Typeface getTypeFacebyKey(String key){
				
			return Typeface.createFromFile(key);
			
	}
	
	public String getNamebyKey(String key){
		String name = (String)getFonts().get(key);
		
		return name;
	}
}
