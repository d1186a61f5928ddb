/*
 * Builds the click listeners and dialogs that act on one notes folder: deleting or moving selected
 * notes, adding and editing text notes, and renaming, deleting and sharing the folder. Each
 * listener opens an AppDialog whose onConfirm changes the file system and then calls back into the
 * owning FoldersActivity to rebuild its details screen, close the menu or finish. The selection is
 * read from the CustomAdapter's records through their "selected" flag and "file" object. Notes are
 * stored as name.txt files directly under the folder, and a move copies the bytes into the target
 * folder before deleting the source.
 */
package com.dalmeria.reklamist.folders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmeria.reklamist.AppDialog;
import com.dalmeria.reklamist.AppStatus;
import com.dalmeria.reklamist.OnReadyConfirmListener;
import com.dalmeria.reklamist.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderOperations
{
	
	// ---------------------------------------------------------------------------------------------
	// basic stuff
	
	private final FoldersActivity mContext;
	
	/**
	 * Folder whose files every operation reads and writes; a folder named "default" is treated as
	 * the protected default folder.
	 */
	private File mFolder;
	
	public FolderOperations(FoldersActivity context, File folder)
	{
		mContext = context;
		mFolder = folder;
	}
	
	
	
	public String getName()
	{
		// Names are upper-cased so the move dialog can compare them with folder labels, and the
		// default folder shows the localized My_folder string instead of "default".
		return isDefault() ? mContext.getString(R.string.My_folder).toUpperCase() : mFolder.getName().toUpperCase();
	}
	
	
	
	public String getPath()
	{
		return mFolder.getPath();
	}
	
	
	
	public boolean isDefault()
	{
		// Only the bare directory name is compared, so any folder named "default" counts, whatever
		// its parent.
		return mFolder.getName().equals("default");
	}
	
	// ---------------------------------------------------------------------------------------------
	// listeners
	
	public View.OnClickListener deleteSelected(final CustomAdapter adapter)
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The selection is captured when the button is pressed, so the confirm step
				// deletes exactly the files that were selected at that moment.
				final File[] selected = getSelected(adapter);
				if (selected.length == 0)
				{
					mContext.showToast(R.string.Please_select_notes_to_delete);
				}
				else
				{
					new AppDialog(mContext, R.string.DELETE_SELECTED_NOTES, R.layout.folders__popup_delete_selected,
						new OnReadyConfirmListener()
						{
							public void onReady(AlertDialog dialog, View content, Object... params)
							{
							}
							
							
							
							public void onConfirm(AlertDialog dialog, android.view.View content)
							{
								for (File file : selected)
								{
									try
									{
										// The result of delete is ignored, so a file that stays on
										// disk simply reappears after the reload below.
										file.delete();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								// Rereads the folder and clears the check marks before notifying,
								// so deleted rows disappear and no stale selection survives.
								adapter.setData(mContext.readFilesFrom(mFolder.getPath()));
								adapter.initializeCheck();
								adapter.notifyDataSetChanged();
								dismiss(dialog, R.string.Notes_deleted_successfully);
								// Rebuilds the whole details screen for the same folder, which
								// also updates the empty-state view.
								mContext.__Details(mFolder.getPath());
							}
						});
				}
			}
		};
	}
	
	
	
	public View.OnClickListener rename()
	{
		return new View.OnClickListener()
		{
			public void onClick(android.view.View view)
			{
				if (isDefault())
				{
					mContext.showToast(R.string.Default_folder_cannot_be_renamed);
				}
				else
				{
					new AppDialog(mContext, R.string.Rename_folder, R.layout.folders__popup_rename_folder,
						new OnReadyConfirmListener()
						{
							public void onReady(final AlertDialog dialog, final View content, Object... params)
							{
								EditText input = (EditText) content.findViewById(R.id.edit_rename);
								// Prefills the field with the displayed name, which is
								// upper-cased, so confirming unchanged text takes the not-changed
								// branch below.
								input.setText(getName());
								
								// Pressing the keyboard's Go action runs the same confirm path as
								// the dialog button.
								mContext.setKeyboardAction(input, EditorInfo.IME_ACTION_GO, new View.OnClickListener()
								{
									public void onClick(View v)
									{
										onConfirm(dialog, content);
									}
								});
							}
							
							
							
							public void onConfirm(AlertDialog dialog, View content)
							{
								String name = ((EditText) content.findViewById(R.id.edit_rename)).getText().toString();
								// Compared with the upper-cased display name, so typing "work" for
								// a folder shown as "WORK" counts as a change and goes on to the
								// rename branch.
								if (name.equals(getName()))
								{
									dismiss(dialog, R.string.Folder_name_has_not_been_changed);
								}
								else
								{
									// When isFilesafe rejects the name, this method does nothing
									// further.
									if (mContext.isFilesafe(name))
									{
										// The new path is a sibling of the current folder under
										// the same parent.
										String newPath = mFolder.getParentFile().getAbsoluteFile() + "/" + name;
										if (!mFolder.renameTo(new File(newPath)))
										{
											mContext.showToast(R.string.Folder_could_not_be_renamed);
											return;
										}
										dismiss(dialog, R.string.Folder_has_been_renamed);
										
										// Opens a details screen on the renamed path and finishes
										// this activity, because mFolder and the current screen
										// still refer to the old path.
										mContext.triggerAction(FoldersActivity.class, "Details", newPath);
										mContext.finish();
									}
								}
							}
						});
				}
			}
		};
	}
	
	
	
	public View.OnClickListener addNote()
	{
		return new View.OnClickListener()
		{
			public void onClick(android.view.View v)
			{
				// An empty name and empty content make showAddText run in add mode.
				showAddText("", "");
			};
		};
	}
	
	
	
	public View.OnClickListener delete()
	{
		return new View.OnClickListener()
		{
			public void onClick(android.view.View v)
			{
				if (isDefault())
				{
					mContext.showToast(R.string.Default_folder_cannot_be_deleted);
				}
				else
				{
					new AppDialog(mContext, R.string.DELETE_FOLDER, R.layout.folders__popup_remove_folder,
						new OnReadyConfirmListener()
						{
							public void onReady(AlertDialog dialog, View content, Object... params)
							{
							}
							
							
							
							public void onConfirm(AlertDialog dialog, View content)
							{
								try
								{
									// listFiles returns null when the path cannot be listed as a
									// directory; only direct children are deleted before the
									// folder itself.
									if (mFolder.listFiles() != null)
									{
										for (File file : mFolder.listFiles())
										{
											file.delete();
										}
									}
									// File.delete does not remove a non-empty directory, so this
									// succeeds only once the loop above has emptied it.
									mFolder.delete();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// The toast and finish run whether or not the deletions above
								// succeeded.
								dismiss(dialog, R.string.Folder_has_been_deleted);
								mContext.finish();
							}
						});
				}
			};
		};
	}
	
	
	
	public View.OnClickListener share()
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				File[] files = mFolder.listFiles();
				// A null result covers a path that cannot be listed; in both cases nothing is
				// sent.
				if (files == null || files.length == 0)
				{
					mContext.showToast(R.string.At_least_one_note_must_be_present);
				}
				else
				{
					// Every file in the folder goes out as a file URI in a single multi-attachment
					// intent.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (File file : files)
						uris.add(Uri.fromFile(file));
					
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					// The mail MIME type limits the resolved activities to those that accept
					// messages.
					shareIntent.setType("message/rfc822");
					shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					
					PackageManager pm = mContext.getPackageManager();
					List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
					
					ResolveInfo gmail = null;
					// Takes the first resolved activity whose package contains ".gm." or whose
					// class name contains "gmail". If one is found, the intent is pinned to it;
					// otherwise the chooser offers all matches.
					for (ResolveInfo info : matches)
					{
						if (info.activityInfo.packageName.contains(".gm.")
							|| info.activityInfo.name.toLowerCase(Locale.US).contains("gmail"))
						{
							gmail = info;
							break;
						}
					}
					if (gmail != null)
						shareIntent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
					
					mContext.startActivity(Intent.createChooser(shareIntent, mContext
						.getString(R.string.Choose_an_aplication)));
				}
			}
		};
	}
	
	
	
	public View.OnClickListener moveSelected(final CustomAdapter adapter)
	{
		return new View.OnClickListener()
		{
			public void onClick(android.view.View v)
			{
				File[] selected = getSelected(adapter);
				if (selected.length == 0)
				{
					mContext.showToast(R.string.Please_select_notes_to_move);
				}
				else
				{
					// moveFiles takes bare file names and resolves them against mFolder itself.
					String[] filenames = new String[selected.length];
					for (int i = 0; i < filenames.length; i++)
					{
						filenames[i] = selected[i].getName();
					}
					moveFiles(filenames);
				}
			};
		};
	}
	
	
	
	/**
	 * Collects the File of every adapter record whose "selected" flag is set, in adapter order;
	 * returns an empty array when nothing is selected.
	 */
	private File[] getSelected(CustomAdapter adapter)
	{
		List<File> selected = new ArrayList<File>();
		for (Record file : adapter.getData())
		{
			if (file.getBool("selected"))
			{
				selected.add((File) file.getObject("file"));
			}
		}
		return selected.toArray(new File[0]);
	}
	
	// ---------------------------------------------------------------------------------------------
	// notes operations
	
	public void showAddText(final String name, final String note)
	{
		// An empty name means a new note; a non-empty name is an existing note's name without
		// ".txt" and selects the edit title.
		new AppDialog(mContext, name.equals("") ? R.string.Add_new_note : R.string.Edit_note,
			R.layout.folders__popup_add_text, new OnReadyConfirmListener()
			{
				public void onReady(AlertDialog dialog, View content, Object... params)
				{
					EditText title = (EditText) content.findViewById(R.id.edit_title);
					EditText noteInput = (EditText) content.findViewById(R.id.edit_content);
					
					title.setText(name);
					noteInput.setText(note);
				}
				
				
				
				public void onConfirm(AlertDialog dialog, View content)
				{
					// True when adding a new note.
					boolean isNewNote = name.equals("");
					EditText title = (EditText) content.findViewById(R.id.edit_title);
					EditText note = (EditText) content.findViewById(R.id.edit_content);
					
					// Passes the original name so saveNote can tell a rename from an unchanged
					// name; dismiss is called only when the save succeeds.
					if (saveNote(title.getText().toString(), note.getText().toString(), name))
					{
						dismiss(dialog, isNewNote ? R.string.Note_has_been_added : R.string.Note_has_been_edited);
						mContext.__Details(mFolder.getPath());
					}
				}
			});
	}
	
	
	
	/**
	 * Validates the name, writes the content to name.txt in this folder and, when an edit renamed
	 * the note, deletes the old file. It returns false after showing a toast on any rejection or
	 * write failure.
	 */
	private boolean saveNote(String name, String content, String oldName)
	{
		if (name.equals(""))
		{
			mContext.showToast(R.string.Please_supply_a_name);
			return false;
		}
		
		// A null from Global.match is treated as no match, so only ASCII letters, digits,
		// underscore and space pass: "My note 2" is accepted and "a.b" is rejected.
		boolean invalid = Global.match("^[a-zA-Z0-9_ ]+$", name, 0) == null;
		if (invalid)
		{
			mContext.showToast(R.string.Please_use_only_letters_numbers_and_spaces_for_note_name);
			return false;
		}
		
		String filename = mFolder.getPath() + "/" + name + ".txt";
		File file = new File(filename);
		// A clash is reported only when the name changed; saving under the same name overwrites
		// the existing file.
		if (!name.equals(oldName) && file.exists())
		{
			mContext.showToast(R.string.Note_with_this_name_already_exists);
			return false;
		}
		
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(new File(filename));
			// getBytes encodes with the platform default charset.
			fileOutputStream.write(content.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
			
			// The old file is removed only after the new one has been written, so a failed write
			// leaves the original note in place.
			if (oldName != null && oldName != "" && !name.equals(oldName))
			{
				try
				{
					new File(mFolder.getPath() + "/" + oldName + ".txt").delete();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			// Closes the stream if it was opened before the failure; errors from this second close
			// are ignored.
			try
			{
				if (fileOutputStream != null)
				{
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			}
			catch (IOException ex)
			{
			}
			
			mContext.showToast(R.string.Note_could_not_have_been_saved);
			return false;
		}
		return true;
	}
	
	
	
	public void moveFiles(final String[] filenames)
	{
		// Lists the direct children of the app's folder root; with one entry or fewer there is
		// treated as being no other folder to move to.
		final File[] folders = getAllFolders(mContext);
		if (folders.length <= 1)
		{
			mContext.showToast(R.string.You_must_have_another_folder);
		}
		else
		{
			new AppDialog(mContext, R.string.Move, R.layout.folders__popup_move, new OnReadyConfirmListener()
			{
				@Override
				public void onReady(final AlertDialog dialog, View content, Object... params)
				{
					LinearLayout list = (LinearLayout) content.findViewById(R.id.list_folders);
					for (final File file : folders)
					{
						// Labels follow the same rule as getName, so the current folder is skipped
						// by comparing upper-cased labels.
						String folder = file.getName().equals("default") ? mContext.getString(R.string.My_folder)
							: file.getName();
						if (!folder.toUpperCase().equals(getName()))
						{
							Record item = new Record("name", folder);
							
							View view = mContext.inflate(item, R.layout.folders__popup_move_item, list);
							
							view.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Every name is checked before any file is moved, so a single
									// clash aborts the whole move and nothing is copied.
									for (String filename : filenames)
									{
										File existingFile = new File(file.getPath() + "/" + filename);
										if (existingFile.exists())
										{
											mContext
												.showToast(mContext.getString(R.string.Note_X_already_exists_in_selected_folder,
													filename));
											return;
										}
									}
									
									for (String filename : filenames)
									{
										File originalFile = new File(mFolder.getPath() + "/" + filename);
										moveFile(originalFile, file);
									}
									
									int message;
									// A multi-note move uses the plural message, and a single note
									// uses the singular one.
									if (filenames.length > 1)
									{
										message = R.string.Notes_have_been_moved;
									}
									else
									{
										message = R.string.Note_has_been_moved;
									}
									
									dismiss(dialog, message);
									mContext.refresh();
									// Opens the details screen of the target folder.
									mContext.triggerAction(FoldersActivity.class, "Details", file.getPath());
								};
							});
						}
					}
				}
				
				
				
				// Moves start when a folder row is tapped, so the confirm button has nothing to
				// do.
				public void onConfirm(AlertDialog dialog, View content)
				{
				}
			});
		}
	}
	
	
	
	/**
	 * Copies source into destination under the same file name in 1 KB chunks, then deletes the
	 * source. If either file cannot be opened, the FileNotFoundException is swallowed and the
	 * source is kept.
	 */
	public void moveFile(File source, File destination)
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(source);
			out = new FileOutputStream(destination + "/" + source.getName());
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			// The source is deleted only after the copy loop has finished without an exception.
			source.delete();
		}
		catch (FileNotFoundException fnfe1)
		{
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Both streams are closed here on every path, including after a failed copy.
			try
			{
				if (in != null)
					in.close();
				if (out != null)
				{
					out.flush();
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// auxiliary utilities
	
	public static File[] getAllFolders(Context context)
	{
		// Returns the direct children of the app's folder root; listFiles gives null if that path
		// cannot be listed.
		String path = AppStatus.getFolderPath(context);
		File allFolders = new File(path);
		return allFolders.listFiles();
	}
	
	
	
	/**
	 * Calls toggleFolderMenu(false, true) as the overlay click does, dismisses the dialog and then
	 * shows the toast when a message id is given.
	 */
	private void dismiss(AlertDialog dialog, Integer toastMessage)
	{
		mContext.toggleFolderMenu(false, true);
		dialog.dismiss();
		if (toastMessage != null)
			mContext.showToast(toastMessage);
	}
	
}
