/*
 * Builds the ImageRecord for a catalogue cover: the requested size shrunk by the pixel value of
 * 20dp, a fade-in animation, a fixed background colour and a density cap of 2.
 */
package com.dalmeria.reklamist.index;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;

/**
 * 
 * Model for handling catalogue cover images
 * 
 */
public class CatalogueCoverImageRecord {


	public static ImageRecord newInstance(String URL, Integer width, Integer height){
		int padding = Global.getPxFromDp(20);
		ImageRecord imageRecord = new ImageRecord(URL, width-padding, height-padding, false, "match");
		imageRecord.setAnimation(android.R.anim.fade_in);
		imageRecord.setBackgoundColor("fff");
		imageRecord.setMaximumDensity(2.f);
		return imageRecord;
	}

}
