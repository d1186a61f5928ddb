/*
 * Works the folders feature through its screens: a folder's grid of notes and images with its
 * options menu, the image gallery opened from the grid, the add-folder dialog, and the folder list
 * in the left menu. Each test builds real directories under AppStatus.getFolderPath with folder,
 * starts the dashboard, and opens screens by their shown label with open. The helpers act on
 * whatever is latest: type and dialogClick on the latest dialog, menu, cell and header on
 * current(). Actions return the latest toast so one assertion checks the outcome. Two tests keep
 * the folder screen's controller and restart it later, to see how a screen left behind reacts to
 * changes.
 */
package com.dalmeria.reklamist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.reklamist.folders.FoldersActivity;
import com.dalmeria.reklamist.folders.FoldersImageGalery;
import com.dalmeria.studio.ViewPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Folders and the image gallery, and the folders of the left menu. */
public class FoldersTest extends JobRunner {
	/** Plain letters, but more than a file name may hold. */
	private static final String TOO_LONG = new String(new char[300]).replace('\0', 'n');

	@Test
	public void folderScreenAndItsMenu() throws Exception {
		// Work holds the note list.txt with the text milk and the image shop.jpg.
		File work = folder("Work", "list.txt", "milk", "shop.jpg", null);
		startToDashboard();
		open("WORK");
		// A note's cell shows its content in txt_crop.
		assertEquals("milk", ((TextView) cell("list").findViewById(R.id.txt_crop)).getText().toString());
		menu(R.id.menu_addNote);
		type(R.id.edit_title, "Bread");
		type(R.id.edit_content, "two loaves");
		// The note is written as its title plus .txt, with the content as its text.
		assertEquals("Note added", dialogClick(R.id.btn_yes));
		assertEquals("two loaves", read(work, "Bread.txt"));

		note("list", R.id.btn_share);
		// Share goes through a chooser, so the sent text sits in the chooser's EXTRA_INTENT.
		assertEquals("milk", shared().getStringExtra(Intent.EXTRA_TEXT));
		// The image is ticked first so the note delete below can be seen to keep its tick.
		check("shop");
		// a note deleted through its own dialog leaves the tick on another file, in box and record
		note("list", R.id.btn_delete);
		assertEquals("Deleted", dialogClick(R.id.btn_yes));
		assertTrue(((CheckBox) cell("shop").findViewById(R.id.check_crop)).isChecked());
		// Delete selected then removes the ticked image, leaving only Bread.txt.
		menu(R.id.menu_deleteSelected);
		assertEquals("Notes deleted", dialogClick(R.id.btn_yes));
		assertEquals("[Bread.txt]", Arrays.toString(work.list()));
		check("Bread");
		menu(R.id.menu_move);
		// The move dialog lists only the other folders; Work itself is absent.
		assertEquals("[My folder]", names(getLatestDialog().findViewById(R.id.list_folders)));
		assertEquals("Note moved", moveTo("My folder"));
		assertEquals("[]", Arrays.toString(work.list()));
		// After the move the screen shows the target folder.
		assertEquals("MY FOLDER", header());
		menu(R.id.menu_shareFolder);
		// Sharing the folder sends one stream per file, here the single moved note.
		assertEquals(1, shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void galleryOpensAtTheTappedImage() throws Exception {
		// My folder, stored under the directory default, holds two notes and three images.
		File mine = folder("default", "a.txt", "x", "p1.jpg", null, "p2.jpg", null, "p3.jpg", null, "z.txt", "y");
		startToDashboard();
		Activity screen = open("MY FOLDER");
		// the gallery holds only the images: notes listed before the tapped one are not counted
		for (String name : new String[] {"p1", "p2", "p3"}) {
			rows(screen.findViewById(R.id.gridview)).get(name).findViewById(R.id.img_crop).performClick();
			step();
			assertTrue(follow());
			ViewPager pager = (ViewPager) waitFor(FoldersImageGalery.class, "Index").findViewById(R.id.folders_pager);
			settle(200);
			assertEquals(name.toUpperCase(), header());
			// The _argument-1 extra is the starting index the grid sent, and the pager must open
			// on it.
			assertEquals(current().getIntent().getExtras().get("_argument-1"), pager.getCurrentItem());
		}
		page(R.id.btn_share);
		// The last gallery opened shows p3, so its share carries p3's file.
		assertTrue(String.valueOf(shared().getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("/p3.jpg"));
		// With only one folder, move gives a toast instead of a dialog.
		assertEquals("You need another folder to move into", page(R.id.btn_move));

		page(R.id.btn_delete);
		assertEquals("Deleted", dialogClick(R.id.btn_yes));
		assertFalse(new File(mine, "p3.jpg").exists());
		assertTrue(follow());
		settle(200);
		// After the delete the gallery shows another image; its header, lower-cased plus .jpg, is
		// the file name expected in Work after the move (a header P2 gives p2.jpg).
		String shown = header().toLowerCase() + ".jpg";
		// Work is made only now, so the earlier move had no target.
		File work = folder("Work");
		page(R.id.btn_move);
		moveTo("Work");
		assertEquals("[" + shown + "]", Arrays.toString(work.list()));
	}

	@Test
	public void gridChangesSeenByTheGallery() throws Exception {
		folder("default", "list.txt", "milk", "b.txt", "x", "p1.jpg", null, "p2.jpg", null, "p3.jpg", null);
		File work = folder("Work");
		startToDashboard();
		open("MY FOLDER");
		// The grid's controller is kept so the grid can be brought back after the gallery is
		// closed.
		ActivityController<? extends Activity> grid = controller;
		// after the notes are deleted through their dialog, the last image opens on itself
		for (String name : new String[] {"list", "b"}) {
			note(name, R.id.btn_delete);
			dialogClick(R.id.btn_yes);
		}
		ViewGroup cells = (ViewGroup) current().findViewById(R.id.gridview);
		// With both notes gone the grid holds three images, so child 2 is the last one.
		cells.getChildAt(2).findViewById(R.id.img_crop).performClick();
		step();
		assertTrue(follow());
		View pager = waitFor(FoldersImageGalery.class, "Index").findViewById(R.id.folders_pager);
		frame();
		assertEquals(name(cells, 2).toUpperCase(), header());
		// a finger swipes back a page: the title stays the shown image's once the pager makes the page before it
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// Four events 20 ms apart, 100 px below the pager's top, going from 10% to 30%, 50% and
		// 70% of its width; the rightward drag brings the previous page in.
		for (int i = 0; i <= 3; i++)
			current().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, at[0] + pager.getWidth() * (1 + i * 2) / 10, at[1] + 100, 0));
		frame();
		// After the swipe the header must show the image at grid index 1.
		String shown = name(cells, 1);
		assertEquals(shown.toUpperCase(), header());
		// an image deleted in the gallery is still listed on the grid behind it: moving it moves nothing, with no crash
		page(R.id.btn_delete);
		assertEquals("Deleted", dialogClick(R.id.btn_yes));
		assertTrue(follow());
		// The gallery's controller is torn down and the grid's is restarted and resumed, so
		// current() is the grid again, and it still lists the deleted image.
		controller.pause().stop().destroy();
		controller = grid.restart().resume();
		check(shown);
		menu(R.id.menu_move);
		moveTo("Work");
		// Nothing arrives in Work, since the file no longer exists.
		assertEquals("[]", Arrays.toString(work.list()));
	}

	private String name(ViewGroup cells, int i) {
		return ((TextView) cells.getChildAt(i).findViewById(R.id.txt_name)).getText().toString();
	}

	/** Once an animation's time is over, the window is drawn as the display does (Robolectric draws none itself). */
	private void frame() throws Exception {
		// Lets the animation time pass first; each of the two passes then draws the whole window
		// into a throwaway bitmap and calls step().
		settle(700);
		View decor = current().getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			step();
		}
	}

