/*
 * Builds the ImageRecord for a catalogue page, raising the size to at least 600 by 800 before
 * clipping; for example, 480 by 1000 becomes 600 by 1000.
 */
package com.dalmeria.reklamist.index;

import com.dalmeria.studio.data.ImageRecord;

/**
 * 
 * Model for handling catalogue images
 * 
 */
public abstract class CatalogueImageRecord {


	public static ImageRecord newInstance(String URL, Integer width, Integer height){
		if (width < 600) width = 600;
		if (height < 800) height = 800;
		ImageRecord imageRecord = new ImageRecord(URL, width, height, false, "clip");
		imageRecord.setBackgoundColor("eaedf2");
		return imageRecord;
	}

}
