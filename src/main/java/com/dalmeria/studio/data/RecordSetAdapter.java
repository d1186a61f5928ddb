package com.dalmeria.studio.data;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.view.HorizontalListView;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Used to create ListAdapters that support many types of Views. It does
 * the job to populate the view in listView by just invoking many useful 
 * functions defined in it.
 * </p>
 * <p>
 * One of the most useful methods you gets to implement on your own is 
 * onListScrollEnding which is used to get more items
 * once the user reaches the end of list.
 * </p>
 */
public class RecordSetAdapter extends ArrayAdapter<Record> {

	/**
	 * Defines the number of remaining items in the listView
	 * after which the RecordSetAdapter should call onListScrollEnding
	 * event to load the next result-set.
	 */
	private static final int PRELOAD_OFFSET = 4;
	
	/**
	 * Used to hide/display the custom empty text view. Use
	 * RecordSetAdapter.setEmpty(viewID) to set a custom view.
	 */
	private static int mEmpty = -1;
	
	/**
	 * A boolean value to prevent further usage while old query
	 * has not finished/returned.
	 */
	public boolean mLoadingMore = false;

	/**
	 * The set of data available for the adapter to display.
	 */
	protected RecordSet mRecords;
	
	/**
	 * An array of [viewtype, layout] used to inflate
	 */
	protected SparseIntArray mListItems;
	
	/**
	 * The list view (ListView, GridView, Spinner or HorizontalListView) bound to this adapter.
	 */
	protected View mListView;

	/**
	 * Activity used to inflate views and apply records on layouts.
	 */
	protected DalmeriaActivity mContext;
	
	/**
	 * Which layout to be displayed at the end of list while more records are loading.
	 */
	public View mPaginatorLayout;

	/**
	 * Created by definePaginator in the constructor. It stays null unless a subclass overrides
	 * that method, and then reaching the end of the list loads nothing.
	 */
	public RecordSetPaginator mPaginator;
 
	/**
	 * When true, getView maps a position's record onto its layout only the first time that
	 * position is drawn.
	 */
	private boolean oneGetView;

	//Used when oneTime is set true: the view each position's record was last mapped onto.
	private HashMap<Integer, View> getViewMap;

	public RecordSetAdapter() {
		this(null, null, 0, null, false);
	}

