/*
 * Parses an XML manifest of downloadable assets into a map of AssetEntry records keyed by asset
 * name, and keeps the raw XML text so it can be written back unchanged. parseFile reads a file
 * into text and hands it to parseXml, which fills the map and the manifest version. getAsset,
 * collectChangedAssets and saveXml all rely on the map and stored text, so a parse must come
 * first. Comparing a fresh manifest with an older one yields the assets that need downloading.
 */
package com.elvorix.download;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AssetManifest {

	
	public AssetManifest() {
		
	}
	/**
	 * Chooses the type by case-sensitive suffix: "libfoo.so" gives NativeLibrary, "plugin.apk"
	 * gives Dex, and anything else gives Unknow; Assets is never chosen here.
	 */
	private static AssetType detectAssetType(String name)
	{
		AssetType type = AssetType.Unknow;	
		if (name.endsWith(".so"))
		{
			type = AssetType.NativeLibrary;
		}else if (name.endsWith(".apk"))
		{
			type = AssetType.Dex;						
		}
		return type;
	}
	
	/**
	 * Set only from the version attribute of the LogicAssets tag; when that attribute is absent it
	 * keeps its previous value, which starts at 0.
	 */
	private int version;
	
	public final int getVersion() {
		return version;
	}

	private Map assets;
	/**
	 * Adds to changed every entry that old lacks, or whose version is strictly greater than old's;
	 * when old is null, every entry is added. Example: version 3 against old 2 is added, but 2
	 * against 2 is not. Names present only in old are never reported.
	 */
	public final void collectChangedAssets(AssetManifest old,List changed)
	{
		Iterator iter = assets.entrySet().iterator(); 
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next(); 			
			boolean ischanged = false;
			if (old != null)
			{				
				if (old.assets.containsKey(entry.getKey()))
				{
					AssetEntry oldasset = (AssetEntry) old.assets.get(entry.getKey());
					if ( ((AssetEntry)entry.getValue()).version > oldasset.version)					
					{
						ischanged = true;
					}					
				}else
				{
					ischanged = true;
				}
			}else
			{
				ischanged = true;
			}
			if (ischanged) changed.add(entry.getValue());
		}		
	}
	public final void parseFile(File file) throws IOException, XmlPullParserException
	{
		StringWriter sw = new StringWriter(1024);
        FileUtils.readFileLines(file, sw);
        parseXml(sw.toString());
	}
	private String xmlContent;
	public final void parseXml(String xml) throws IOException, XmlPullParserException
	{
		// Reusing or creating the map means a reparse drops every entry from the earlier manifest.
		if (assets == null)
		{
			assets = new HashMap();
		}else
		{
			assets.clear();
		}
		
		// Stored so that saveXml writes back exactly the text that was parsed.
		xmlContent = xml;		
		XmlPullParser parser = Xml.newPullParser();		
        StringReader sr = new StringReader(xml);		
        
        parser.setInput(sr);
        
		int type = parser.getEventType();
	    while (XmlPullParser.END_DOCUMENT != type) {
	      switch (type) {
	        case XmlPullParser.START_DOCUMENT:	            
	          break;
		    case XmlPullParser.START_TAG:		  
		    	if ("LogicAssets".equals(parser.getName()))
		        {
				    int attributeCount = parser.getAttributeCount();
				    for (int i = 0; i < attributeCount; ++i) {
				    	String name = parser.getAttributeName(i);
				    	if (name.equals("version"))
				    	{
				    		// A non-numeric version throws NumberFormatException out of parseXml;
				    		// sizes and asset versions below behave the same way.
				    		version = Integer.parseInt(parser.getAttributeValue(i));
				    	}
				    	
				    	
				    }
		        }else if ("asset".equals(parser.getName()))
		        {		        	
				    int attributeCount = parser.getAttributeCount();
				    
				    AssetEntry entry = new AssetEntry();
				    String assetName = "";
				    for (int i = 0; i < attributeCount; ++i) {
				    	String name = parser.getAttributeName(i);
				    	if (name.equals("name"))
				    	{
				    		assetName = parser.getAttributeValue(i);
				    		entry.name = assetName;
				    		entry.type = detectAssetType(entry.name);
				    	}else if (name.equals("size"))
				    	{
				    		entry.size = Integer.parseInt(parser.getAttributeValue(i));
				    	}else if (name.equals("md5"))
				    	{
				    		entry.md5 = parser.getAttributeValue(i);
				    	}else if (name.equals("version"))
				    	{
				    		entry.version = Integer.parseInt(parser.getAttributeValue(i));				    		
				    		
				    	}
				    }			    
				    // Entries with no name attribute are dropped, and a repeated name replaces the
				    // earlier entry.
				    if (!"".equals(assetName))
				    {
				    	assets.put(assetName,entry);
				    }
		        }
		      break;
		    case XmlPullParser.END_TAG:		      
		      break;
	        }
	        type = parser.next();
	    }
	}
	
	/**
	 * Returns null for names that are not in the manifest.
	 */
	public final AssetEntry getAsset(String name)
	{
		if (assets.containsKey(name))
		{
			return (AssetEntry)assets.get(name);
		}else
		{
			return null;
		}
		
	}
	
	/**
	 * Creates missing parent directories, then writes the stored XML as bytes in the platform
	 * default charset.
	 */
	public final void saveXml(File file) throws IOException
	{
	
		if (!file.getParentFile().exists()) 
		{
			if (!file.getParentFile().mkdirs())
			{
				throw new IOException("make dir failed :" + file.getParentFile().getAbsolutePath());
			}				
		}		
		FileOutputStream fos = new FileOutputStream(file);
		byte[] b = xmlContent.getBytes();
		try {
			fos.write(b);
		} finally {
			fos.close();
		}
	}
}
