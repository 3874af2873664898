/*
 * Static wrapper around one libGDX AssetManager that queues and releases game assets, grouped as
 * generic assets plus four chapters. Chapter maps are built from XML lists under flist/, each
 * mapping a full asset path to the loader class to use. The load methods only queue paths, and
 * update() must then be polled until it returns true before the getters can return those assets.
 * init() must run before any method that touches assetManager, and createChaptersMaps() must run
 * before the chapter load and unload methods, or they iterate empty maps.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.tordevia.stranger.enums.AudioExtension;

import java.util.HashMap;

public class AssetsHandler {
	/**
	 * Shared by every load, unload and get call; stays null until init() runs.
	 */
	private static AssetManager assetManager;
	
	// chapters assets' map
	private static HashMap<String, Class<?>> mBeethovenAssets = new HashMap<String, Class<?>>();
	/**
	 * Each chapter map keys a full asset path to its asset type. createChaptersMaps fills the maps
	 * and the load and unload methods reuse them. Running createChaptersMaps again puts the same
	 * keys, so it overwrites entries rather than duplicating them.
	 */
	private static HashMap<String, Class<?>> mDaVinciAssets = new HashMap<String, Class<?>>();
	private static HashMap<String, Class<?>> mEndingAssets = new HashMap<String, Class<?>>();
	private static HashMap<String, Class<?>> mNewtonAssets = new HashMap<String, Class<?>>();
	
	public static void init() {
		assetManager = new AssetManager();
	}
	
	/**
	 * Parses the XML and takes the first child element named after the section. It returns the
	 * path attribute of each file element under it, in document order. The section must be
	 * present, since getChildByName returns null when it is not. createMap calls this four times,
	 * so each list file is parsed once per section.
	 */
	private static Array<String> getAssetsPaths(FileHandle xml,
			String section) {
		Array<String> list = new Array<String>();
		XmlReader.Element root = new XmlReader().parse(xml);
		XmlReader.Element children = root.getChildByName(section);
		Array<XmlReader.Element> files = children.getChildrenByName("file");
		for(int i=0, size = files.size; i < size; i++) {
			XmlReader.Element e = files.get(i);
			list.add(e.getAttributes().get("path"));
		}
		return list;
	}
	
	/**
	 * Builds keys per section. Example, with file "newton" and subFolder "newton": a gfx entry
	 * "bg.atlas" becomes "gfx/hidef/newton/bg.atlas" and an mfx entry "theme" becomes
	 * "mfx/newton/theme" plus the MFX extension. Map entries skip the subfolder and become just
	 * "maps/" plus the entry.
	 */
	private static void createMap(HashMap<String, Class<?>> map, String file, String subFolder) {
		FileHandle assetsFile = Gdx.files.internal("flist/" + file + ".xml");
		
		for(String str : getAssetsPaths(assetsFile, "maps") ) {
			map.put("maps/" + str, Pixmap.class);
		}
		
		String folderPrefix = "";
		// An empty subFolder, as used for the generic list, leaves paths unprefixed, giving
		// "sfx/click" plus the extension rather than "sfx//click".
		if(!"".equals(subFolder)) {
			folderPrefix = subFolder + "/";
		}
		
		for(String str : getAssetsPaths(assetsFile, "gfx") ) {
			map.put("gfx/hidef/" + folderPrefix + str, TextureAtlas.class);
		}
		
		for(String str : getAssetsPaths(assetsFile, "mfx") ) {
			map.put("mfx/" + folderPrefix + str + AudioExtension.MFX, Music.class);
		}
		
		for(String str : getAssetsPaths(assetsFile, "sfx") ) {
			map.put("sfx/" + folderPrefix + str + AudioExtension.SFX, Sound.class);
		}
	}
	/**
	 * Chapter assets live in a subfolder named like their list file.
	 */
	private static void createMap(HashMap<String, Class<?>> map, String file) {
		createMap(map, file, file);
	}
	
	/**
	 * Reads only the list files, not assetManager, so it can run before or after init(); it must
	 * precede the chapter load calls.
	 */
	public static void createChaptersMaps() {
		createBeethovenMap();
		createNewtonMap();
		createDaVinciMap();
		createEndingMap();
	}
	
	private static void createBeethovenMap() {
		createMap(mBeethovenAssets, "beethoven");
	}
	
	private static void createNewtonMap() {
		createMap(mNewtonAssets, "newton");
	}
	
	private static void createDaVinciMap() {
		createMap(mDaVinciAssets, "davinci");
	}
	
	private static void createEndingMap() {
		createMap(mEndingAssets, "ending");
	}
	
	/**
	 * load fonts and generic assets
	 */
	public static void loadGenericAssets() {
		// Linear filtering for both minification and magnification smooths glyphs when fonts are
		// drawn scaled.
		BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
		param.minFilter = Texture.TextureFilter.Linear;
		param.magFilter = Texture.TextureFilter.Linear;
		
		assetManager.load("fnt/helvetica_bold.fnt", BitmapFont.class, param);
		assetManager.load("fnt/yanone.fnt", BitmapFont.class, param);
		assetManager.load("fnt/noveey_100.fnt", BitmapFont.class, param);
		
		// The generic map is local and thrown away after queuing, so unloadGameplayAssets never
		// unloads generic assets.
		HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
		createMap(map, "generic", "");
		
		for (String key : map.keySet()) {
			assetManager.load(key, map.get(key));
		}
		
		assetManager.load("sfx/fx_test" + AudioExtension.SFX, Music.class);
	}
	
	/**
	 * beethoven
	 */
	public static void loadBeethovenAssets() {
		// Only queues the chapter's assets. They can be fetched only after update() has returned
		// true.
		for (String s : mBeethovenAssets.keySet()) {
			assetManager.load(s, mBeethovenAssets.get(s));
		}
	}
	public static void unloadBeethovenAssets() {
		for (String s : mBeethovenAssets.keySet()) {
			// Only loaded assets are unloaded. Entries still queued, or from a chapter never
			// loaded, are skipped and stay as they are.
			if(assetManager.isLoaded(s))
				assetManager.unload(s);
		}
	}
	
	/**
	 * newton
	 */
	public static void loadNewtonAssets() {
		for (String s : mNewtonAssets.keySet()) {
			assetManager.load(s, mNewtonAssets.get(s));
		}
	}
	public static void unloadNewtonAssets() {
		for (String s : mNewtonAssets.keySet()) {
			if(assetManager.isLoaded(s))
				assetManager.unload(s);
		}
	}
	
	/**
	 * davinci
	 */
	public static void loadDaVinciAssets() {
		for (String s : mDaVinciAssets.keySet()) {
			assetManager.load(s, mDaVinciAssets.get(s));
		}
	}
	public static void unloadDaVinciAssets() {
		for (String s : mDaVinciAssets.keySet()) {
			if(assetManager.isLoaded(s))
				assetManager.unload(s);
		}
	}
	
	/**
	 * ending
	 */
	public static void loadEndingAssets() {
		for (String s : mEndingAssets.keySet()) {
			assetManager.load(s, mEndingAssets.get(s));
		}
	}
	public static void unloadEndingAssets() {
		for (String s : mEndingAssets.keySet()) {
			if(assetManager.isLoaded(s))
				assetManager.unload(s);
		}
	}
	
	/**
	 * unload all chapters assets
	 */
	public static void unloadGameplayAssets() {
		// Covers all four chapters whether loaded or not; the isLoaded checks make the untouched
		// ones no-ops.
		unloadBeethovenAssets();
		unloadNewtonAssets();
		unloadDaVinciAssets();
		unloadEndingAssets();
	}
	
	/**
	 * Advances loading one step and returns true once every queued asset is loaded; call it each
	 * frame while a loading screen shows.
	 */
	public static boolean update() {
		return assetManager.update();
	}
	public static float getProgress() {
		// Fraction from 0 to 1 of queued assets loaded so far.
		return assetManager.getProgress();
	}
	
	/**
	 * Expects the full key as built by createMap, for example "gfx/hidef/newton/bg.atlas".
	 */
	public static TextureAtlas getTextureAtlas(String name) {
		return assetManager.get(name, TextureAtlas.class);
	}
	public static Pixmap getPixmap(String name) {
		return assetManager.get(name, Pixmap.class);
	}
	public static BitmapFont getBitmapFont(String name) {
		return assetManager.get(name, BitmapFont.class);
	}
	/**
	 * Callers pass the path without its extension. For example, "mfx/newton/theme" resolves to the
	 * key that createMap built from an mfx entry.
	 */
	public static Music getMusic(String name) {
		return assetManager.get(name + AudioExtension.MFX, Music.class);
	}
	public static Sound getSound(String name) {
		return assetManager.get(name + AudioExtension.SFX, Sound.class);
	}

	/**
	 * Disposes every asset the manager holds; init() must run again before any further use.
	 */
	public static void dispose() {
		assetManager.dispose();
	}
	
}
