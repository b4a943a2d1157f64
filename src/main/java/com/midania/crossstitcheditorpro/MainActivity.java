/*
 * Main editor screen: it hosts the navigation drawer, swaps the four content screens and routes
 * callbacks from the drawer, tool and dialog fragments into background file tasks. On start it
 * sets up the design folder under the public Documents directory. When the app targets API 29, it
 * offers a one-time migration of legacy designs from the Pictures directory, guarded by a
 * shared-preferences flag. It also offers to reopen the "current" design when the "isTerminated"
 * flag shows the last session never reached onStop or onDestroy. Migration flows through request
 * code 100, onRequestPermissionsResult, onResume, migrateAndLoadDesigns, ProjectCopyTask and then
 * onFinished. FileOperationTask runs save, open, export and import off the UI thread;
 * CacheClearTask deletes .png and .pdf files below the design folder.
 */
package com.midania.crossstitcheditorpro;

import startup.LaunchHook;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.loader.runtime.core.entry.hooks.init.ActivityInit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, ToolsDrawerFragment.ToolsDrawerCallbacks, UriCallback,
		StringListener, StitchTypeFragment.StitchTypeChangedCallback, ShapeOptionsFragment.ShapeChangedCallback,
		CompletenessFragment.CompletenessModeListener, CopyPasteFragment.CopyPasteChangedCallback,
		ProjectCopyTask.OnCopyFinishedListener {

	/**
	 * Key in the default shared preferences marking the legacy migration as done; onCreate reads
	 * it and onFinished sets it only after a successful copy.
	 */
	private static String renamedFlagKey = "DesignsRenamed";
	private NavigationDrawerFragment navigationDrawer;
	private CharSequence subtitle;
	protected CrossStitchEditorApplication editorApplication;
	/**
	 * Holds 100 between onRequestPermissionsResult (all permissions granted) and the next
	 * onResume, which runs the migration and then resets it to 0, so a single grant migrates once.
	 */
	private int storageRequestCode = 0;
	/**
	 * Non-null only while drawer position 2 (the design screen) is shown; the icon callbacks and
	 * the full-screen toggle depend on this.
	 */
	private DesignFragment designFragment = null;
	/**
	 * Set when the export dialog could not be shown because the fragment manager refused the
	 * transaction; onResume shows it and clears the flag.
	 */
	private boolean exportPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// external initializers, called before super.onCreate
		LaunchHook.attach(this);
		ActivityInit.initialize(this);

		super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the inflated layout and later getString
        // calls use the saved language.
        CrossStitchEditorApplication.applyLocale(this.getResources(), SettingsActivity.getSavedLanguage());

		editorApplication = (CrossStitchEditorApplication) getApplicationContext();

		setContentView(R.layout.activity_main);

		// The drawer fragment comes from activity_main, so it can only be looked up after
		// setContentView.
		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		
		// Starts as the activity title; updateTitle replaces it when a drawer section is chosen,
		// and updateActionBar displays it.
		subtitle = getTitle();

		// Set up the drawer.
		navigationDrawer.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		//check if this activity was called with an open design intents
		Intent openIntent = getIntent();
		// View and edit intents from other apps carry a file Uri. A path ending in ".xsd" is
		// imported and any other path is opened as a native design, e.g. ".../rose.xsd" gives
		// IMPORT and ".../rose.cst" gives OPEN.
		String action = openIntent.getAction();
		
	    // Figure out what to do based on the intent type
	    if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
	        // Handle intents with file data for viewing/editing
	    	
	    	String filePath = openIntent.getData().getPath();
	    	if(filePath != null)
	    	{
	    		boolean isImport = filePath.endsWith(".xsd");
	    		new FileOperationTask(this, filePath, isImport ? FileOperation.IMPORT : FileOperation.OPEN).execute();
	    	}
	    }

		String diskState = Environment.getExternalStorageState();

		// External storage must be mounted writable, otherwise the app shows a fatal error and
		// exits instead of creating folders.
		if(!Environment.MEDIA_MOUNTED.equals(diskState) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(diskState)) {

			String errorMsg = getString(R.string.storageMountError);

			CrossStitchEditorApplication.showFatalErrorAndExit(errorMsg, android.R.drawable.stat_notify_sdcard_usb);
		}
		else {

			// The design root is Documents/<designs_folder_name>. Registering it globally lets
			// getDesignFilePath and findDesignFile resolve design names relative to it.
			File designsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), getString(R.string.designs_folder_name));
			CrossStitchEditorApplication.setDesignDir(designsDir.getAbsolutePath());

			//handle changes for scoped storage
			if (getApplicationContext().getApplicationInfo().targetSdkVersion == android.os.Build.VERSION_CODES.Q) {

				// Defaults to false when preferences are unavailable, so the migration prompt is
				// still shown.
				boolean isRenamed = false;
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

				if (preferences != null) {
					isRenamed = preferences.getBoolean(renamedFlagKey, false);
				}

				// Legacy design location under Pictures; the prompt appears only if it exists and
				// the migration has not yet succeeded.
				File oldDesignDir = new File(getPicturesDirectoryPath());

				//check if we have any legacy designs and don't copy if none exist
				if (oldDesignDir.exists() && !isRenamed) {

					// Runs when the migration dialog is confirmed. It collects whichever storage
					// permissions are missing; if any are missing it requests them with code 100
					// and the migration resumes after the grant, otherwise it migrates
					// immediately.
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							List<String> permissionList = new ArrayList<String>();

							//check if required permissions are granted
							if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

								permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							}

							if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

								permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}

							//check if all required permissions are granted
							if (!permissionList.isEmpty()) {
								try {
									// A zero-length array lets toArray allocate a String[] of the
									// right size.
									String[] permissions = new String[0];
									ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(permissions), 100);
								} catch (Exception e) {
								}
							} else {
								migrateAndLoadDesigns();
							}
						}
					};

					CrossStitchEditorApplication.showAlertDialog(this, getString(R.string.migrationTitle), getString(R.string.migrationText),
							android.R.drawable.ic_dialog_alert, false, onClickListener);
				}
			}

			// The dialog is asynchronous, so these folders are created before the user answers.
			// The "current" subfolder is the location used for session restore.
			designsDir.mkdirs(); // ensure design folder exists

			(new File(CrossStitchEditorApplication.getDesignDir(), "current")).mkdirs(); //ensure current folder exists
		}

		//check if the last session was not stopped properly
		SharedPreferences preferences = editorApplication.getAppPreferences();
		// The flag is true from onStart until onStop or onDestroy resets it, so a true value here
		// means the previous session ended without either. It is then set again for this session.
		boolean isTerminated = preferences.getBoolean("isTerminated", false);

		// commit writes synchronously, so the flag survives even if the process dies soon after.
		preferences.edit().putBoolean("isTerminated", true).commit();

		if(isTerminated)
		{
			// On confirmation, reopens the design stored under the name "current".
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					new FileOperationTask(MainActivity.this, CrossStitchEditorApplication.getDesignFilePath("current"), FileOperation.OPEN).execute();
				}
			};

			CrossStitchEditorApplication.showAlertDialog(this, getString(R.string.sessionRestoreTitle), getString(R.string.sessionRestoreText),
						 android.R.drawable.ic_dialog_info, true, onClickListener);
		}
	}

	/**
	 * Absolute path of Pictures/<designs_folder_name>, the legacy design root.
	 */
	private String getPicturesDirectoryPath()
	{
		File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		return new File(picturesDirectory, getString(R.string.designs_folder_name)).getAbsolutePath();
	}

	//migrates designs from the old location
	private void migrateAndLoadDesigns()
	{
		File oldDesignDir = new File(getPicturesDirectoryPath());

		//ensure designs use proper extension
		if (oldDesignDir.exists()) {

			// Each project is a subfolder whose design file is renamed from <name>.cst to
			// <name>.cst.bmp before copying, e.g. Rose/Rose.cst becomes Rose/Rose.cst.bmp. Plain
			// files are skipped.
			File[] files = oldDesignDir.listFiles();

			if (files != null) {

				for (File projectDir : files) {

					if (!projectDir.isDirectory()) {

						continue;
					}

					String projectName = projectDir.getName();

					// A renameTo failure only returns false, but any exception aborts the whole
					// migration before the copy task starts.
					try {

						File oldFile = new File(projectDir, projectName + ".cst");
						File newFile = new File(projectDir, projectName + ".cst" + ".bmp");

						if (oldFile.exists()) {

							oldFile.renameTo(newFile);
						}

					} catch (Exception e) {

						return;
					}
				}
			}
		}

		//continue with migration
		ProjectCopyTask migrationTask = new ProjectCopyTask(this, getPicturesDirectoryPath(), CrossStitchEditorApplication.getDesignDir());
		// With this activity as listener, onFinished records the migration flag once the copy task
		// reports its result.
		migrationTask.listener = this;
		migrationTask.deleteSource = true;

		migrationTask.execute();
	}

	/**
	 * Drawer indices are 0-based while titles use 1-based sections, e.g. index 2 gives section 3
	 * and title_section2.
	 */
	private void selectDrawerItem(int index) {
		navigationDrawer.selectItem(index);
		updateTitle(index + 1);
		updateActionBar();
	}

	/**
	 * Sections 1 to 4 map to title_section0 to title_section3, and any other value leaves the
	 * subtitle unchanged. Only the field is set; updateActionBar shows it.
	 */
	public void updateTitle(int section) {

		switch (section) {
			case 1:
				subtitle = getString(R.string.title_section0);
				break;
			case 2:
				subtitle = getString(R.string.title_section1);
				break;
			case 3:
				subtitle = getString(R.string.title_section2);
				break;
			case 4:
				subtitle = getString(R.string.title_section3);
				break;
		}
	}

	public void updateActionBar() {

		ActionBar actionBar = getSupportActionBar();

		// getSupportActionBar can return null; the NullPointerException is swallowed so the call
		// becomes a no-op.
		try {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(subtitle);
		} catch (NullPointerException e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navigationDrawer.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			// Re-applies the subtitle every time the menu is rebuilt while the drawer is closed.
			updateActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns null if reading fails.
	 */
	public static String readRawResource(Context context, int resourceId) {
		// Reads the resource line by line and appends '\n' after each line, so "a\nb" comes back
		// as "a\nb\n". The reader is closed in finally, and errors on close are ignored.
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		StringBuilder text = new StringBuilder();

		try {
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException ignored) {
			}
		}

		return text.toString();
	}

	@Override
	public void handleFirst(String fileName) {

		// Opens the named design from the design folder in the background.
		String filePath = CrossStitchEditorApplication.getDesignFilePath(fileName);

		new FileOperationTask(this, filePath, FileOperation.OPEN).execute();
	}

	@Override
	public void handleSecond(String fileName) {

		// Saves the current design under the given name. mkdirs returns false both when the folder
		// already exists and when creation fails, so exists() tells these apart: an existing
		// folder is overwritten, and a failed creation shows a toast.
		File designDir = new File(CrossStitchEditorApplication.getDesignDir() + File.separator + fileName);

		// make directory for the design

		if (!designDir.mkdirs()) {
			
			//if directory exists
			if(designDir.exists())
			{
				//save directly
				String filePath = CrossStitchEditorApplication.getDesignFilePath(fileName);
                new FileOperationTask(this, filePath, FileOperation.SAVE).execute();
			}
			else
			{
				// failed to create design directory
				CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.creationFailText) + " " + fileName);
			}
		}
		else
		{
			// save designfile

			String filePath = CrossStitchEditorApplication.getDesignFilePath(fileName);

            new FileOperationTask(this, filePath, FileOperation.SAVE).execute();
		}
	}

	@Override
	public void handleThird(String fileName) {

		// Opens an exported file in an external viewer. A null name does nothing.
		if (fileName == null) return;

		File file = new File(CrossStitchEditorApplication.findDesignFile(fileName));

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String mimeType = CrossStitchEditorApplication.getExportFormat() == CrossStitchEditorApplication.ExportFormat.FILE_PDF
				&& fileName.endsWith("pdf") ? "application/pdf" : "image/*";

		intent.setDataAndType(Uri.fromFile(file), mimeType);

		try {
			// With no app able to handle the intent, the exception is swallowed and nothing
			// happens.
			this.startActivity(intent);
		} catch (Exception e) {

		}
	}

	@Override
	public void handleFourth(String fileName) {

		// Deletes the design folder after confirmation. Only files directly inside are deleted,
		// then the folder itself. A null listFiles result or a failed folder delete is reported as
		// failure.
		final File dir = new File(CrossStitchEditorApplication.getDesignDir() + File.separator + fileName);

		if (dir.exists()) {

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

					boolean allOk = true;
					try {
						for (File d : dir.listFiles())
							allOk &= d.delete();

						if (!dir.delete())
							throw new Exception();
					} catch (Exception e) {
						allOk = false;
					}

					Toast.makeText(CrossStitchEditorApplication.getAppContext(), (allOk ? getString(R.string.deletionSuccessfulText) : getString(R.string.deletionFailedText)) + ": " + fileName,
							   Toast.LENGTH_SHORT).show();
				}
			};

			CrossStitchEditorApplication.showAlertDialog(this, getString(R.string.delete), getString(R.string.designDeletionText),
						 R.drawable.ic_action_cancel, true, onClickListener); // remove design files
		}
	}

	/**
	 * Positions 0 to 3 each create their screen with section number position+1. designFragment is
	 * cleared first, so it stays set only for position 2, and other positions leave the content
	 * unchanged.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		// update the main content by replacing fragments
		android.support.v4.app.Fragment fragment = null;

		designFragment = null;

		switch (position) {
		case 0:
			fragment = DesignToolsFragment.newInstance(position + 1);
			break;
		case 1:
			fragment = ImageSizeFragment.newInstance(position + 1, CrossStitchEditorApplication.getUri());
			break;
		case 2:
			fragment = DesignFragment.newInstance(position + 1);
			designFragment = (DesignFragment) fragment;
			break;
		case 3:
			fragment = StitchListFragment.newInstance(position + 1); 
			break;
		}

		// Only the design screen hides the bars; every other screen shows them.
		applyFullScreen(designFragment != null ? false : true);

		if (fragment != null) {
			android.support.v4.app.FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
			
			fragmentManager.replace(R.id.mainContent, fragment);
			fragmentManager.commit();
		}
	}

    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// full window
		if (hasFocus) {
			// The system can bring the bars back when focus changes, so the state is re-applied
			// when focus returns.
			applyFullScreen(designFragment == null);
		}
	}

    /**
     * true shows the system and action bars and false hides them. Both are applied only when the
     * "designWindowMaximized" preference is true; otherwise the bars are left as they are.
     */
    private void applyFullScreen(boolean set) {

		CrossStitchEditorApplication editor = (CrossStitchEditorApplication) getApplicationContext();
		
		SharedPreferences preferences = editor.getAppPreferences();
		boolean isMaximized = preferences.getBoolean("designWindowMaximized", false);

		if(!isMaximized)
		{
			return;
		}

		final ActionBar actionBar = getSupportActionBar();
		View decorView = getWindow().getDecorView();
		try {
			if (set) {
				// show system bars and action bar
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
				actionBar.show();
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
				actionBar.hide();
			}
		} catch (NullPointerException e) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registers this instance with the application; onPause and onDestroy clear it again.
		editorApplication.setActivity(this);

		if (exportPending) {
			FileListDialogFragment
					.newInstance(FileListDialogFragment.DialogMode.EXPORT)
					.show(getSupportFragmentManager(), "export_design_dialog");
			exportPending = false;
		}

		// The migration is deferred to onResume, which runs after the permission result has been
		// delivered.
		if(storageRequestCode == 100)
		{
			migrateAndLoadDesigns();
		}

		storageRequestCode = 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		boolean permissionsGranted = true;

		// Only request code 100 is handled. Any denied permission shows a toast and leaves
		// storageRequestCode at 0, so no migration runs.
		if(requestCode == 100)
		{
			//check all granted statuses
			for(int result : grantResults)
			{
				if(result != PackageManager.PERMISSION_GRANTED)
				{
					permissionsGranted = false;
					break;
				}
			}

			if(permissionsGranted)
			{
				storageRequestCode = requestCode;
			}
			else
			{
				Toast.makeText(CrossStitchEditorApplication.getAppContext(), R.string.migrationNotAuthorized, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A normal stop clears the abnormal-termination flag; onStart sets it again when the
		// activity becomes visible.
		editorApplication.getAppPreferences().edit().putBoolean("isTerminated", false).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		editorApplication.getAppPreferences().edit().putBoolean("isTerminated", true).commit();
	}
	
	@Override
	protected void onPause() {

		// The activity reference is dropped before the superclass pause.
		clearCurrentDesign();

		super.onPause();
	}

	private void clearCurrentDesign()
	{
		// The reference is cleared only if the application still points at this instance, so a
		// newer activity that registered itself is kept.
		if(equals(editorApplication.getActivity())) editorApplication.setActivity(null);
	}
	
	
	@Override
	protected void onDestroy() {
		
		clearCurrentDesign();
        super.onDestroy();

		// Clears the termination flag so that finishing the activity normally does not trigger the
		// restore prompt.
		editorApplication.getAppPreferences().edit().putBoolean("isTerminated", false).commit();
	}

	@Override
	public void onFinished(boolean success) {

		// A failed copy leaves the flag unset, so the migration prompt appears again on the next
		// launch.
		if(!success) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences != null) {

			preferences.edit().putBoolean(renamedFlagKey, true).apply();
		}
	}

	@Override
	public void onUriSelected(Uri uri) {

		// Fragments report button presses as Uris with scheme "button_pressed" and the view id in
		// decimal as the scheme-specific part; open_button also carries the design name in the
		// fragment. Any other Uri is treated as a file chosen for import.
		boolean isButton = false;

		try {
			// A Uri without a scheme throws here and is treated as a file Uri.
			isButton = uri.getScheme().contentEquals("button_pressed");
		} catch (NullPointerException e) {
			isButton = false;
		}

		if (isButton) {
	
			switch (Integer.parseInt(uri.getSchemeSpecificPart())) {
			case R.id.backgroundImageButton:
			case R.id.newButton:
				selectDrawerItem(1);
				break;
			// Before entering the design screen, the scroll, paints and zoom are reset.
			case R.id.confirm_size_button:

				// reset scroll
				
				DesignView.savedScroll = DesignView.ORIGIN;
				DesignView.initPaints(this);
				DesignView.setScaleFactor(DesignView.baseScale);
				
				selectDrawerItem(2);
				break;
			case R.id.importButton:
				
				// After confirmation, deletes generated .png and .pdf files through
				// CacheClearTask.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

						new CacheClearTask(MainActivity.this).execute();
					}
				};

				CrossStitchEditorApplication.showAlertDialog(this, getString(R.string.clearTempFilesTitle), getString(R.string.clearTempFilesText),
							 android.R.drawable.ic_dialog_info, true, onClickListener); // remove temp files
				
				return;
				
			case R.id.copyButton:
				
				// start async export of the design
				new FileOperationTask(this, null, FileOperation.EXPORT).execute();

				return;

			case R.id.open_button:

				// open the design named by the uri fragment
				String designPath = CrossStitchEditorApplication.getDesignFilePath(uri.getFragment());
				new FileOperationTask(this, designPath, FileOperation.OPEN).execute();

				return;
				
			default:
				return;
			}
		} else {

			String filePath = null;

			try {
				// A resolver exception is reported as a denied request; only resolved paths ending
				// in ".xsd" are imported.
				filePath = UriPathResolver.resolvePath(this, uri);
			} catch(Exception e) {

				CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.requestDeniedText));
				return;
			}

			boolean isValidPath = filePath != null && filePath.endsWith(".xsd");

			if (isValidPath) {

				new FileOperationTask(this, filePath, FileOperation.IMPORT).execute();
			}
			else {

				CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.invalidFileFormatText));
			}
		}
	}

	@Override
	public void onToolOptionChanged(Uri uri) {

		// The DesignView exists only while the design screen is shown; otherwise the option is
		// ignored.
		DesignView design = findViewById(R.id.designView);

		if (design != null) {
			design.applySetting(uri);
		}
	}

	@Override
	public void onStitchTypeChanged(Stitch.StitchType newType) {
		
		// This and the following icon callbacks act only while the design screen is shown.
		if(designFragment != null)
		{
			designFragment.updateStitchIcon(newType);
		}
	}

	@Override
	public void onShapeChanged(ShapeDrawer newShape) {

		if(designFragment != null)
		{
			designFragment.updateShapeIcon(newShape);
		}
	}

	@Override
	public void onCompletenessModeChanged(CompletenessFragment.CompletenessMode newMode) {
		
		if(designFragment != null)
		{
			designFragment.updateMarkIcon(newMode);
		}
	}
	

	@Override
	public void onModeChanged(CopyPasteFragment.CopyPasteMode mode) {
		
		if(designFragment != null)
		{
			designFragment.updateClipboardIcon(mode);
		}
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground deletes the matches and sums their
	 * sizes, and onPostExecute reports the total in KB.
	 */
	public class CacheClearTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog mProgressDialog = null;
		private Context mContext = null;
		private int tmpSize = 0;
		private final String dir = CrossStitchEditorApplication.getDesignDir();

		public CacheClearTask(Context context) {
            this.mContext = context;
		}

		/**
		 * Recursive depth-first search. An unreadable or non-directory root yields an empty list.
		 */
		private List<File> findFilesBySuffix (File root, String suffix) {

			List<File> fList = new ArrayList<File>();

			File[] cvFiles = root.listFiles();
			if(cvFiles == null) {

				return fList;
			}

			for (File f : cvFiles) {
				if (f.isDirectory()) {
					fList.addAll(findFilesBySuffix(f, suffix));
				} else {

					String name = f.getName();

					if(name.endsWith(suffix)) {

						fList.add(f);
					}
				}
			}

			return fList;
		}

		/**
		 * Deletes all .png and .pdf files below the design folder.
		 * @return always <code>true</code>
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			File rootDir = new File(dir);
			//find all png and pdf

			List<File> tmpFiles = findFilesBySuffix(rootDir, ".png");
			tmpFiles.addAll(findFilesBySuffix(rootDir, ".pdf"));

			for(File f : tmpFiles) {

				Log.i("Deleting file:", f.getAbsolutePath());
				// The size is added before deleting, so it is counted even if the delete fails.
				tmpSize += f.length();
				f.delete();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			// Integer division truncates, e.g. 1500 bytes is reported as 1.
			CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.clearTempFilesResult, (int) (tmpSize / 1024)));
		}

		@Override
		protected void onPreExecute() {

			// Without a context, no dialog is shown; onPostExecute checks for null before
			// dismissing.
			if (mContext == null) {
				Log.e("mContext", "mContext is null!");
				return;
			}
			mProgressDialog = ProgressDialog.show(mContext, getString(R.string.clearTempFilesTitle), getString(R.string.loadingText), true, false);
		}
	}
	
	private enum FileOperation{SAVE, OPEN, EXPORT, IMPORT}
	
	/**
	 * onPreExecute marks the application as saving and shows a progress dialog, doInBackground
	 * runs the operation, and onPostExecute navigates, clears the saving flag, dismisses the
	 * dialog and maps resultCode to a toast.
	 */
	public class FileOperationTask extends AsyncTask<Void, Void, Boolean> {

		private int resultCode = 0;
		private ProgressDialog mProgressDialog = null;
        private Context mContext = null;
		private String path = null;
		private FileOperation operation;
		private CrossStitchEditorApplication editorApplication = null;

		public FileOperationTask(Context context, String path, FileOperation operation) {
            this.mContext = context;
            this.path = path;
            this.operation = operation;
            this.editorApplication = (CrossStitchEditorApplication) getApplicationContext(); //get app context
		}

		/**
		 * Runs the file operation in the background.
		 * @return <code>true</code> on success, <code>false</code> otherwise
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			
			
			// Save and open take their codes from the application, with 0 meaning success. Export
			// maps FileNotFoundException to 3 and any other exception to 1000. Import succeeds
			// when the loaded design is not empty and leaves resultCode at 0, so a failed import
			// shows no toast.
			switch(operation)
			{
			case SAVE:
				resultCode = editorApplication.saveDesignFile(path);
				return resultCode == 0;
			case OPEN:
				resultCode = editorApplication.loadDesign(path);
				return resultCode == 0;
			case EXPORT:
				try {
					editorApplication.exportDesign();
				} catch (FileNotFoundException e1) {
					resultCode = 3;
				}
				catch(Exception e)
				{
					resultCode = 1000;
				}
				return resultCode == 0;
				
			case IMPORT:
				editorApplication.loadDesignFile(path);
				return !editorApplication.getDesign().isEmpty();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			
			switch(operation)
			{
			case OPEN:
			case IMPORT:
				// A successful open or import resets the view state and switches to the design
				// screen.
				if (result) {
					
					// reset scroll
					DesignView.savedScroll = DesignView.ORIGIN;
					DesignView.initPaints(mContext);
					DesignView.setScaleFactor(DesignView.baseScale);
					selectDrawerItem(2);
				}
				break;
				
			case EXPORT:
				
				if (result) {
					
					// show throws IllegalStateException after the activity state has been saved;
					// exportPending then defers the dialog to onResume.
					try {
						FileListDialogFragment
						.newInstance(FileListDialogFragment.DialogMode.EXPORT)
						.show(getSupportFragmentManager(), "export_design_dialog");
					}
					catch(IllegalStateException e)
					{
						// show the dialog on the next resume
						exportPending = true;
					}
				}
				break;
				
			default:
			}
			
			// The saving flag is cleared for every operation and outcome.
			editorApplication.setSaving(false);

			// Dismiss can throw IllegalArgumentException if the dialog's window is no longer
			// attached.
			try {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
			catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}

			// Codes 1 and 3 both show the open-failure message, 2 the export message, and 1000
			// request denied; any other code shows nothing.
			switch (resultCode) {
				case 0:
					return;
				case 1:
					CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.designOpenFailText));
					return;
				case 2:
					CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.designExportFailText_space));
					return;
				case 3:
					CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.designOpenFailText));
					return;
				case 1000:
					CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.requestDeniedText));
					return;
				default:
			}
		}

		@Override
		protected void onPreExecute() {

			// Garbage collection runs before every operation, even when the context is null.
			runGarbageCollection();

			if (mContext == null) {
				Log.e("mContext", "mContext is null!");
				return;
			}
			
			String title = "";
			
			switch(operation)
			{
			case OPEN:
			case IMPORT:
				title = getString(R.string.openingDesignText);
				break;
			case SAVE:
				title = getString(R.string.savingDesignText);
				break;
				
			case EXPORT:
				title = getString(R.string.exportingDesignText);
				break;
			}
			
			// The saving flag is set only when a context exists, because the null check returns
			// earlier.
			editorApplication.setSaving(true);
			mProgressDialog = ProgressDialog.show(mContext, title, mContext.getString(R.string.loadingText), true, false);
		}

		private void runGarbageCollection() {
			CrossStitchEditorApplication.runGarbageCollection();
		}
	}
}
