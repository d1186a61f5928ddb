/*
 * Shows a set of records as a grid of cover cells in a pager page. A caller passes the records and
 * cell sizes through getData before the view is built. onActivityCreated then gives each record an
 * image sized to fit its cell, sets the column count and binds the grid through showData. Each
 * grid cell shows a favourite marker when flagged and opens catalogue details when clicked. The
 * text of the empty view is set on first resume.
 */
package com.dalmeria.reklamist.index;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.R;
import com.dalmeria.reklamist.catalogue.CatalogueActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class PageFragment extends DalmeriaFragment<AppActivity> {
	private RecordSet mData = new RecordSet();
	private int mEmptyText = R.string.about_app;
	private int mCellWidth = 0, mCellHeight = 0, mColumnCount = 0;
	private GridView mGrid;
	public void getData(RecordSet data, Integer cellWidth, Integer cellHeight, Integer columnCount, Integer emptyMessage) {
		mEmptyText = emptyMessage;
		mData = data;
		mCellWidth = cellWidth;
		mCellHeight = cellHeight;
		// At least one column, so a count of zero or below still gives a one-column grid.
		mColumnCount = Math.max(1, columnCount);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.home__pager_fragment, new FrameLayout(getActivity())); 
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mGrid = (GridView) findViewById(R.id.list);
		for(Record record: mData){
			float ratio = record.getFloat("aspect_ratio");
			int width, height;
			// Wide or square images fill the cell width and tall ones fill the cell height,
			// keeping the aspect ratio: with 200x300 cells, a ratio of 2 gives 200x100 and a ratio
			// of 0.5 gives 150x300.
			if(ratio >= 1){
				width = mCellWidth;
				height = (int) (width / ratio);
			}else{
				height = mCellHeight;
				width = (int) (height * ratio);
			}
			record.put("image", CatalogueCoverImageRecord.newInstance(record.get("cover"), width, height));
		}
		mGrid.setNumColumns(mColumnCount);
		showData(mGrid);
	}
	private void showData(GridView list){		
		new RecordSetAdapter(getAppActivity(), mData, R.layout.z__grid_item, list, true){
			@Override public View each(Record item, Integer index, View view, View group) {
				// Every cell gets the fixed cell size, whatever image size was computed for its
				// record.
				view.setLayoutParams(new AbsListView.LayoutParams(mCellWidth, mCellHeight));
				ImageView btnFavorites =  (ImageView) view.findViewById(R.id.btn_favorite);
				if(!item.isEmpty("is_favorite")){
					btnFavorites.setVisibility(View.VISIBLE);
				} else {
					btnFavorites.setVisibility(View.GONE);
				}

				return view;
			}
			@Override public void onItemClicked(View v, Record record) {
				PageFragment.this.getAppActivity().triggerAction(CatalogueActivity.class, "Details", record);
			}
		};
	}
	@Override protected void onFirstResume(){
		super.onFirstResume();
		((TextView) findViewById(R.id.empty)).setText(mEmptyText);
	}
	
}
