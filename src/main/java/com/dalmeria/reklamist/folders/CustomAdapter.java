/*
 * Binds a RecordSet of file records to the ListView or GridView passed to the constructor, which
 * it attaches itself to. Each row shows the file name without extension, a checkbox, and the file
 * content: text for names ending in "txt", an image for any other name. Tick state lives in
 * mState, one Boolean per record at the same index, and is mirrored into each record's "selected"
 * key. initializeCheck rebuilds mState from the records, so it runs whenever mData is replaced.
 * Clicks on the image or text go to clickOnImage and clickOnText, which do nothing here.
 */
package com.dalmeria.reklamist.folders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {

	private final LayoutInflater mLayoutInflater;
	/**
	 * One set of four borders, built once and handed to every row's CustomTextView.
	 */
	private final Border[] borderLines = new Border[4];
	private RecordSet mData;
	private final AppActivity mContext;
	private final View mList;
	/**
	 * Indexed like mData; getView reads it by position, so its size must match mData.size().
	 */
	private final ArrayList<Boolean> mState;

	public CustomAdapter(AppActivity context, RecordSet data, View list) {
		mContext = context;
		mData = data;
		mList = list;
		mState = new ArrayList<Boolean>();
		// Both steps run before setAdapter, because getView reads mState and passes borderLines to
		// each row.
		initializeCheck();
		setBorders();

		if (list instanceof ListView) {
			ListView view = (ListView) list;
			view.setAdapter(this);
		}
		if (list instanceof GridView) {
			GridView view = (GridView) list;
			view.setAdapter(this);
		}
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override

	public View getView(final int position, View view, ViewGroup viewGroup) {
		final ViewHolder holderRef;
		// A null view means a new row, so a new holder is inflated; otherwise the holder stored in
		// the tag is reused.
		if (view == null) {
			holderRef = new ViewHolder();
			// inflate the layout
			view = mLayoutInflater.inflate(R.layout.folders__details_item, null);

			holderRef.mImage = (ImageView) view.findViewById(R.id.img_crop);
			holderRef.itemName = (TextView) view.findViewById(R.id.txt_name);
			holderRef.mText = (CustomTextView) view.findViewById(R.id.txt_crop);
			holderRef.mText.setBorders(borderLines);
			holderRef.mCheck = (CheckBox) view.findViewById(R.id.check_crop);
			// store the holderRef with the view.
			view.setTag(holderRef);
		} else {
			holderRef = (ViewHolder) view.getTag();
			// Drops the bitmap from the record this recycled row showed before.
			holderRef.mImage.setImageBitmap(null);
		}

		final Record item = mData.get(position);
		// Takes the last three characters of the name as the type, e.g. "memo.txt" gives "txt".
		String type = item.get("name").substring(item.get("name").length() - 3, item.get("name").length());
		File file = (File) item.getObject("file");

		FileInputStream stream = null;

		try {
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// Any type other than "txt", such as "png", takes the image branch.
		if (type.equals("txt")) {
			holderRef.mText.setVisibility(View.VISIBLE);
			holderRef.mImage.setVisibility(View.GONE);

			holderRef.mText.setText(mContext.convertStreamToString(stream, 1024, "UTF-8"));

		} else {

			holderRef.mText.setVisibility(View.GONE);
			holderRef.mImage.setVisibility(View.VISIBLE);
			mContext.convertStreamToBitmap(stream, holderRef.mImage);

		}

		// Set on every bind, since a recycled row still carries the previous record's tick.
		holderRef.mCheck.setChecked(mState.get(position));

		holderRef.itemName.setText(FoldersActivity.removeExtension(item.get("name")));

		// Re-registered on every bind so the listener holds this row's position and record; one
		// click flips the box, mState and the record's "selected" together.
		holderRef.mCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mState.get(position)) {
					holderRef.mCheck.setChecked(false);
					mState.set(position, false);
					item.put("selected", false);
				} else {
					holderRef.mCheck.setChecked(true);
					mState.set(position, true);
					item.put("selected", true);
				}
			}
		});

		holderRef.mImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnImage(item, position);
			}
		});
		holderRef.mText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Saves the displayed text into the record's "content" key before the hook runs.
				item.put("content", holderRef.mText.getText().toString());
				clickOnText(item, position);

			}
		});

		return view;
	}

	public void setData(RecordSet data) {
		// A file that was ticked stays ticked in the new records, whatever its new position.
		for (Record old : mData)
			for (Record record : data)
				if (old.getBool("selected") && old.get("name").equals(record.get("name")))
					record.put("selected", true);
		mData = data;
		if (mList instanceof ListView) {
			ListView list = (ListView) mList;
			// Only a ListView scrolls, to the last record; a GridView keeps its position.
			list.setSelection(data.size() - 1);
		}
		// The boxes follow the new records' selection.
		initializeCheck();
		notifyDataSetChanged();
	}

	/**
	 * Refills mState from each record's "selected" flag, in mData order.
	 */
	public void initializeCheck() {
		mState.clear();
		for (Record record : mData) {
			mState.add(record.getBool("selected"));
		}
	}

	/**
	 * Empty hook for image clicks; a subclass can override it.
	 */
	public void clickOnImage(Record item, int position) {
		//customize
	}

	/**
	 * Empty hook for text clicks; receives the record with "content" already set.
	 */
	public void clickOnText(Record item, int position) {
		// customize
	}

	private static class ViewHolder {
		protected TextView itemName;
		protected CheckBox mCheck;
		protected ImageView mImage;
		protected CustomTextView mText;
	}

	private void setBorders() {
		// Fills the array as left, top, bottom, right, at indexes 0 to 3.
		for (int i = 0; i < borderLines.length; i++) {
			switch (i) {
				case 0:
					borderLines[i] = new Border(Border.LEFT);
					break;
				case 1:
					borderLines[i] = new Border(Border.TOP);
					break;
				case 2:
					borderLines[i] = new Border(Border.BOTTOM);
					break;
				case 3:
					borderLines[i] = new Border(Border.RIGHT);
					break;
			}
		}
	}

	/**
	 * The current records, including their "selected" flags as set by the checkboxes.
	 */
	public RecordSet getData() {
		return this.mData;
	}
}