	/**
	 * Customized Constructor
	 * @param activity activity used to inflate the item layouts
	 * @param records collection of data
	 * @param resource item layouts by view type
	 * @param listView a listview where records should be placed.
	 * @param oneTime getView will be called once against each record.
	 */
	public RecordSetAdapter(final DalmeriaActivity activity, final RecordSet records, final SparseIntArray resource, final View listView, final boolean oneTime) {
		// The layout for view type 0 is also given to ArrayAdapter as its default item layout.
		super(activity, resource.get(0), records);
		mListItems = resource;
		mListView = listView;
		mContext = activity;
		mRecords = records;
		final int sizeOfData = mRecords.size();
		if(oneTime){
			oneGetView = true;
			getViewMap = new HashMap<Integer, View>();
			// Every position present at construction starts as not yet mapped. Positions added
			// later have no entry, and getView treats them the same way.
			for(int i=0; i<sizeOfData; i++)
				getViewMap.put(i, null);
		}
		
		//if user has not set mEmpty flag, then unless
		//he explicitly sets it to zero, display warning.
		if(mEmpty == -1){
			// mEmpty is static, so a single setEmpty call before construction applies to every
			// adapter.
			Log.w("RecordSetAdapter", "Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");
		}
		if(mListView != null) mListView.setVisibility(View.VISIBLE);
		// The list is bound below even with no records, so records added later appear.
		showEmptyText();
		try{
			// The footer is created before any binding because addFooterView has to come before
			// setAdapter on a ListView.
			if( (mPaginator = definePaginator()) != null)
				mPaginatorLayout = mPaginator.getFooterPreloader(getContext());
			
			if(listView==null){
				throw(new Exception("ListView cound not be found. Make sure to call setContentView() before adapter."));
			}else if(listView instanceof GridView){
				((GridView) mListView).setAdapter(this);
				((GridView) mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onItemClicked(view, RecordSetAdapter.this.mRecords.get(position));						
                    }
				});
			}else if(listView instanceof ListView){
				//add footer layout shown while the next result-set is loading
				if(mPaginatorLayout != null)
					((ListView)mListView).addFooterView(mPaginatorLayout);
				((ListView)mListView).setAdapter(this);
				((ListView)mListView).setOnScrollListener(new AbsListView.OnScrollListener(){
					@Override
                    public void onScrollStateChanged(AbsListView arg0, int arg1) {}

					@Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Fires on every scroll callback once the last visible row is within
						// PRELOAD_OFFSET of the end. With 20 items, first visible 10 and 6
						// visible, 16 >= 16 and loading starts. mLoadingMore suppresses repeats
						// while set.
						if (
								(firstVisibleItem + visibleItemCount >= (totalItemCount - PRELOAD_OFFSET))
								&& !RecordSetAdapter.this.mLoadingMore
								){
									RecordSetAdapter.this.onListScrollEnding();
						}							
                    }
				});
				((ListView)mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions count the header rows first; header and footer rows hold no record.
						position -= ((ListView) mListView).getHeaderViewsCount();
						if(position >= 0 && position < RecordSetAdapter.this.mRecords.size())
							onItemClicked(view, RecordSetAdapter.this.mRecords.get(position));
                    }
				});
			}else if(listView instanceof Spinner){
				//don't add footer, just its adapter											
				((Spinner)mListView).setAdapter(this);
				// Spinner reports selections rather than clicks, so a selection is routed to
				// onClick with no superview. The platform also reports the initial selection.
				getSpinner().setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						RecordSetAdapter.this.onClick(RecordSetAdapter.this.mRecords.get(pos), pos, view, null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }					
				});
			} else if (listView instanceof HorizontalListView) {
				((HorizontalListView) mListView).setAdapter(this);
			}
		}catch(Exception e){	
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a single layout as view type 0, the only type getItemLayoutType returns unless it is
	 * overridden.
	 */
	protected static SparseIntArray getItems(int resource){
		SparseIntArray items = new SparseIntArray();
		items.append(0, resource);
		return items;
	}

	public RecordSetAdapter(final DalmeriaActivity activity, final RecordSet records, int resource, int listView, final boolean oneTime) {
		// The view is looked up in the activity's content view, so setContentView must have run
		// first.
		this(activity, records, getItems(resource), activity.findViewById(listView), oneTime);
	}

	public RecordSetAdapter(final DalmeriaActivity activity, final RecordSet records, int resource, View listView, final boolean oneTime) {
		this(activity, records, getItems(resource), listView, oneTime);
	}


	/**
	 * fragment.getView() must be non-null here, so call this only after the fragment's view
	 * exists.
	 */
	public RecordSetAdapter(final DalmeriaFragment<?> fragment, final RecordSet records, final int resource, final int listView){
		this(
				fragment.getAppActivity()
				, records
				, getItems(resource)
				, fragment.getView().findViewById(listView)
				, false
		);
	}

	public RecordSetAdapter(final DalmeriaFragment<?> fragment, final RecordSet records, SparseIntArray resources, final int listView){
		this(
				fragment.getAppActivity()
				, records
				, resources
				, fragment.getView().findViewById(listView)
				, false
		);
	}

	public RecordSetAdapter(final DalmeriaActivity activity, final RecordSet records, SparseIntArray resources, final int listView){
		this(
				activity
				, records
				, resources
				, activity.findViewById(listView)
				, false
		);
	}

	public RecordSetAdapter(final DalmeriaFragment<?> fragment, final RecordSet records, int resource, View listView){
		this(
				fragment.getAppActivity()
				, records
				, getItems(resource)
				, listView
				, false
		);
	}

	/**
	 * Each record goes through ArrayAdapter.add, and one notify at the end refreshes both the list
	 * and the empty view.
	 */
	public void add(RecordSet list){
		for(Record item: list)
			add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * The records are copied into the adapter's own list, the one ArrayAdapter's add and clear
	 * change.
	 */
	public void set(RecordSet data){
		if(data != mRecords){ mRecords.clear(); mRecords.addAll(data); }
		notifyDataSetChanged();
	}

	/**
	 * These casts throw ClassCastException when the bound view is a different type.
	 */
	public ListView getListView() {
		return (ListView) mListView;
	}

	public GridView getGridView() {
		return (GridView) mListView;
	}
	public Spinner getSpinner(){
		return (Spinner) mListView;
	}

	public void removeFooterView(View vRemove){
		((ListView)mListView).removeFooterView(vRemove);
	}
	public void remove(int index){
		mRecords.remove(index);
		notifyDataSetChanged();
	}

	/**
	 * Inflates resource layout using Context.
	 * Sets layout-type on your recordset uniquely given that
	 * layout exists on ViewHolder.
	 * @param record record to be displayed
	 * @param resource a layout defined with ViewHolder tag on root LinearLayout
	 * @param oldView
	 * @return the reused or newly inflated view
	 */
	protected View inflate(Record record, Integer resource, View oldView){
		final ViewHolder holder = ViewHolder.getViewHolder(oldView);
		boolean toInflate = true;

		//does current view hold our definition for the layout which we needed?
		if(holder != null)
			toInflate = holder.isThisMyLayout(resource)?false:true;

		// A view is reused only when it carries a ViewHolder reporting the same layout. Views
		// without a ViewHolder are always replaced by a fresh inflation.
		if(oldView == null || toInflate) {
			oldView = View.inflate(mContext, resource, null);

			final ViewHolder newHolder = ViewHolder.getViewHolder(oldView);

			if(newHolder != null){
				newHolder.setItemLayout(resource);

				//populate views
				final Integer[] mHashedViews = customItemViews(record, oldView);
				// customItemViews is consulted once per newly inflated view, not on every bind.
				newHolder.addCustomViews(oldView, mHashedViews);
			}
		}

		// If the view is tagged with a Record, pending image loads for its ImageRecord values are
		// cancelled before the view shows another record.
		final Object viewRecord = oldView.getTag();
		if(viewRecord==null||!(viewRecord instanceof Record))return oldView;

		for(Map.Entry<String,Object> item : ((Record)viewRecord).entrySet()){
			final Object tag = item.getValue();
			if(!(tag instanceof ImageRecord))continue;
			final String url = ((ImageRecord)tag).getURL();
			if("".equals(url))continue;
			ImageRecord.cancelLoading(url);
		}

		return oldView;
	}

	public Integer[] customItemViews(Record record, View view){
		return new Integer[0];
	}
	
	@Override
	public void clear() {		
		super.clear();
		// Reset so the scroll listener can request pages again after the list is emptied.
		this.mLoadingMore = false;
        notifyDataSetChanged();
	}
	
	/**
	 * Create a view for each record, apply the record on its layout and pass it to each()
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Record record = mRecords.get(position);
		// A null record leaves the row as the list passed it in, which may be a null convertView.
		if(record == null) return convertView;

		convertView = inflate(
				record
				, mListItems.get(getItemLayoutType(record, convertView))
				, convertView
				);

		// Every item layout must contain a view with id "item", looked up by name on each call.
		final View item = convertView.findViewById(
						mContext.getResources().getIdentifier("item", "id",  mContext.getPackageName())
				);

		// Without that view the row is returned unbound and each() is not called.
		if(item == null){
			Log.e("RecordSetAdapter", "Could not found View with id @+id/item.");
			return convertView;
		}

		//now the real job, find a suitable View of itemToApply
		if(oneGetView){
			//perform data-mapping once only, unless the view was mapped for another position since
			if(getViewMap.get(position) != convertView){
				// A missing entry is null, never the view, so it counts as not yet mapped.
				mContext.applyRecordOnLayout(
						record
						, getItemToApply(record, convertView)
						);
				getViewMap.values().remove(convertView);
				getViewMap.put(position, convertView);
			}
		}else
			//perform data-mapping every time view is made
			mContext.applyRecordOnLayout(
					record
					, getItemToApply(record, convertView)
					);

		// The constructor only sets the adapter on a HorizontalListView, so its click listener is
		// registered here. Each call replaces the previous listener, which reports the tapped row.
		if(this.mListView instanceof HorizontalListView) {
			((HorizontalListView) mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					onClick(RecordSetAdapter.this.mRecords.get(position), position, arg1.findViewById(item.getId()), arg1);
                }
			});
		}

		// each() decides the returned view. The default returns convertView.
		return each(record, position, item, convertView);
	}

	protected int getItemLayoutType(Record item, View cachedView){
		return 0;
	}

	protected View getItemToApply(Record record, View view){
		return view;
	}

	public int size(){
		return mRecords.size();
	}

	public RecordSet getRecords(){
		return mRecords;
	}

	/**
	 * Returns true whenever the list is empty, even with no empty view configured. The empty view
	 * is searched among the list view's siblings. A ListView that has headers stays visible so its
	 * headers still show.
	 */
	private boolean showEmptyText(){
		if(this.mListView != null && this.size() < 1){
			if(this.mEmpty > 0){
				final View eView = ((View) this.mListView.getParent()).findViewById(this.mEmpty);
				if(eView != null){
					eView.setVisibility(View.VISIBLE);
					if(this.mListView instanceof ListView && ((ListView)this.mListView).getHeaderViewsCount() == 0)
						this.mListView.setVisibility(View.GONE);
				}				
			}
			return true;
		}else if(this.mListView != null
				&& this.mEmpty > 0){
			final View eView = ((View) this.mListView.getParent()).findViewById(this.mEmpty);
			if(eView != null)
				eView.setVisibility(View.GONE);
			this.mListView.setVisibility(View.VISIBLE);
		}
		return false;
	}

	public View each(Record item, Integer index, View view, View superview){
		return superview;
	}

	public void onClick(Record item, Integer index, View view, View superview){}
	
	public void onItemClicked(View content, Record item){}

	/**
	 * A callback function to be called when the listview has reached scroll bottom.
	 */
	public void onListScrollEnding(){
		// Does nothing without a paginator.
		if(mPaginator != null)
			this.mPaginator.trigger(this);
	}

	public boolean onLongClick(Record item, Integer index, View view, View superview){
		return false;
	}
	
	public RecordSetPaginator definePaginator(){
		return null;
	}

	public void setAnimation(LayoutAnimationController animationController){
		try{
			((ViewGroup)this.mListView).setLayoutAnimation(animationController);
		}catch(Exception e){
			Log.w("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets an empty View inside your layout which you want to hide or show on the basis of
	 * whether there are items (records) inside this adapter or not. 
	 * @param jId resource id of the empty view, 0 disables it
     */
	public static void setEmpty(int jId){
		// 0 disables both the empty view and the construction warning. The value is shared by all
		// adapters.
		mEmpty = jId;
	}
	
	public boolean hasHeader(){
		return this.mListView instanceof ListView && ((ListView)this.mListView).getHeaderViewsCount() != 0;
	}

	@Override
	public int getCount() {		
		return this.mRecords.size();
	}

	@Override
    public void notifyDataSetChanged() {
	    // Runs after every change, so the empty view follows add, set, remove and clear, and oneTime
	    // rows are mapped again for the records now at their positions.
	    if(oneGetView) getViewMap.clear();
	    super.notifyDataSetChanged();
		showEmptyText();
    }
}
