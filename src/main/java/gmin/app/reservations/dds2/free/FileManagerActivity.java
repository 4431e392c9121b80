/*
 * Lists the writable folders and files under a starting path so the user can browse and return a
 * chosen path to the caller. The path goes back through an intent extra keyed by
 * R.string.ext_iokk_path. loadDirectory rebuilds every row for one path and records it in
 * currentPath. Folder taps, long-press file actions, folder creation and configuration changes all
 * call it again. In filter mode (the "md" extra equals modeFilter and an "sf" suffix is given),
 * only files ending with that suffix are listed, and tapping one returns its full path. The OK
 * button instead returns the directory currently shown, read back from pathView's content
 * description.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.absence.FileActionDialog;
import app.absence.InputDialog;
import app.absence.ThemeHelper;
import support.Defaults;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileManagerActivity extends Activity {
	Activity activity = this;
	private TextView pathView;
	/**
	 * Value of the "md" intent extra that switches on suffix filtering and hides the add-folder
	 * button.
	 */
	public static int modeFilter = 2;

	/**
	 * Orders entries by absolute path, ignoring case. Entries in one directory therefore sort by
	 * name, with folders and files mixed together.
	 */
	public static class FileComparator implements Comparator {
		public int compareByPath(final File file1, final File file2) {
			return file1.getAbsolutePath().compareToIgnoreCase(file2.getAbsolutePath());
		}

		@Override
		@SuppressWarnings("unchecked")
		public int compare(final Object lhs,
						   final Object rhs){
			return compareByPath((File) lhs, (File) rhs);
		}
	}

	private List directories = null;
	private List files = null;
	/**
	 * Starting directory when no usable path is passed in. It is also the prefix stripped from the
	 * displayed path.
	 */
	private String rootPath = "/mnt";
	private String currentPath = "/mnt";
	private LinearLayout listContainer = null;
	private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams indentedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private int rowPadding = 0;

	public int openMode = 0x0001;
	public int chooseMode = 0x00002;

	private void loadDirectory(final String path) {
		currentPath = path;
		// The full display width minus 2 pixels, for example 1078 on a 1080-pixel display.
		final int itemWidth = ((getWindowManager().getDefaultDisplay().getWidth() - 2) / 1);
		// Shows the path relative to rootPath. "/mnt/sdcard" displays as "/sdcard", and "/mnt"
		// itself becomes "" and is shown as "/".
		String displayPath = "" + (path.startsWith(rootPath) ? path.substring(rootPath.length()) : path);
		if (displayPath.equals(""))
			displayPath = "/";
		directories = new ArrayList();
		files = new ArrayList();
		final File directory = new File(path);
		pathView.setText(displayPath);
		// The full path is kept in the content description. onButtonClick and the filtered file
		// click read it back to build the result.
		pathView.setContentDescription(directory.getPath());
		listContainer.removeAllViews();

		// outside the root directory, offer the download folder (created if
		// missing) and an entry for the parent directory
		if (path.equals(rootPath)
				&& !path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
			;
		else {
			final LinearLayout row = new LinearLayout(getApplicationContext());
			// The base is the external storage root when Defaults selects external storage,
			// otherwise the first app-specific external files directory. The settings_pfgr name is
			// then appended.
			String downloadDirectory = "" + (new Defaults().useExternalStorage(getApplicationContext()) == true ? Environment.getExternalStorageDirectory().getAbsolutePath() : ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].getAbsolutePath()) + File.separator;
			downloadDirectory += getString(R.string.settings_pfgr);
			final File download = new File(downloadDirectory);
			if (!download.isDirectory())
				try {
					// A failed mkdirs is ignored. Tapping the row then loads a missing directory,
					// which shows only the header rows.
					download.mkdirs();
				} catch (final Exception e) {
					;
				}
			row.setContentDescription(downloadDirectory);
			final TextView txtName = new TextView(getApplicationContext());
			addRow(row, txtName, getString(R.string.fr_download), itemWidth, R.drawable.folder_open);
			txtName.setTextColor(ThemeHelper.resolveColor(activity, R.attr.textColorNegative) );
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					loadDirectory(view.getContentDescription().toString());
				}
			});
			final TextView divider = new TextView(getApplicationContext());
			divider.setBackgroundColor(0x88AFAFAF);
			divider.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.big_padding));
			listContainer.addView(divider, dividerParams);
			if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
				;
			else {
				final LinearLayout parentRow = new LinearLayout(getApplicationContext());
				final TextView parentName = new TextView(getApplicationContext());

				// The ".." row stores the parent path, so tapping it reloads one level up.
				parentRow.setContentDescription(directory.getParent());
				addRow(parentRow, parentName, "..", itemWidth, R.drawable.folder_open);
				parentRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						loadDirectory(view.getContentDescription().toString());
					}
				});
			}
		}

		// A missing directory, or a listing that returns null, leaves only the header rows.
		if (!directory.exists()) return;
		final File[] fileList = directory.listFiles();
		if (fileList == null) return;
		Arrays.sort(fileList, new FileComparator());

		for (int i = 0; i < fileList.length; i++) {
			final File entry = fileList[i];
			if (entry == null)
				continue;
			// Only writable directories become folder rows. An unwritable directory falls into the
			// else branch, where the canWrite check skips it, so unwritable entries are never
			// listed.
			if (entry.isDirectory() && entry.canWrite()) {
				final LinearLayout row = new LinearLayout(getApplicationContext());
				final TextView txtName = new TextView(getApplicationContext());
				row.setContentDescription(entry.getPath());
				// A folder named "osmdroid" is labelled with the map-folder setting text, with its
				// colons removed.
				if (entry.getName() != null && entry.getName().equals("osmdroid"))
					addRow(row, txtName, entry.getName() + " ( " + getString(R.string.settings_edittext_map_folder).replace(":", "") + " )", itemWidth, R.drawable.folder_open);
				else
					addRow(row, txtName, entry.getName(), itemWidth, R.drawable.folder_open);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						loadDirectory(view.getContentDescription().toString());
					}
				});
				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						FileActionDialog.show(FileManagerActivity.this.activity, entry, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message message) {
								// The dialog reports a change with arg1 == 1. The list is then
								// rebuilt for currentPath, unless that path is shorter than 3
								// characters.
								if ( message.arg1 == 1 ) {
	                                if ( currentPath != null && currentPath.length() > 2 ) loadDirectory(currentPath);
								}
								return false;
							}
						});
						return true;
					}
				});
			} else {
				// in filter mode only files with the requested suffix are listed
				if ( entry.canWrite() &&
						!(getIntent().hasExtra("md") && getIntent().hasExtra("sf") &&
						getIntent().getIntExtra("md", -1) == modeFilter &&
						!entry.getName().endsWith( getIntent().getStringExtra("sf") ) ) ) {
					final LinearLayout row = new LinearLayout(getApplicationContext());
					final TextView txtName = new TextView(getApplicationContext());
					row.setContentDescription(entry.getPath());
					addRow(row, txtName, entry.getName(), itemWidth, R.drawable.file_xml);
					row.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(final View view) {
							FileActionDialog.show(FileManagerActivity.this.activity, entry, new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {
									if ( message.arg1 == 1 ) {
                                    	if ( currentPath != null && currentPath.length() > 2 ) loadDirectory(currentPath);
									}
									return false;
								}
							});
							return true;
						}
					});

					// An empty listener still makes the row clickable with selector feedback.
					// Outside filter mode, tapping a file does nothing.
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
						}
					});

					if (getIntent().hasExtra("md") && getIntent().hasExtra("sf") &&
							getIntent().getIntExtra("md", -1) == modeFilter &&
							entry.getName().endsWith( getIntent().getStringExtra("sf") ) ) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								Intent intent = new Intent();

								// The result is the shown directory plus a separator plus the file
								// name, for example "/mnt/sdcard/x" and "a.xml" give
								// "/mnt/sdcard/x/a.xml".
								intent.putExtra( getResources().getString(R.string.ext_iokk_path), pathView.getContentDescription().toString() + File.separator + entry.getName() );
								setResult(RESULT_OK, intent);
								finish();
							}
						});
					}


				}
			}
		}
	}

	/**
	 * Appends one icon-and-name row to listContainer. The name's minimum width is set to the
	 * display width, so the text area spans the row.
	 */
	private void addRow(final LinearLayout row, final TextView nameView, final String name, final int width,
						final int icon) {
		final ImageView iconView = new ImageView(getApplicationContext());
		iconView.setImageResource(icon);
		iconView.setPadding(0, rowPadding, 0, rowPadding);
		row.setBackgroundResource(R.drawable.dd_selector);
		nameView.setPadding( 2*getResources().getDimensionPixelSize(R.dimen.padding_standard), getResources().getDimensionPixelSize(R.dimen.padding_standard),
				getResources().getDimensionPixelSize(R.dimen.padding_standard), getResources().getDimensionPixelSize(R.dimen.padding_standard) );
		ThemeHelper.applyTextStyle( activity, nameView, R.style.TextAppearance_FileRow);
		nameView.setTextColor(ThemeHelper.resolveColor(this, R.attr.textColorPrimary) );
		nameView.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());
		nameView.setText(name);
		row.addView(iconView, iconParams);
		row.addView(nameView, iconParams);
		listContainer.addView(row,rowParams);
	}

	/**
	 * OK returns the directory currently shown. Any other id cancels with an empty intent. The
	 * method returns false either way.
	 */
	public boolean onButtonClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_ok ) {
			Intent intent = new Intent();
			intent.putExtra(getResources().getString(R.string.ext_iokk_path), pathView.getContentDescription().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED, new Intent() );
			finish();
		}

		return false;
	}


	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the rows so widths taken from the display size are recomputed for the new
		// configuration.
		loadDirectory(currentPath);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_filemanager);

		pathView = (TextView) findViewById(R.id.txt_filename);
		listContainer = (LinearLayout) findViewById(R.id.list_container);

		// The shared layout params must be configured before the first loadDirectory call, because
		// every row created afterwards reuses these instances.
		rowParams.setMargins(0, 0, 0, 0);
		rowParams.gravity = Gravity.LEFT | Gravity.CENTER;
		indentedParams.setMargins(2*getResources().getDimensionPixelSize(R.dimen.padding_standard), 0, 0, 0);
		indentedParams.gravity = Gravity.LEFT | Gravity.CENTER;
		iconParams.setMargins(3*getResources().getDimensionPixelSize(R.dimen.padding_standard), 0, 0, 0);
		iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.gravity = Gravity.LEFT | Gravity.CENTER;
		dividerParams.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_standard), getResources().getDimensionPixelSize(R.dimen.padding_standard), getResources().getDimensionPixelSize(R.dimen.padding_standard), getResources().getDimensionPixelSize(R.dimen.padding_standard) );

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                onButtonClick( view );
            }
        });

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonClick( view );
			}
		});

		// A path passed by the caller replaces the default currentPath.
		if ( getIntent().hasExtra(getResources().getString(R.string.ext_iokk_path)) )
			currentPath = getIntent().getStringExtra(getResources().getString(R.string.ext_iokk_path));

		// Folder creation is offered only when external storage is in use and the screen is not in
		// filter mode.
		if ( new Defaults().useExternalStorage(getApplicationContext()) == true &&
				getIntent().getIntExtra("md", -1) != modeFilter ) {
			findViewById(R.id.btn_addfolder).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_addfolder).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if ( currentPath==null || currentPath.isEmpty()) return;
					InputDialog.show(activity, view,
							getString(R.string.btncreatefolderformedia) + " ?", getString(R.string.settings_pfgr),
							new Handler.Callback() {
								@Override
								public boolean handleMessage(Message message) {
									// Only an OK result carrying a non-empty string creates a
									// folder. The name is trimmed, a failed mkdir is ignored, and
									// the list is reloaded in either case.
									if ( message.arg1 != R.id.btn_ok || !(message.obj instanceof String) || ((String) message.obj).isEmpty() )
										return false;
									File newDir = new File(currentPath + File.separator + ((String) message.obj).trim() );
									try {
										newDir.mkdir();
									} catch (Exception ex) {
										;
									}
									loadDirectory( currentPath );
									return false;
								}
							});
				}
			});

		}

		// Paths shorter than 3 characters, including null, "" and "/", fall back to rootPath, so
		// "/" opens "/mnt".
		if (currentPath != null && currentPath.length() > 2)
			loadDirectory(currentPath);
		else
			loadDirectory(rootPath);
	}

}
