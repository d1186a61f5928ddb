package com.dalmeria.reklamist.folders;

import android.annotation.SuppressLint;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.ViewPagerAdapter;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;

/**
 * Pages through the .jpg files of one folder, starting at a given image.
 */
public class FoldersImageGalery extends FoldersActivity
{
	/**
	 * Shows image from given index in given folder.
	 * 
	 * @param folder
	 *            - absolute path to folder containing files
	 * @param position
	 *            - integer position of image in folder
	 */
	public void __Index(final String folder, final Integer position)
	{
		setContentView(R.layout.folders__galery, Header.BACK, Header.NOTHING, R.string.Sliced_images);
		
		final RecordSet data = getFoldersItems(folder);
		
		final ViewPagerAdapter adapter = new ViewPagerAdapter(this, R.id.folders_pager, data)
		{
			@Override
			@SuppressLint("DefaultLocale")
			public DalmeriaFragment<AppActivity> getFragment(RecordSet data, int position)
			{
				// Uses the current page's image name when a fragment is created. onPageChanged then
				// keeps the title on the current page.
				String path = data.get(getCurrentPosition()).get("path");
				Header.setTitle(FoldersImageGalery.this, getPictureName(path).toUpperCase());
				
				return new FolderFragment().setData(data.get(position).get("path"));
			}
			
			
			
			@Override
			public void onPageChanged(int position)
			{
				Header.setTitle(FoldersImageGalery.this, getPictureName(data.get(position).get("path")).toUpperCase());
			}
		};
		// Posted to the pager's queue so the jump runs after the current setup has finished.
		adapter.getPager().post(new Runnable()
		{
			public void run()
			{
				adapter.getPager().setCurrentItem(position);
			}
		});
	}
	
	
	
	private RecordSet getFoldersItems(String path)
	{
		RecordSet toReturn = new RecordSet();
		File folder = new File(path);
		for (File item : folder.listFiles())
		{
			String location = item.getAbsolutePath();
			// Matches names ending exactly in lower-case "jpg". ".JPG" and ".jpeg" files are left
			// out.
			if (location.substring(location.length() - 3, location.length()).equals("jpg"))
			{
				toReturn.add(new Record("path", item.getAbsolutePath()));
			}
		}
		return toReturn;
	}
	
	
	
	private String getPictureName(String url)
	{
		// "/x/photo.jpg" gives "photo": the text between the last slash and the last dot.
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}
}
