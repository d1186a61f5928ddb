/*
 * Lets the user crop a catalogue page image and save the crop as a JPEG in a chosen folder. Each
 * __Crop overload builds the screen, loads one image or a left/right page pair into the crop view,
 * and wires up the buttons. Cancel closes the screen and reset reloads it. The save button and the
 * title field's Done key both run the listener from saveCroppedImage, which checks the title and
 * writes the file.
 */
package com.dalmeria.reklamist.catalogue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CatalogCropActivity extends AppActivity {

	public void __Crop(String image, final String path, Integer width, Integer height) {
		setContentView(R.layout.catalog__crop_image, Header.NOTHING, Header.CROP, "");

		// Load and pass data to image view
		final CropImageView image_view = (CropImageView) findViewById(R.id.crop_image);
		// Guidelines are set to 0 on the crop view, and the overlay gets this activity, before any
		// image is applied.
		image_view.setGuidelines(0);
		((CropOverlayView) image_view.getCropOverlay()).setActivity(this);

		// Width and height each lose 10dp in pixels; if 10dp is 20 px, a 720 × 1280 pager gives a
		// 700 × 1260 image record.
		ImageRecord record = new ImageRecord(image, width - Global.getPxFromDp(10), height - Global.getPxFromDp(10), false, "wrap");
		record.setBackgoundColor("eaedf2");
		Record data = new Record("image", record);
		applyRecordOnLayout(data, image_view);

		// Actions
		onClick(R.id.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		onClick(R.id.btn_reset, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// Each trigger gets its own listener instance, but both save through the same logic.
		onClick(R.id.btn_save, saveCroppedImage(image_view, path));
		setKeyboardAction(R.id.edit_cropTitle, EditorInfo.IME_ACTION_DONE, saveCroppedImage(image_view, path));
	}

	@SuppressWarnings("static-access")
	public void __Crop(String image_left, String image_right, String path, Integer width, Integer height) {
		// The caller passes "" when a page has no left half; it is turned into null before the
		// pair is handed to DoublePage.
		if(image_left.equals("")) image_left = null;
		setContentView(R.layout.catalog__crop_image, Header.NOTHING, Header.CROP, "");

		// Load and pass data to image view
		final CropImageView image_view = (CropImageView) findViewById(R.id.crop_image);
		image_view.setGuidelines(0);
		((CropOverlayView) image_view.getCropOverlay()).setActivity(this);
		// DoublePage joins the left and right files into one image record sized like the
		// single-image case.
		ImageRecord record = new DoublePage(image_left, image_right, width - Global.getPxFromDp(10), height - Global.getPxFromDp(10)).getImageRecord(this);
		Record data = new Record("image", record);
		applyRecordOnLayout(data, image_view);

		// Actions
		onClick(R.id.btn_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
		onClick(R.id.btn_reset, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		onClick(R.id.btn_save, saveCroppedImage(image_view, path));
		setKeyboardAction(R.id.edit_cropTitle, EditorInfo.IME_ACTION_DONE, saveCroppedImage(image_view, path));
	}

	/**
	 * Returns a saving callback function with or without image double page preview.
	 * 
	 * @param image_view	Crop image view
	 * @param path			Path in storage, which folder to save the image
	 * @return				Callback function after clicking save button
	 */
	private View.OnClickListener saveCroppedImage(final CropImageView image_view, final String path) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = ((EditText) findViewById(R.id.edit_cropTitle)).getText().toString();
				Bitmap cropped = image_view.getCroppedImage();
				if (title.equals("")) {
					showToast(R.string.Please_supply_a_name);
					return;
				}
				// Only letters, digits, underscores and spaces pass, so "Summer sale 2" is
				// accepted and "a/b" is rejected before it becomes part of the file path.
				if(Global.match("^[a-zA-Z0-9_ ]+$", title, 0) == null){
					showToast(R.string.Please_use_only_letters_numbers_and_spaces);
					return;
				}

				// An existing file with this title is never overwritten; the user must pick
				// another name.
				File file = new File(path+"/"+title+".jpg");
				if (file.exists()) {
					showToast(R.string.Supplied_title_already_exists_in_selected_folder);
					return;
				}
				
				FileOutputStream out;
				try {
					out = new FileOutputStream(path + "/" + title + ".jpg");
					// The JPEG is written at quality 80.
					cropped.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
					out.close();
					showToast(R.string.Image_saved_successfully);
					finish();
				} catch (IOException ignore) {
					// On failure the screen stays open, so the user can try again.
					showToast(R.string.An_error_ocurred_while_trying_to_save_image);
				}
			}
		};
	}

}
