/*
 * Tests cropping a catalogue page into a folder. It covers picking the folder in the crop dialog,
 * moving the crop window, the title checks on save, the size of the written JPEG, reset, cancel,
 * and the two-page spread in landscape. Both tests open the first cover through
 * CatalogueViewerTest.openFirstCover; cropInto then opens the crop screen, and loaded waits for
 * its image. dragCorner and save act on that crop screen through current().
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.reklamist.catalogue.CatalogCropActivity;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Crop a catalogue page into a folder. */
public class CropTest extends JobRunner {

	/** The crop button's dialog lists the folders; a tap on the named one opens the crop screen with the page loaded. */
	private CropImageView cropInto(Activity viewer, String name, String... folders) throws Exception {
		// The folder list is read from ShadowDialog.getLatestDialog, so the crop button's dialog
		// must be the latest one shown.
		viewer.findViewById(R.id.txt_crop).performClick();
		ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_folders);
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String folder = ((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString();
			names.add(folder);
			// The loop keeps reading rows after the matching click, so the name set compared below
			// holds every folder listed.
			if (folder.equals(name)) list.getChildAt(i).performClick();
		}
		// Compared as sets, so the order of the folder rows does not matter.
		assertEquals(new HashSet<String>(Arrays.asList(folders)), names);
		return loaded(waitFor(CatalogCropActivity.class, "Crop"));
	}

	private static CropImageView loaded(Activity crop) throws Exception {
		CropImageView view = (CropImageView) crop.findViewById(R.id.crop_image);
		// A null cropped image is taken to mean the page is not set yet. Unlike the other polls,
		// this one fails inside the loop with "page not loaded" once the 20 s run out.
		for (long end = System.currentTimeMillis() + 20000; view.getCroppedImage() == null;) {
			assertTrue("page not loaded", System.currentTimeMillis() < end);
			step();
		}
		return view;
	}

	/** Drags the crop window's top-left corner by dx, dy. */
	private static void dragCorner(CropImageView view, float dx, float dy) {
		// The window is read before any event, so the touch goes down exactly on its current
		// top-left corner.
		RectF window = view.getCropOverlay().getCropWindow();
		long t = SystemClock.uptimeMillis();
		// Down on the corner, one move to the offset point, then up there. For example, dx 40
		// narrows the window by 40, as the first test asserts.
		view.getCropOverlay().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, window.left, window.top, 0));
		view.getCropOverlay().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, window.left + dx, window.top + dy, 0));
		view.getCropOverlay().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, window.left + dx, window.top + dy, 0));
	}

	/**
	 * Types the title, presses save and returns the latest toast. A refused title leaves the crop
	 * screen open, so the next call types into the same field.
	 */
	private String save(String title) throws InterruptedException {
		((EditText) current().findViewById(R.id.edit_cropTitle)).setText(title);
		click(R.id.btn_save);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aPageIsCroppedAndSavedIntoTheChosenFolder() throws Exception {
		startToDashboard();
		Activity viewer = CatalogueViewerTest.openFirstCover(this);
		// Old.jpg is created empty in Offers so a title clash can be tested and the file seen
		// untouched afterwards.
		File folders = new File(AppStatus.getFolderPath(viewer)), offers = new File(folders, "Offers");
		offers.mkdirs();
		new File(offers, "Old.jpg").createNewFile();
		CropImageView view = cropInto(viewer, "Offers", "My folder", "Offers");
		// The crop of the initial window, used below as the size reference for the saved file.
		Bitmap page = view.getCroppedImage();
		RectF window = view.getCropOverlay().getCropWindow();
		dragCorner(view, 40, 30);
		RectF cut = view.getCropOverlay().getCropWindow();
		// The window shrinks by exactly the 40 dragged, within 0.1.
		assertEquals(window.width() - 40, cut.width(), .1);
		// the title rules: nothing is written
		assertEquals(current().getString(R.string.Please_supply_a_name), save(""));
		assertEquals(current().getString(R.string.Please_use_only_letters_numbers_and_spaces), save("a/b"));
		assertEquals(current().getString(R.string.Supplied_title_already_exists_in_selected_folder), save("Old"));
		// Old.jpg is still empty and Offers still holds a single file, so none of the three
		// refused titles wrote anything.
		assertEquals(0, new File(offers, "Old.jpg").length());
		assertEquals(1, offers.list().length);
		// An underscore and a space are accepted; the file is named after the title plus .jpg.
		assertEquals(current().getString(R.string.Image_saved_successfully), save("Sale_2 b"));
		assertTrue(current().isFinishing());
		// the JPEG holds the part of the page under the window
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without decoding
		// the pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(offers, "Sale_2 b.jpg").getPath(), size);
		// The initial crop is scaled by how much the window shrank. For example, a 1000 px crop
		// from a 500 px window cut to 460 gives 1000 * 460 / 500 = 920 px, within 1.
		assertEquals(page.getWidth() * cut.width() / window.width(), size.outWidth, 1);
		assertEquals(page.getHeight() * cut.height() / window.height(), size.outHeight, 1);
		// reset restores the window, cancel leaves without saving
		view = cropInto(viewer, "My folder", "My folder", "Offers");
		dragCorner(view, 40, 30);
		click(R.id.btn_reset);
		// Reset brings the crop screen back, so the view is looked up again and waited on before
		// the windows are compared.
		view = loaded(waitFor(CatalogCropActivity.class, "Crop"));
		// RectF.equals compares the four edges exactly.
		assertEquals(window, view.getCropOverlay().getCropWindow());
		click(R.id.btn_cancel);
		assertTrue(current().isFinishing());
		// The cancelled crop was aimed at My folder, whose directory is checked here under the
		// name default; it must still be empty.
		assertEquals(0, new File(folders, "default").list().length);
	}

	@Test
	@Config(qualifiers = "land")
	public void aSpreadIsCroppedWholeAndNoFoldersGiveAToast() throws Exception {
		startToDashboard();
		Activity viewer = CatalogueViewerTest.openFirstCover(this);
		// the first spread: no left page, page 1 on the right
		Bitmap spread = cropInto(viewer, "My folder", "My folder").getCroppedImage();
		// The crop screen's first argument is empty for the missing left page.
		assertEquals("", current().getIntent().getStringExtra("_argument-0"));
		// two pages side by side (each 0.714 as wide as high), the missing one left blank
		assertEquals(2 * .714, (float) spread.getWidth() / spread.getHeight(), .05);
		assertEquals(current().getString(R.string.Image_saved_successfully), save("Spread"));
		File folder = new File(AppStatus.getFolderPath(viewer), "default");
		assertTrue(new File(folder, "Spread.jpg").length() > 0);
		// The file is deleted first because File.delete removes only an empty directory;
		// afterwards no folder is left to list.
		new File(folder, "Spread.jpg").delete();
		folder.delete();
		viewer.findViewById(R.id.txt_crop).performClick();
		// With no folder at all, the crop button gives a toast instead of the dialog.
		assertEquals(viewer.getString(R.string.There_are_no_available_folders), ShadowToast.getTextOfLatestToast());
	}
}