	@Test
	public void nameChecksAndNoteRename() throws Exception {
		File mine = folder("default", "list.txt", "milk");
		startToDashboard();
		click(R.id.txt_left_menu_add_folder);
		// Pairs of name and the toast it must give; the dialog stays open after each refusal, so
		// the same field is typed into again.
		refused(R.id.edit_add_folder_name, "", "Please supply a name", "a/b", "Please use only letters, numbers and spaces",
				"default", "This folder already exists", TOO_LONG, "The folder could not be created");
		// the keyboard's Go does what the button does
		type(R.id.edit_add_folder_name, "Shop 2");
		((EditText) getLatestDialog().findViewById(R.id.edit_add_folder_name)).onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("Folder created", getTextOfLatestToast());
		// Folder labels are shown upper-cased, and the TreeMap behind names sorts them.
		assertEquals("[MY FOLDER, SHOP 2]", names(current().findViewById(R.id.folder_holder)));

		open("MY FOLDER");
		menu(R.id.menu_addNote);
		// For notes a dot is refused as well, with the note's own message.
		refused(R.id.edit_title, "", "Please supply a name", "list.v2", "Please use only letters, numbers and spaces for the note name",
				"list", "A note with this name already exists", TOO_LONG, "The note could not be saved");
		// Editing the note and saving it under a new title renames the file and keeps its text.
		note("list", R.id.btn_edit);
		type(R.id.edit_title, "groceries");
		assertEquals("Note saved", dialogClick(R.id.btn_yes));
		assertEquals("[groceries.txt]", Arrays.toString(mine.list()));
		assertEquals("milk", read(mine, "groceries.txt"));
	}

