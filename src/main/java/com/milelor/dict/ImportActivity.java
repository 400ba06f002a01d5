/*
 * Lets the user browse device storage for dictionary books, scan a folder for them, and return the
 * chosen books to the caller. The list view works in two modes. In browse mode a FileListAdapter
 * shows storage roots or a folder's contents. In scan mode a DictListAdapter shows the books that
 * DictManager finds in the current folder. The caller may pass the books it has already loaded;
 * these appear greyed out and can't be toggled. Only newly ticked books are returned under
 * NEW_BOOKS2LOAD. The current folder and the subfolder flag are kept in shared preferences; the
 * mode, per-book states and the last viewed book are kept in the instance state.
 */
package com.milelor.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.milelor.dict.adapter.DictFileFilter;
import com.milelor.dict.adapter.DictIfo;
import com.milelor.dict.adapter.DictManager;
import com.milelor.util.ExternalStorageWatcher;
import com.milelor.util.FileListAdapter;
import com.milelor.util.StorageHelper;

import java.io.File;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ImportActivity extends Activity {
	/**
	 * Keys used both in the shared preferences file and in the saved instance Bundle; the last
	 * three are only written to the Bundle.
	 */
	private static final String CURRENT_FOLDER_TAG = "currentFolder";
	private static final String SCAN_1ST_LEVEL_SUBFOLDER_TAG = "scan1stLevelSubfolder";
	private static final String BROWSE_MODE_TAG = "browseMode";
	private static final String USER_SELECTED_DICT_TAG = "userSelectedDictArray";
	private static final String LAST_VIEWED_BOOK_IDX_TAG = "lastViewedBookIdx";

	/**
	 * Parallel to the rows of mPredefinedFolders built in setupStorageFolder: index 0 is internal
	 * storage, 1 is SD card, 2 is USB drive, so all three must keep the same order.
	 */
	private static final Integer PREDEFINED_FOLDER_ICON_RESIDS[] = {
			R.drawable.ic_lv_internal_storage, R.drawable.ic_lv_micro_sdcard,
			R.drawable.ic_lv_usb2 };
	private static final int PREDEFINED_FOLDER_DISPLAY_STRING_RESIDS[] = {
			R.string.internal_storage, R.string.uSDCard, R.string.usb_drive };

	private ExternalStorageWatcher mExternalStorageWatcher;
	private String[] mInternalStorageFolders;
	private String[] mSdCardFolders;
	private String[] mUsbDriveFolders;
	/**
	 * Rows are internal, SD card and USB mount points, in that order; each row may be empty.
	 */
	private String[][] mPredefinedFolders;
	/**
	 * True while the list holds a FileListAdapter; scan() sets it false even when no books are
	 * found.
	 */
	private boolean mBrowseMode = true;
	private File mCurrentFolder = null;
	private TextView mTvCurrentFolder;
	private ImageView mIvStorageType = null;
	private boolean mScan1stLevelSubfolder = false;
	private ListView mFileListView = null;
	/**
	 * Sentinel for the "parent folder" list entry; setCurrentFolder recognises it by reference,
	 * not by its path.
	 */
	private File mBackFolder = null;
	private DictFileFilter mDictFileFilter = null;
	/**
	 * Index into the DictListAdapter that DIALOG_INFO describes; -1 means no book has been chosen.
	 */
	private int mLastViewedBookIdx = -1;
	private UiHandler mUiHandler = new UiHandler(this);
	private MenuItem mScanSubfolderMenuItem = null;
	private MenuItem mLoadMenuItem = null;
	/**
	 * Deduplicated parents of the storage mount points; entry 0 is the fallback for any empty,
	 * missing or unreadable folder.
	 */
	private File[] mTopFolders = null;
	private String[] mPredefinedFolderDisplayStrings = null;
	/**
	 * Either all three are null, or all three have the same non-zero length, so index i refers to
	 * the same book in each; getActivityParam enforces this.
	 */
	private String[] mLoadedBooks = null;
	private boolean[] mBooksInUseStatus = null;
	private boolean[] mBooksValidStatus = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_layout);

		getActivityParam();

		mTvCurrentFolder = (TextView) findViewById(R.id.currentFolder);
		mTvCurrentFolder.setTextColor(Color.BLUE);

		mIvStorageType = (ImageView) findViewById(R.id.storageType);

		String curFolder;
		boolean browseMode;
		int userSelectedDictArray[] = null;
		// A fresh start always opens in browse mode; only a restore can bring back scan mode with
		// the saved per-book states.
		if (savedInstanceState == null) {
			SharedPreferences pref = getSharedPreferences(
					LibraryService.USER_PREF_FILENAME, Context.MODE_PRIVATE);
			curFolder = pref.getString(CURRENT_FOLDER_TAG, "");
			mScan1stLevelSubfolder = pref.getBoolean(SCAN_1ST_LEVEL_SUBFOLDER_TAG, true);

			browseMode = true;
		} else {
			curFolder = savedInstanceState.getString(CURRENT_FOLDER_TAG);
			mScan1stLevelSubfolder = savedInstanceState
					.getBoolean(SCAN_1ST_LEVEL_SUBFOLDER_TAG, true);
			browseMode = savedInstanceState.getBoolean(BROWSE_MODE_TAG, true);
			userSelectedDictArray = savedInstanceState
					.getIntArray(USER_SELECTED_DICT_TAG);
			mLastViewedBookIdx = savedInstanceState.getInt(
					LAST_VIEWED_BOOK_IDX_TAG, -1);
		}

		// Must run before setCurrentFolder, which reads mTopFolders, mBackFolder and the display
		// strings set up here.
		setupStorageFolder();
		mDictFileFilter = new DictFileFilter(true, true);

		// An empty saved path selects mTopFolders[0].
		setCurrentFolder(curFolder);

		// Created here, but it only listens between onStart and onStop.
		mExternalStorageWatcher = new ExternalStorageWatcher(this,
				new ExternalStorageWatcher.OnStatusChangeListener() {
					@Override
					public void OnExternalStorageStatusChange(String action,
							Uri loc) {
						// Re-validates the current folder when storage is mounted or removed. An
						// unreadable folder falls back to the top folder, whose files are then listed.
						setCurrentFolder(mCurrentFolder);						
						// In scan mode the book list is left as it is, though the folder label may
						// still change.
						if (mBrowseMode) browse();
					}
				});

		Button btnBrowse = (Button) findViewById(R.id.browse);
		btnBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browse();
			}
		});

		mFileListView = (ListView) findViewById(R.id.fileList);
		mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// On a file entry, a long press scans the whole current folder and shows the info of book
		// 0, not of the pressed file. On a book entry, it shows that book's info. The press is
		// consumed only when a dialog is shown.
		mFileListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						boolean consumed = false;

						ListAdapter adapter = mFileListView.getAdapter();
						if (adapter == null) {
							;
						} else if (adapter instanceof FileListAdapter) {
							FileListAdapter fileListAdapter = (FileListAdapter) adapter;
							File file = fileListAdapter.getFile(position);
							if (file.isFile()) {
								// scan the current folder, then show the
								// first book's info.
								scan(null);

								// scan() has just replaced the adapter; it is null when no books
								// were found, so the instanceof check fails and nothing is shown.
								adapter = mFileListView.getAdapter();
								if (adapter instanceof DictListAdapter) {
									DictListAdapter dictListAdapter = (DictListAdapter) adapter;
									DictIfo ifo = dictListAdapter.getBook(0);
									if (ifo != null) {
										mLastViewedBookIdx = 0;
										showDialog(DIALOG_INFO);
										consumed = true;
									}
								}
							}
						} else if (adapter instanceof DictListAdapter) {
							mLastViewedBookIdx = position;
							showDialog(DIALOG_INFO);
							consumed = true;
						}

						return consumed;
					}
				});
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListAdapter adapter = mFileListView.getAdapter();

				if (adapter == null) {
					;
				} else if (adapter instanceof FileListAdapter) {
					// Clicking a file scans the whole folder. Clicking a folder entry, including
					// the top and parent sentinels, is posted to mUiHandler, so the folder change
					// and list rebuild run on a later message-loop turn, after this callback
					// returns.
					view.setBackgroundColor(Color.GRAY);

					FileListAdapter fileListAdapter = (FileListAdapter) adapter;

					fileListAdapter.setSelectedItem(position);
					fileListAdapter.notifyDataSetChanged();

					File file = fileListAdapter.getFile(position);
					if (file.isFile()) {
						scan(null);
					} else {
						Message msg = new Message();
						msg.what = UiHandler.CHANGE_FOLDER;
						msg.obj = file;
						mUiHandler.sendMessage(msg);
					}
				} else if (adapter instanceof DictListAdapter) {
					DictListAdapter dictListAdapter = (DictListAdapter) adapter;

					// getView disables the checkbox for books already loaded, so only brand-new
					// books can be toggled here.
					CheckBox bookname = (CheckBox) view
							.findViewById(R.id.bookName);
					if (bookname.isEnabled()) {
						boolean selected = dictListAdapter
								.flipSelectedState(position);
						bookname.setChecked(selected);
					}
				}
			}
		});
		
	    // Show the Up button in the action bar.
		if (TwinkleDictActivity.hasActionBar()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// After a restore in scan mode, rescanning with the saved modes brings the ticks back,
		// provided the folder still yields the same number of books.
		if (browseMode) {
			browse();
		} else {
			scan(userSelectedDictArray);
		}
	}

	public void onStart() {
		super.onStart();
		mExternalStorageWatcher.start();
	}

	public void onStop() {
		super.onStop();
		mExternalStorageWatcher.stop();
	}

	/**
	 * Saves the folder and the subfolder flag on every pause; commit() writes synchronously.
	 */
	public void onPause() {
		super.onPause();

		SharedPreferences pref = getSharedPreferences(
				LibraryService.USER_PREF_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();

		if (mCurrentFolder == null) {
			ed.remove(CURRENT_FOLDER_TAG);
		} else {
			ed.putString(CURRENT_FOLDER_TAG, mCurrentFolder.getAbsolutePath());
		}

		ed.putBoolean(SCAN_1ST_LEVEL_SUBFOLDER_TAG, mScan1stLevelSubfolder);
		ed.commit();
	}

	/**
	 * Book modes are saved only in scan mode and only when there is at least one book; the stored
	 * array is the adapter's live array.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mCurrentFolder != null) {
			outState.putString(CURRENT_FOLDER_TAG,
					mCurrentFolder.getAbsolutePath());
		} else {
			outState.remove(CURRENT_FOLDER_TAG);
		}

		outState.putBoolean(SCAN_1ST_LEVEL_SUBFOLDER_TAG, mScan1stLevelSubfolder);

		outState.putBoolean(BROWSE_MODE_TAG, mBrowseMode);

		outState.putInt(LAST_VIEWED_BOOK_IDX_TAG, mLastViewedBookIdx);

		// Clears any value carried over from an earlier save so that a browse-mode save restores
		// no stale selection.
		outState.remove(USER_SELECTED_DICT_TAG);
		if (!mBrowseMode) {
			ListAdapter adapter = mFileListView.getAdapter();
			if (adapter != null && adapter instanceof DictListAdapter) {
				DictListAdapter dictListAdapter = (DictListAdapter) adapter;

				int[] booksMode = dictListAdapter.getBooksMode();
				if (booksMode != null && booksMode.length > 0) {
					outState.putIntArray(USER_SELECTED_DICT_TAG, booksMode);
				}
			}
		}
	}

	/**
	 * In scan mode with at least one newly ticked book, back asks whether to load first; in all
	 * other cases it behaves normally.
	 */
	public void onBackPressed() {
		ListAdapter adapter = mFileListView.getAdapter();
		if (adapter == null) {
			super.onBackPressed();
		} else if (adapter instanceof DictListAdapter) {
			DictListAdapter dictListAdapter = (DictListAdapter) adapter;
			String[] selectedBooks = dictListAdapter.getSelectedBooks();
			if (selectedBooks != null && selectedBooks.length > 0) {
				showDialog(DIALOG_LOAD_NOW);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The scan-subfolder item is hidden but stays checkable, so it reflects
	 * mScan1stLevelSubfolder. Load is enabled only in scan mode.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.import_menu, menu);

		mScanSubfolderMenuItem = menu.findItem(R.id.menu_scan_subfolder);
		mScanSubfolderMenuItem.setVisible(false);
		mScanSubfolderMenuItem.setCheckable(true);
		mScanSubfolderMenuItem.setChecked(mScan1stLevelSubfolder);

		mLoadMenuItem = menu.findItem(R.id.menu_load);
		mLoadMenuItem.setEnabled(!mBrowseMode);

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The mode and the flag can change after the menu was created, so both are re-applied
		// before each display.
		mScanSubfolderMenuItem.setChecked(mScan1stLevelSubfolder);
		mLoadMenuItem.setEnabled(!mBrowseMode);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_scan) {
			scan(null);
		} else if (itemId == R.id.menu_load) {
			load();
		} else if (itemId == R.id.menu_scan_subfolder) {
			// The flag only affects the next scan; the current list is not rescanned. It is
			// persisted in onPause.
			mScan1stLevelSubfolder = !mScan1stLevelSubfolder;

			mScanSubfolderMenuItem.setChecked(mScan1stLevelSubfolder);
		} else if (itemId == R.id.menu_cancel_import) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		} else if (itemId == android.R.id.home) {
        	// This ID represents the Home or Up button. 
            Intent intent = new Intent(ImportActivity.this, TwinkleDictActivity.class);
            // CLEAR_TOP returns to an existing TwinkleDictActivity instance, closing the
            // activities above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * IDs for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_INFO = 31;
	private static final int DIALOG_LOAD_NOW = 32;

	/**
	 * Runs before each showing of a managed dialog, so the info dialog always shows the book at
	 * mLastViewedBookIdx in the current DictListAdapter. With no index, or when the list isn't a
	 * book list, it shows the no-book message instead.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_INFO:
			if (mLastViewedBookIdx < 0) {
				dialog.setTitle(R.string.info);

				((AlertDialog) dialog).setMessage(
						getString(R.string.noBookSelected));
			} else {
				ListAdapter adapter = mFileListView.getAdapter();
				if (adapter != null && adapter instanceof DictListAdapter) {
					DictListAdapter dictListAdapter = (DictListAdapter) adapter;

					DictIfo ifo = dictListAdapter.getBook(mLastViewedBookIdx);
					dialog.setTitle(ifo.getBookname());
					((AlertDialog) dialog).setMessage(ifo.toString());
				} else {
					dialog.setTitle(R.string.info);

					((AlertDialog) dialog).setMessage(getString(R.string.noBookSelected));							
				}
			}
			break;
		}
	}

	/**
	 * Builds each dialog once. The info message is a placeholder that onPrepareDialog replaces
	 * each time the dialog is shown.
	 */
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);

		Dialog dialog = null;

		switch (id) {
		case DIALOG_INFO:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.info);
			builder.setIcon(R.drawable.ic_btn_info_up);
			builder.setMessage(R.string.info);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_LOAD_NOW:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.dlg_msg_notLoadedYet))
					.setTitle(getString(R.string.dlg_load_title))
					.setIcon(R.drawable.ic_btn_load)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							boolean consumed = false;
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.cancel();
								finish();
								consumed = true;
							}
							return consumed;
						}
					})
					.setPositiveButton(getString(R.string.menu_load),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									load();
								}
							})
					.setNegativeButton(getString(R.string.quit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Finds the first mount point that is a prefix of path on a path-component boundary, then sets
	 * that storage's icon and swaps the prefix for its display name. For example, with mount
	 * "/mnt/sdcard", the path "/mnt/sdcard/dict" becomes the SD card label plus "/dict", and
	 * "/mnt/sdcard" alone becomes the label plus "/". "/mnt/sdcardX" doesn't match, because the
	 * next char isn't a separator. With no match, the path is returned unchanged and the icon is
	 * left alone.
	 */
	private String formatFilePath(String path, ImageView ivType) {
		if (path == null || path.length() == 0) {
			;
		} else {
			for (int i = 0; i < mPredefinedFolders.length; i++) {
				for (int j = 0; j < mPredefinedFolders[i].length; j++) {
					if (path.startsWith(mPredefinedFolders[i][j])
							&& (path.length() == mPredefinedFolders[i][j]
									.length() || path
									.charAt(mPredefinedFolders[i][j].length()) == File.separatorChar)) {
						if (ivType != null) {
							ivType.setImageResource(PREDEFINED_FOLDER_ICON_RESIDS[i]);
						}

						String spaced = path.substring(mPredefinedFolders[i][j]
								.length());
						StringBuilder sb = new StringBuilder(256)
								.append(mPredefinedFolderDisplayStrings[i]);
						if (spaced.length() == 0) {
							spaced = File.separator;
						}
						sb.append(spaced);

						path = sb.toString();
						return path;
					}
				}
			}
		}

		return path;
	}

	/**
	 * Converts a path string to a File for the private overload; an empty or null path picks
	 * mTopFolders[0], and a top-folder path reuses that exact instance.
	 */
	public void setCurrentFolder(String path) {
		File folder;
		if (path == null || path.length() == 0) {
			folder = mTopFolders[0];
		} else {
			// may be a top folder
			folder = matchTopFolder(path);
			if (folder == null) {
				folder = new File(path);
			}
		}

		setCurrentFolder(folder);
	}

	/**
	 * Set folder as current 
	 * 
	 * @param folder may be current folder, top folder, this folder's parent or null.
	 * @return true
	 */
	private boolean setCurrentFolder(File folder) {
		boolean isTopFolder = true;

		if (folder == null) {
			folder = mTopFolders[0];
		} else if (matchTopFolder(folder.getAbsolutePath()) != null) {
			isTopFolder = true;
		} else if (folder == mBackFolder) {
			if (mCurrentFolder == null) {
				folder = mTopFolders[0];
			} else {
				folder = mCurrentFolder.getParentFile();
				if (folder == null) {
					folder = mTopFolders[0];
				} else {
					File f = matchTopFolder(folder.getAbsolutePath());
					if (f != null) {
						folder = f;
					} else {
						isTopFolder = false;
					}
				}
			}
		} else if (!folder.exists() || !folder.isDirectory()
				|| !folder.canRead()) {
			folder = mTopFolders[0];
		} else {
			isTopFolder = false;
		}

		mCurrentFolder = folder;

		// Non-top folders get their icon from formatFilePath, which keeps the previous icon when
		// the path lies under no mount point.
		if (isTopFolder) {
			mIvStorageType.setImageResource(R.drawable.ic_lv_root);
			mTvCurrentFolder.setText(getString(R.string.top_folder));
		} else {
			mTvCurrentFolder.setText(formatFilePath(folder.getAbsolutePath(),
					mIvStorageType));
		}

		return true;
	}

	/**
	 * Lists books in the current folder, and in its first-level subfolders when the flag is set,
	 * sorted by DictIfo's natural order. booksMode is the saved per-book state, or null for a
	 * fresh scan. An empty result clears the list but leaves scan mode on.
	 */
	private void scan(int booksMode[]) {
		mBrowseMode = false;

		List<DictIfo> list = DictManager.list(mCurrentFolder,
				mScan1stLevelSubfolder);
		if (list == null || list.size() == 0) {
			mFileListView.setAdapter(null);
		} else {
			Collections.sort(list);

			DictListAdapter adapter = new DictListAdapter(this, list, booksMode);
			mFileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mFileListView.setAdapter(adapter);

			if (mLoadMenuItem != null) {
				mLoadMenuItem.setEnabled(true);
			}
		}

		return;
	}

	/**
	 * Sorts the detected storages into the three rows. Storage 0 counts as internal only when it
	 * isn't removable. The rest go to the USB row or, for any other type, the SD row. Counts come
	 * first so the arrays can be sized exactly. For example, [non-removable, SD, USB] gives
	 * internal {m0}, SD {m1}, USB {m2}. With no storages detected, internal is just "/".
	 */
	private void setupStorageFolder() {
		StorageHelper.Storage[] storages = StorageHelper.getStorages(this);

		if (storages == null || storages.length == 0) {
			mInternalStorageFolders = new String[] { "/" };
			mSdCardFolders = new String[0];
			mUsbDriveFolders = new String[0];
		} else {
			int nSdCardType = 0;
			int nUsbDriveType = 0;
			for (int i = 0; i < storages.length; i++) {
				if (storages[i].getType() == StorageHelper.Storage.USB_DRIVE_TYPE) {
					nUsbDriveType++;
				} else {
					nSdCardType++;
				}
			}

			int idx = 0;
			if (storages[0].isRemovable()) {
				mInternalStorageFolders = new String[0];
			} else {
				mInternalStorageFolders = new String[] { storages[0]
						.getMountingPoint() };
				if (storages[0].getType() == StorageHelper.Storage.USB_DRIVE_TYPE) {
					nUsbDriveType--;
				} else {
					nSdCardType--;
				}

				idx++;
			}
			mSdCardFolders = new String[nSdCardType];
			mUsbDriveFolders = new String[nUsbDriveType];

			int sdIdx = 0;
			int usbIdx = 0;
			for (int i = idx; i < storages.length; i++) {
				String path = storages[i].getMountingPoint();

				if (storages[i].getType() == StorageHelper.Storage.USB_DRIVE_TYPE) {
					mUsbDriveFolders[usbIdx++] = path;
				} else {
					mSdCardFolders[sdIdx++] = path;
				}
			}
		}

		mPredefinedFolders = new String[][] { mInternalStorageFolders,
				mSdCardFolders, mUsbDriveFolders, };

		int i;
		List<File> topFolders = new LinkedList<File>();
		// Top folders are the parents of the mount points, kept in row order and deduplicated by
		// absolute path. "/mnt/sdcard" and "/mnt/usb" both yield a single "/mnt". A mount point
		// with no parent, such as "/", is used as is.
		for (i = 0; i < mPredefinedFolders.length; i++) {
			for (int j = 0; j < mPredefinedFolders[i].length; j++) {
				File folder = new File(mPredefinedFolders[i][j]);
				File parent = folder.getParentFile();
				if (parent == null) {
					parent = folder;
				}

				Iterator<File> iter = topFolders.iterator();
				boolean existed = false;
				while (iter.hasNext()) {
					if (iter.next().getAbsolutePath()
							.equals(parent.getAbsolutePath())) {
						existed = true;
						break;
					}
				}
				if (!existed) {
					topFolders.add(parent);
				}
			}
		}
		// Keeps mTopFolders[0] valid, since several fallbacks index it without a check.
		if (topFolders.size() == 0) {
			topFolders.add(new File("/"));
		}
		mTopFolders = new File[topFolders.size()];
		Iterator<File> iter = topFolders.iterator();
		for (i = 0; i < mTopFolders.length; i++) {
			mTopFolders[i] = iter.next();
		}

		// Its path is never resolved; only the object reference matters.
		mBackFolder = new File(File.separator + "..");

		mPredefinedFolderDisplayStrings = new String[PREDEFINED_FOLDER_DISPLAY_STRING_RESIDS.length];
		for (int i2 = 0; i2 < PREDEFINED_FOLDER_DISPLAY_STRING_RESIDS.length; i2++) {
			mPredefinedFolderDisplayStrings[i2] = getString(PREDEFINED_FOLDER_DISPLAY_STRING_RESIDS[i2]);
		}
	}

	/**
	 * Check if the given path is a top-level folder.
	 * 
	 * @param path
	 *            the path to check.
	 * @return the matched top-level folder if the path is a top-level folder;
	 *         otherwise null.
	 */
	private File matchTopFolder(String path) {
		// Exact string comparison against absolute paths, with no normalisation, so "/mnt/" does
		// not match "/mnt".
		for (File folder : mTopFolders) {
			if (path.equals(folder.getAbsolutePath())) {
				return folder;
			}
		}

		return null;
	}

	/**
	 * At a top folder, the list has one entry per storage row: the row's first mount point that is
	 * a readable directory, with that row's icon and label. Elsewhere it holds the filtered folder
	 * contents, folders first then files, preceded by the top-folder and parent sentinels. Each
	 * icon and label array is built in the same order as the entries it labels.
	 */
	private FileListAdapter prepareFileListAdapter() {
		LinkedList<File> list = new LinkedList<File>();
		int[] folderIconResIds = null;
		String[] folderDisplayStrings = null;

		String path = mCurrentFolder.getAbsolutePath();
		if (matchTopFolder(path) != null) {
			// It is a top folder: list the first readable folder of each
			// predefined storage type.
			LinkedList<Integer> resIds = new LinkedList<Integer>();
			LinkedList<String> displayStrings = new LinkedList<String>();
			for (int i = 0; i < mPredefinedFolders.length; i++) {
				for (int j = 0; j < mPredefinedFolders[i].length; j++) {
					File folder = new File(mPredefinedFolders[i][j]);
					if (folder.isDirectory() && folder.canRead()) {
						list.add(folder);
						resIds.add(PREDEFINED_FOLDER_ICON_RESIDS[i]);
						displayStrings
								.add(mPredefinedFolderDisplayStrings[i]);
						break;
					}
				}
			}

			if (resIds.size() > 0) {
				folderIconResIds = new int[resIds.size()];
				Iterator<Integer> iter = resIds.iterator();
				for (int i = 0; i < folderIconResIds.length; i++) {
					folderIconResIds[i] = iter.next();
				}
			}

			if (displayStrings.size() > 0) {
				folderDisplayStrings = new String[displayStrings.size()];
				Iterator<String> iter = displayStrings.iterator();
				for (int i = 0; i < folderDisplayStrings.length; i++) {
					folderDisplayStrings[i] = iter.next();
				}
			}
		} else {
			// The filter is created in onCreate, so the unfiltered branch only runs if it is ever
			// null.
			File[] files = mCurrentFolder.listFiles();
			// A folder that can't be listed, or is gone, shows no files.
			if (files == null) files = new File[0];
			if (mDictFileFilter == null) {
				for (File file : files) {
					list.add(file);
				}
			} else {
				for (File file : files) {
					if (mDictFileFilter.accept(file)) {
						list.add(file);
					}
				}
			}

			// Sort files and folders. The folder(s) should appear in the front
			// of the list, and sorted by folder name. The file(s) should appear
			// in the back of the list, and sorted by file name.
			Collections.sort(list);

			ListIterator<File> iter = list.listIterator();
			LinkedList<File> sortedFileList = new LinkedList<File>();
			// The loop counts from the size before any removal, so each entry is visited once
			// while files are moved out. For example, [a/, b.ifo, c/] becomes [a/, c/], then b.ifo
			// is appended.
			for (int i = list.size(); i > 0; i--) {
				File f = iter.next();
				if (f.isFile()) {
					iter.remove();
					sortedFileList.add(f);
				}
			}
			list.addAll(sortedFileList);

			// Add top folder and parent folder entries
			list.addFirst(mBackFolder);
			list.addFirst(mTopFolders[0]);

			folderIconResIds = new int[] { R.drawable.ic_lv_root,
					R.drawable.ic_lv_back, };
			folderDisplayStrings = new String[] { getString(R.string.top_folder),
					getString(R.string.parent_folder), };
		}

		FileListAdapter adapter = new FileListAdapter(this, list,
				folderIconResIds, folderDisplayStrings);
		return adapter;
	}

	/**
	 * Switches back to browse mode and rebuilds the file list for mCurrentFolder; Load stays
	 * disabled until a scan.
	 */
	private void browse() {
		mBrowseMode = true;

		mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mFileListView.setAdapter(prepareFileListAdapter());

		if (mLoadMenuItem != null) {
			mLoadMenuItem.setEnabled(false);
		}
	}

	// Return the items that the user selected.
	private void load() {
		// Does nothing outside scan mode. With no newly ticked book it finishes with
		// RESULT_CANCELED; otherwise it returns the .ifo names with RESULT_OK.
		ListAdapter adapter = mFileListView.getAdapter();

		if (adapter != null && adapter instanceof DictListAdapter) {
			DictListAdapter dictListAdapter = (DictListAdapter) adapter;
			String[] selectedBooks = dictListAdapter.getSelectedBooks();

			Intent intent = new Intent();
			if (selectedBooks == null || selectedBooks.length <= 0) {
				setResult(RESULT_CANCELED, intent);
			} else {
				intent.putExtra(NEW_BOOKS2LOAD, selectedBooks);
				setResult(RESULT_OK, intent);
			}

			finish();
		}
	}

	/**
	 * Reads the caller's loaded books with their in-use and validity flags. If any array is
	 * missing or the lengths disagree, all three are dropped and every scanned book is treated as
	 * brand new.
	 */
	private void getActivityParam() {
		Intent intent = getIntent();
		if (intent == null) {
			mLoadedBooks = null;
			mBooksInUseStatus = null;
			mBooksValidStatus = null;
		} else {
			mLoadedBooks = intent
					.getStringArrayExtra(ViewBookActivity.MODIFIED_BOOKS_LIST);
			mBooksInUseStatus = intent
					.getBooleanArrayExtra(ViewBookActivity.MODIFIED_BOOKS_USAGE);
			mBooksValidStatus = intent
					.getBooleanArrayExtra(ViewBookActivity.MODIFIED_BOOKS_VALIDITY);

			if (mLoadedBooks == null || mLoadedBooks.length == 0
					|| mBooksInUseStatus == null || mBooksValidStatus == null
					|| mLoadedBooks.length != mBooksInUseStatus.length
					|| mLoadedBooks.length != mBooksValidStatus.length) {
				mLoadedBooks = null;
				mBooksInUseStatus = null;
				mBooksValidStatus = null;
			}
		}
	}

	/**
	 * Per-book states. Odd values are the selected variants, and the values are stored in the
	 * saved Bundle, so they must stay stable.
	 */
	private static final int BRAND_NEW_BOOK = 0;
	private static final int BRAND_NEW_BOOK_AND_SELECTED = 1;
	private static final int OLD_BOOK = 2;
	private static final int OLD_BOOK_AND_SELECTED = 3;
	private static final int OLD_BOOK_WITH_ERROR = 4;
	private static final int OLD_BOOK_AND_SELECTED_WITH_ERROR = 5;

	/**
	 * The first loaded entry whose name equals ifoFilename decides the state. For example, an
	 * entry that is in use but invalid gives OLD_BOOK_AND_SELECTED_WITH_ERROR. Names not found,
	 * and any name when no list was passed, are brand new.
	 */
	private int isNewBook(String ifoFilename) {
		if (ifoFilename == null || ifoFilename.length() == 0
				|| mLoadedBooks == null) {
			return BRAND_NEW_BOOK;
		}

		for (int i = 0; i < mLoadedBooks.length; i++) {
			if (ifoFilename.equals(mLoadedBooks[i])) {
				if (mBooksInUseStatus[i]) {
					return mBooksValidStatus[i] ? OLD_BOOK_AND_SELECTED
							: OLD_BOOK_AND_SELECTED_WITH_ERROR;
				} else {
					return mBooksValidStatus[i] ? OLD_BOOK
							: OLD_BOOK_WITH_ERROR;
				}
			}
		}

		return BRAND_NEW_BOOK;
	}

	/**
	 * Shows scanned books with booksMode parallel to ifos by index; ifos keeps the order produced
	 * by scan()'s sort.
	 */
	private class DictListAdapter extends ArrayAdapter<DictIfo> {
		private List<DictIfo> ifos;
		private int[] booksMode;

		public DictListAdapter(Context ctx, List<DictIfo> ifos,
				int[] restoredMode) {
			super(ctx, android.R.layout.simple_list_item_multiple_choice, ifos);

			this.ifos = ifos;
			this.booksMode = new int[this.ifos.size()];

			// A saved array of a different length, for example after the folder's contents
			// changed, is ignored.
			if (restoredMode != null
					&& restoredMode.length != this.booksMode.length) {
				restoredMode = null;
			}
			Iterator<DictIfo> iter = ifos.iterator();
			for (int i = 0; i < this.booksMode.length; i++) {
				this.booksMode[i] = isNewBook(iter.next().getFile());
				// Brand-new books take their saved state, which brings back ticks after a restore.
				// If an already loaded book's state differs from the saved one, the saved array is
				// dropped for the remaining books; states already copied are kept.
				if (restoredMode != null) {
					if (this.booksMode[i] == BRAND_NEW_BOOK) {
						this.booksMode[i] = restoredMode[i];
					} else {
						if (this.booksMode[i] != restoredMode[i]) {
							restoredMode = null;
						}
					}
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.dict_list_layout, parent,
						false);

				viewHolder = new ViewHolder();
				viewHolder.ivIcon = (ImageView) convertView
						.findViewById(R.id.bookIcon);
				viewHolder.bookname = (CheckBox) convertView
						.findViewById(R.id.bookName);
				viewHolder.wordCount = (TextView) convertView
						.findViewById(R.id.wordCount);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DictIfo ifo = ifos.get(position);

			// Brand-new books are drawn enabled in white, books loaded with errors in red, other
			// loaded books in dark grey; the selected variants get the opened-book icon.
			boolean newBook = (booksMode[position] == BRAND_NEW_BOOK
					|| booksMode[position] == BRAND_NEW_BOOK_AND_SELECTED);
			boolean errorBook = (booksMode[position] == OLD_BOOK_WITH_ERROR
					|| booksMode[position] == OLD_BOOK_AND_SELECTED_WITH_ERROR);
			boolean selected = (booksMode[position] == BRAND_NEW_BOOK_AND_SELECTED
					|| booksMode[position] == OLD_BOOK_AND_SELECTED || booksMode[position] == OLD_BOOK_AND_SELECTED_WITH_ERROR);

			if (viewHolder.ivIcon != null) {
				viewHolder.ivIcon
						.setImageResource(selected ? R.drawable.ic_lv_opened_book
								: R.drawable.ic_lv_dictionary);
			}

			viewHolder.bookname.setChecked(selected);
			viewHolder.bookname.setText(ifo.getBookname());
			viewHolder.bookname.setEnabled(newBook);
			if (errorBook) {
				viewHolder.bookname.setTextColor(Color.RED);
			} else if (newBook) {
				viewHolder.bookname.setTextColor(Color.WHITE);
			} else {
				viewHolder.bookname.setTextColor(Color.DKGRAY);
			}

			// Formatted with the default locale's grouping, e.g. 12345 may read "12,345".
			NumberFormat fmt = NumberFormat.getNumberInstance();
			fmt.setGroupingUsed(true);
			fmt.setParseIntegerOnly(true);
			viewHolder.wordCount.setText(fmt.format(ifo.getWordCount()));
			viewHolder.wordCount.setEnabled(newBook);
			if (errorBook) {
				viewHolder.wordCount.setTextColor(Color.RED);
			} else if (newBook) {
				viewHolder.wordCount.setTextColor(Color.WHITE);
			} else {
				viewHolder.wordCount.setTextColor(Color.DKGRAY);
			}

			return convertView;
		}

		/**
		 * Toggles only brand-new books. For loaded books it leaves the state unchanged and returns
		 * whether the book is in use, which keeps the checkbox state consistent.
		 */
		public boolean flipSelectedState(int pos) {
			boolean selected = true;

			if (booksMode[pos] == BRAND_NEW_BOOK) {
				booksMode[pos] = BRAND_NEW_BOOK_AND_SELECTED;
			} else if (booksMode[pos] == BRAND_NEW_BOOK_AND_SELECTED) {
				booksMode[pos] = BRAND_NEW_BOOK;
				selected = false;
			} else if (booksMode[pos] != OLD_BOOK_AND_SELECTED
					&& booksMode[pos] != OLD_BOOK_AND_SELECTED_WITH_ERROR) {
				selected = false;
			}

			return selected;
		}

		/**
		 * Returns only brand-new books that are ticked; books already loaded are never returned.
		 * Returns null rather than an empty array, and callers check for both.
		 */
		public String[] getSelectedBooks() {
			List<String> dict = new LinkedList<String>();

			Iterator<DictIfo> iter = ifos.iterator();
			for (int i = 0; i < booksMode.length; i++) {
				DictIfo ifo = iter.next();
				if (booksMode[i] == BRAND_NEW_BOOK_AND_SELECTED) {
					// return the .ifo file names
					dict.add(ifo.getFile());
				}
			}

			return dict.size() > 0 ? dict.toArray(new String[dict
					.size()]) : null;
		}

		/**
		 * Returns the live array, so later flips would change a caller's copy.
		 */
		public int[] getBooksMode() {
			return booksMode;
		}
		
		/**
		 * Out-of-range positions, including -1, give null.
		 */
		public DictIfo getBook(int pos) {
			return (pos < 0 || pos >= ifos.size()) ? null : ifos.get(pos);
		}
	}

	/**
	 * Cached row views stored in each row's tag, so getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		ImageView ivIcon;
		CheckBox bookname;
		TextView wordCount;
	}

	/**
	 * Runs folder changes posted from the list click: it sets the folder and then rebuilds the
	 * browse list, in that order, so the list reflects the new folder.
	 */
	private static class UiHandler extends Handler {
		static final int CHANGE_FOLDER = 1;

		ImportActivity mActivity;

		public UiHandler(ImportActivity activity) {
			mActivity = activity;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			case CHANGE_FOLDER:
				mActivity.setCurrentFolder((File) msg.obj);
				mActivity.browse();
				break;
			}
		}
	}

	/**
	 * Result extra holding a String array of the .ifo file names picked for loading.
	 */
	public static final String NEW_BOOKS2LOAD = "newBooks2Load";
}
