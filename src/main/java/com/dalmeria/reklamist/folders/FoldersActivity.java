/*
 * Shows the contents of one folder as a grid and wires up its menu and item actions. __Details
 * builds the screen for a path, creates a FolderOperations for that folder and a CustomAdapter
 * over readFilesFrom, then binds each menu entry to a listener made by FolderOperations. Tapping
 * an image opens the gallery at that image's index, and tapping a note opens a dialog to edit,
 * share, move or delete it. The back key first tries to close the folder menu.
 */
package com.dalmeria.reklamist.folders;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.dalmeria.reklamist.AppActivity;
import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.Header;
import com.dalmeria.reklamist.OnReadyConfirmListener;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.PopupDialog;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;

public class FoldersActivity extends AppActivity
{
	/**
	 * Adapter for its change of state.
	 */
	private CustomAdapter mAdapter = null;
	
	
	
	/**
	 * Rebuilds the screen from scratch on every call, which is how FolderOperations refreshes it
	 * after changes; mAdapter is replaced each time.
	 */
	public void __Details(final String path)
	{
		// save away some basic facts
		final FolderOperations folder = new FolderOperations(this, new File(path));
		
		// build screen here:
		setContentView(R.layout.folders__details, Header.MENU, Header.ADD_NOTE, folder.getName());
		
		View list = findViewById(R.id.gridview);
		
		// initialize top right button
		onClick(R.id.headerBtn_folderOptions, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				toggleFolderMenu(null, true);
			}
		});
		
		// initialize overlay
		onClick(R.id.folders_menu_overlay, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleFolderMenu(false, true);
			}
		});
		
		// build grid here:
		final RecordSet data = readFilesFrom(path);
		// The anonymous adapter supplies what happens when an image item or a text item is tapped.
		mAdapter = new CustomAdapter(this, data, list)
		{
			@Override
			public void clickOnImage(Record item, int position)
			{
				// which folder
				String pathToFolder = ((File) item.getObject("file")).getParent();
				// Turns a grid position into a gallery index by subtracting the notes before it:
				// position 3 after two notes and one image gives index 1.
				int index = position;
				
				// notes before this item are not part of the image gallery
				for (int i = 0; i < position; i++)
				{
					String filename = getData().get(i).get("name");
					// Any name ending in "txt" counts as a note.
					if (filename.substring(filename.length() - 3).equals("txt"))
						index--;
				}
				
				// The folder path is the clicked file's parent, which is the folder being shown.
				FoldersActivity.this.triggerAction(FoldersImageGalery.class, "Index", pathToFolder, index);
			}
			
			
			
			@Override
			public void clickOnText(final Record item, int position)
			{
				new AppDialog(FoldersActivity.this, R.string.Note, R.layout.folders__popup_change_text,
					new PopupDialog.OnReadyListener()
					{
						public void onReady(final AlertDialog dialog, View content)
						{
							content.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									// remove .txt
									String name = item.get("name");
									// Strips the four-character ".txt" suffix, so "shop list.txt"
									// becomes "shop list" for the edit dialog.
									name = name.substring(0, name.length() - 4);
									folder.showAddText(name, item.get("content"));
									dialog.dismiss();
								}
							});
							
							content.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									
									// Shares the note's text directly, with its file name as the
									// subject.
									shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.get("name"));
									shareIntent.putExtra(Intent.EXTRA_TEXT, item.get("content"));
									
									shareIntent.setType("text/plain");
									startActivity(Intent.createChooser(shareIntent,
										getString(R.string.Choose_an_aplication)));
									dialog.dismiss();
								}
							});
							
							content.findViewById(R.id.btn_move).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									// The name is passed with its extension, in the same form
									// moveSelected uses.
									folder.moveFiles(new String[]{ item.get("name") });
									dialog.dismiss();
								}
							});
							
							content.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									// The note dialog closes before the confirmation dialog opens.
									dialog.dismiss();
									new AppDialog(FoldersActivity.this, R.string.DELETE_NOTE,
										R.layout.folders__popup_delete_note, new OnReadyConfirmListener()
										{
											public void onReady(AlertDialog dialog, View content, Object... params)
											{
											}
											
											
											
											public void onConfirm(AlertDialog dialog, android.view.View content)
											{
												try
												{
													new File(folder.getPath() + "/" + item.get("name")).delete();
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
												
												// Reloads the data and clears the selection as
												// deleteSelected does, then toggles the empty view
												// without rebuilding the screen.
												mAdapter.setData(readFilesFrom(path));
												mAdapter.initializeCheck();
												mAdapter.notifyDataSetChanged();
												findViewById(R.id.empty).setVisibility(mAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
												
												// Success is judged by whether the file still
												// exists, since the result of delete is not kept.
												showToast(new File(folder.getPath() + "/" + item.get("name")).exists()
													? R.string.File_could_not_be_deleted : R.string.Note_has_been_deleted);
												
												dialog.dismiss();
											}
										});
								}
							});
							
							content.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener()
							{
								public void onClick(View v)
								{
									dialog.dismiss();
								}
							});
						}
					});
			}
		};
		
		// The listeners that need the selection all share the mAdapter created above.
		onClick(R.id.menu_deleteSelected, folder.deleteSelected(mAdapter));
		onClick(R.id.menu_addNote, folder.addNote());
		onClick(R.id.menu_renameFolder, folder.rename());
		onClick(R.id.menu_deleteFolder, folder.delete());
		onClick(R.id.menu_shareFolder, folder.share());
		onClick(R.id.menu_move, folder.moveSelected(mAdapter));
		
		// The empty-state view is shown only when the folder yielded no records.
		findViewById(R.id.empty).setVisibility(data.size() > 0 ? View.GONE : View.VISIBLE);
	}
	
	
	
	/**
	 * Drops the last four characters, which fits a dot plus a three-letter extension: "a.jpg"
	 * becomes "a".
	 */
	public static String removeExtension(String file)
	{
		return file.substring(0, file.length() - 4);
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		// A false result from toggleFolderMenu is taken to mean the menu was not open, so back
		// then leaves the activity as usual.
		if (!toggleFolderMenu(false, true))
		{
			super.onBackPressed();
		}
	}
}