	@Test
	public void folderRefusalsClashRenameAndDelete() throws Exception {
		folder("default", "list.txt", "mine");
		folder("Work", "list.txt", "theirs");
		folder("Empty");
		startToDashboard();
		open("MY FOLDER");
		// My folder's controller is kept so the test can come back to it after other screens.
		ActivityController<? extends Activity> mine = controller;
		assertEquals("The default folder cannot be renamed", menu(R.id.menu_renameFolder));
		assertEquals("Please select notes to delete", menu(R.id.menu_deleteSelected));
		open("EMPTY");
		assertEquals(View.VISIBLE, current().findViewById(R.id.empty).getVisibility());
		assertEquals("At least one note must be present to share the folder", menu(R.id.menu_shareFolder));
		// Back to my folder: its menu still acts on it, not on the folder opened last
		current().onBackPressed();
		// The current screen is torn down by hand, and My folder's controller is restarted and
		// resumed to return to it.
		controller.pause().stop().destroy();
		controller = mine.restart().resume();
		// The menu refuses to delete the default folder, which shows it acts on My folder again.
		assertEquals("The default folder cannot be deleted", menu(R.id.menu_deleteFolder));
		menu(R.id.menu_addNote);
		type(R.id.edit_title, "back");
		assertEquals("Note added", dialogClick(R.id.btn_yes));
		assertEquals("MY FOLDER", header());
		assertTrue(new File(folder("default"), "back.txt").exists());

		open("WORK");
		check("list");
		menu(R.id.menu_move);
		// A same-named file in the target stops the move, and the source keeps its text.
		assertEquals("list.txt already exists in the selected folder", moveTo("My folder"));
		assertEquals("theirs", read(folder("Work"), "list.txt"));
		menu(R.id.menu_renameFolder);
		// Saving the rename dialog with the name unchanged is refused.
		assertEquals("The folder name has not changed", dialogClick(R.id.btn_yes));
		menu(R.id.menu_renameFolder);
		type(R.id.edit_rename, TOO_LONG);
		assertEquals("The folder could not be renamed", dialogClick(R.id.btn_yes));
		// The rename dialog stays open after the too-long refusal, so the field is simply typed
		// into again.
		type(R.id.edit_rename, "Job");
		assertEquals("Folder renamed", dialogClick(R.id.btn_yes));
		// Renaming finishes the screen and opens the renamed folder.
		assertTrue(current().isFinishing() && follow());
		assertEquals("JOB", header());
		assertEquals("[EMPTY, JOB, MY FOLDER]", names(current().findViewById(R.id.folder_holder)));
		File job = folder("Job");
		assertEquals("[list.txt]", Arrays.toString(job.list()));
		menu(R.id.menu_deleteFolder);
		assertEquals("Folder deleted", dialogClick(R.id.btn_yes));
		// Deleting removes the directory along with its file.
		assertFalse(job.exists());
		assertTrue(current().isFinishing());
		// back on my folder, whose menu still lists Work (since renamed): it opens empty
		controller.pause().stop().destroy();
		controller = mine.restart().resume();
		open("WORK");
		// The stale menu entry still opens, showing the empty view.
		assertEquals(View.VISIBLE, current().findViewById(R.id.empty).getVisibility());
	}

