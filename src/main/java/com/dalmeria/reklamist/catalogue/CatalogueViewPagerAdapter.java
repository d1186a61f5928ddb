/*
 * Pager adapter for catalogue pages. It regroups the page list before the base adapter sees it. In
 * portrait the records pass through unchanged. In landscape, consecutive pages are merged into
 * records holding "left" and "right" page records, which `CataloguePageFragment` treats as
 * spreads.
 */
package com.dalmeria.reklamist.catalogue;

import android.content.Context;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public abstract class CatalogueViewPagerAdapter
		extends
		ViewPagerAdapter
{

	public CatalogueViewPagerAdapter(DalmeriaActivity context,
			int viewPagerId,
			RecordSet dataSet,
			int imageWidth,
			int imageHeight)
	{
		// `parseData` is static because it runs in the super-constructor argument, before the
		// instance exists.
		super(context, viewPagerId, parseData(context, dataSet));
	}

	@Override
	public void onPageChanged(int position)
	{
		// intentionally left blank
	}

	private static RecordSet parseData(Context context, RecordSet dataSet)
	{
		if (!Global.isLandscape(context))
			return dataSet; // pages are shown one by one
		
		// in landscape, pages are paired into left/right records
		RecordSet res = new RecordSet();
		Record composite = new Record("left", null);
		for (Record child : dataSet)
		{
			if (!composite.containsKey("left"))
			{
				composite.put("left", child);
				continue;
			}
			// A filled pair is added, and collection restarts with an empty record for the next
			// pair.
			composite.put("right", child);
			res.add(composite);
			composite = new Record();
		}
		// An unfinished pair left over at the end is still added, with an explicit null "right".
		if (!composite.isEmpty())
		{
			composite.put("right", null);
			res.add(composite);
		}
		return res;
	}
	
}