	/**
	 * Clicks the row with this exact label in the left-menu folder list, steps once, requires a
	 * started screen and waits for the folder details.
	 */
	private Activity open(String label) throws Exception {
		rows(current().findViewById(R.id.folder_holder)).get(label).performClick();
		step();
		assertTrue(follow());
		return waitFor(FoldersActivity.class, "Details");
	}

	/** After a move the target's details open over the refreshed screen. */
	private String moveTo(String folder) throws Exception {
		rows(getLatestDialog().findViewById(R.id.list_folders)).get(folder).performClick();
		step();
		// Accepts both outcomes: no new screen at all, or a followed screen with a further start
		// queued. The toast is read either way.
		assertTrue(!follow() || started() != null);
		return getTextOfLatestToast();
	}

	private void refused(int field, String... nameAndToast) throws Exception {
		// Arguments come in name and toast pairs.
		for (int i = 0; i < nameAndToast.length; i += 2) {
			type(field, nameAndToast[i]);
			assertEquals(nameAndToast[i + 1], dialogClick(R.id.btn_yes));
		}
	}

	private String menu(int id) throws Exception {
		// The header's options button is clicked first, so id must be an item of that menu.
		click(R.id.headerBtn_folderOptions);
		click(id);
		return getTextOfLatestToast();
	}

	private String note(String name, int action) throws Exception {
		cell(name).findViewById(R.id.txt_crop).performClick();
		return dialogClick(action);
	}

	private void check(String name) {
		cell(name).findViewById(R.id.check_crop).performClick();
	}

	private void type(int id, String text) {
		((EditText) getLatestDialog().findViewById(id)).setText(text);
	}

	private String dialogClick(int id) throws Exception {
		getLatestDialog().findViewById(id).performClick();
		// step lets the click's work finish before the toast is read.
		step();
		return getTextOfLatestToast();
	}

	private Intent started() {
		// Takes the oldest intent the application started, so each one is read once.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private Intent shared() {
		// Reads the intent inside the chooser that was started.
		return started().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String header() {
		return ((TextView) current().findViewById(R.id.header_text)).getText().toString();
	}

	private View cell(String name) {
		return rows(current().findViewById(R.id.gridview)).get(name);
	}

	/**
	 * Presses the button on the page the pager shows, through ViewPagerAdapter.getCurrentFragment,
	 * and returns the latest toast.
	 */
	private String page(int button) {
		((ViewPagerAdapter) ((ViewPager) current().findViewById(R.id.folders_pager)).getAdapter()).getCurrentFragment().getView()
				.findViewById(button).performClick();
		return getTextOfLatestToast();
	}

	/** The rows of a list (menu folders, move targets, grid cells) by the name each shows. */
	private TreeMap<String, View> rows(View list) {
		TreeMap<String, View> rows = new TreeMap<String, View>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			// Menu and dialog rows label themselves in R.id.name, grid cells in R.id.txt_name; a
			// row with neither fails.
			View row = ((ViewGroup) list).getChildAt(i), name = row.findViewById(R.id.name);
			// Keys are the shown text, so of two equal labels only the last row is kept, and
			// keySet returns them sorted.
			rows.put(((TextView) (name != null ? name : row.findViewById(R.id.txt_name))).getText().toString(), row);
		}
		return rows;
	}

	private String names(View list) {
		return rows(list).keySet().toString();
	}

	/** The folder, made with the given files (name, text, ...; a null text makes a small JPEG). */
	private File folder(String name, String... files) throws Exception {
		// mkdirs leaves an existing folder as it is, so a second call with files adds them to the
		// same folder.
		File folder = new File(AppStatus.getFolderPath(RuntimeEnvironment.getApplication()), name);
		folder.mkdirs();
		// files comes as name and content pairs.
		for (int i = 0; i < files.length; i += 2) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, files[i]))) {
				if (files[i + 1] == null) {
					// A null content writes an 8 by 8 JPEG at quality 80, so the file decodes as
					// an image.
					Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
				} else {
					// Text is written as UTF-8, matching read below.
					out.write(files[i + 1].getBytes("UTF-8"));
				}
			}
		}
		return folder;
	}

	private String read(File folder, String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8");
	}
}
