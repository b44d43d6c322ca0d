/*
 * Builds the backup screen, which lets the user export a backup to external storage or Google
 * Drive, restore one from either place, pick what to include through checkboxes, and choose a
 * restore type in a spinner. BackupWriter does the export and BackupRestorer does the restore, and
 * both report to the UI through the shared callbacks object. Drive work goes through a
 * GoogleApiClient whose onConnected branches on the mode field. MODE_GOOGLE_SEND uploads
 * backupFile after callbacks.onBackupFinished has stored it, and MODE_GOOGLE_RESTORE opens a Drive
 * file picker. The intent senders are started on the activity, so their results come back only
 * through the static deliverActivityResult, which forwards once to the fragment stored in
 * pendingFragment.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.InterstitialAds;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ViewTints;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The fragment is itself the connection and failure listener for every Drive client built below,
 * so all Drive flows end up in onConnected, onConnectionSuspended or onConnectionFailed.
 */
public class BackupFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // Fragment waiting for an activity result
    private static BackupFragment pendingFragment = null;

    /**
     * Kept so that the callbacks, the spinner lookups inside restore listeners and the UI-thread
     * post after a Drive download can reach the inflated layout.
     */
    private View rootView   = null;
    /**
     * A new client is built by each Drive import click and by each onBackupFinished, replacing the
     * previous one; onActivityResult reconnects whichever client is current after a connection
     * resolution.
     */
    private GoogleApiClient driveClient;
    /**
     * The temporary zip waiting to be uploaded to Drive; cancelPending deletes it and resets it to
     * null after an upload succeeds or fails.
     */
    private File backupFile = null;
    /**
     * Built once in onCreateView and shared by export, restore and cancelPending; calls on it are
     * wrapped in try blocks because it is still null before the view exists.
     */
    private AlertDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before any getString call or inflation in this method, so these happen after the
        // language is reapplied.
        AppSettings.getInstance().reapplyLanguage(getActivity());

        // Basic metrics
        DisplayMetrics metrics = new DisplayMetrics();
        // Only the density is used, to convert the 20 dp dialog padding into pixels.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Prepare progress
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
        // With cancelable false the user can't dismiss the dialog; it closes only through the
        // cancel() calls in the callbacks and in cancelPending.
        builder.setCancelable(false);

        LinearLayout contentView = new LinearLayout(getActivity());
        // A weight sum of 1, with the text given width 0 and weight 1 below, lets the text fill
        // all the width left of the spinner wheel.
        contentView.setWeightSum(1);

        // Prepare layout for the progress dialog.
        ViewGroup.LayoutParams fullWidthParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.weight = 1.0f;
        progressParams.gravity = Gravity.CENTER_VERTICAL;
        contentParams.gravity = Gravity.CENTER_VERTICAL;

        // For example, at density 2.0 this gives 40 px on each side of the progress bar.
        int padding = (int)(metrics.density * 20);
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        progressParams.setMargins(padding, padding, padding, padding);

        TextView textView = new TextView(getActivity());
        textView.setText(getString(R.string.backup_processing));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF222222);

        contentView.addView(progressBar, progressParams);
        contentView.addView(textView, contentParams);
        builder.setView(contentView);
        progressDialog = builder.create();

        rootView = inflater.inflate(R.layout.main_fragment_backup, null);

        // Internal help
        rootView.findViewById(R.id.backup_internal_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder q = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
                q.setTitle(R.string.backup_export_internal);
                q.setMessage(R.string.backup_export_internal_help);
                q.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                    }
                });
                q.show();

            }
        });

        // Make backup and save it onto external storage
        rootView.findViewById(R.id.backup_export_sd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Write backup
                BackupWriter wtr = new BackupWriter(callbacks, false);
                wtr.start();

            }
        });

        // Make backup and save it onto GoogleDrive
        rootView.findViewById(R.id.backup_export_gd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupWriter wtr = new BackupWriter(callbacks, true);
                wtr.start();
            }
        });

        // Load and restore backup from external storage
        rootView.findViewById(R.id.backup_import_sd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Falls back to the external storage root and switches to the backups directory
                // only when that directory already exists.
                String initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                // Check if backup directory exists
                File backupDir = StorageFiles.getDirectory(getActivity(), "backups");
                if (backupDir.exists()) {
                    initialPath = backupDir.getAbsolutePath();
                }

                new com.a.a.a.a.a_2()
                        .a(getActivity())
                        .a(initialPath)
                        .a(new com.a.a.a.a.a_2.a_3() {
                            @Override
                            public void a(String path, File pathFile) {

                                try {
                                    // ArrayAdapter item ids equal positions, so the cast id is 0
                                    // or 1, matching the sync and restore descriptions in the
                                    // spinner listener below.
                                    Spinner typeSpin = (Spinner)rootView.findViewById(R.id.backup_restore_type);
                                    BackupRestorer res = new BackupRestorer(getActivity(),
                                                                           callbacks,
                                                                           new FileInputStream(pathFile),
                                                                           true,
                                                                           (int)typeSpin.getSelectedItemId());
                                    res.startBackup();
                                } catch (Exception e) {
                                    // Any failure here, including a file that can't be opened,
                                    // shows the same generic restore error.
                                    showErrorDialog(R.string.backup_restore_error_title, R.string.backup_restore_error);
                                }

                            }
                        }).a().b();

            }
        });

        // Load and restore backup from Google Drive
        rootView.findViewById(R.id.backup_import_gd).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Must be set before connect() because onConnected picks the upload or restore
                // branch from this field.
                mode = MODE_GOOGLE_RESTORE;
                driveClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks(BackupFragment.this)
                        .addOnConnectionFailedListener(BackupFragment.this)
                        .build();
                driveClient.connect();
            }
        });

        // Each checkbox starts from the stored "Cloud" preference; every default is true except
        // photos and videos, which default to false.
        FileSharedPreferences prefs = FileSharedPreferences.getInstance(getActivity(), "Cloud");
        ((CheckBox)rootView.findViewById(R.id.backup_type_internal_data)).setChecked(prefs.getBoolean("BACKUP_INTERNAL_DATA", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_notes)).setChecked(prefs.getBoolean("BACKUP_NOTES", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_bookmarks)).setChecked(prefs.getBoolean("BACKUP_BOOKMARKS", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_recordings)).setChecked(prefs.getBoolean("BACKUP_RECORDINGS", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_myapps)).setChecked(prefs.getBoolean("BACKUP_MYAPPS", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_playlists)).setChecked(prefs.getBoolean("BACKUP_PLAYLISTS", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_paints)).setChecked(prefs.getBoolean("BACKUP_PAINTS", true));
        ((CheckBox)rootView.findViewById(R.id.backup_type_photos)).setChecked(prefs.getBoolean("BACKUP_PHOTOS", false));
        ((CheckBox)rootView.findViewById(R.id.backup_type_videos)).setChecked(prefs.getBoolean("BACKUP_VIDEOS", false));
        ((CheckBox)rootView.findViewById(R.id.backup_type_todos)).setChecked(prefs.getBoolean("BACKUP_TODOS", true));

        // Types of restoring
        Spinner restoreTypes = (Spinner)rootView.findViewById(R.id.backup_restore_type);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.restoreTypes, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        restoreTypes.setAdapter(adapter);
        restoreTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                TextView restoreTypeDesc = (TextView)rootView.findViewById(R.id.backup_restore_type_desc);
                // Only positions 0 and 1 change the description; any other position leaves the
                // previous text.
                if (position == 0) {
                    restoreTypeDesc.setText(getString(R.string.backup_restore_type_sync_desc));
                    restoreTypeDesc.setTypeface(restoreTypeDesc.getTypeface(), Typeface.NORMAL);
                }

                if (position == 1) {
                    restoreTypeDesc.setText(getString(R.string.backup_restore_type_restore_desc));
                    restoreTypeDesc.setTypeface(restoreTypeDesc.getTypeface(), Typeface.NORMAL);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ViewTints.tintButtonById(rootView, R.id.backup_export_sd, 0xFF016CB2);
        ViewTints.tintButtonById(rootView, R.id.backup_export_gd, 0xFF016CB2);
        ViewTints.tintButtonById(rootView, R.id.backup_import_sd, 0xFF016CB2);
        ViewTints.tintButtonById(rootView, R.id.backup_import_gd, 0xFF016CB2);

        // Display ads
        if (InterstitialAds.isAdsEnabled()) {
            // Catches Error as well as Exception, so a failure inside the ads library can't stop
            // the view from being returned.
            try {
                AdView mAdView = (AdView)rootView.findViewById(R.id.adView);
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Upload path: backupFile was set by onBackupFinished before connecting.
        if (mode == MODE_GOOGLE_SEND) {

            // The result arrives asynchronously; everything after it runs inside this callback.
            Drive.DriveApi.newDriveContents(driveClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override public void onResult(DriveApi.DriveContentsResult result) {

                    // On failure, cancelPending hides the progress dialog and deletes the
                    // temporary zip.
                    if (!result.getStatus().isSuccess()) {
                        showErrorMessage(R.string.backup_error_google_drive_send);
                        cancelPending();
                        return;
                    }

                    OutputStream outputStream = result.getDriveContents().getOutputStream();

                    try {
                        // Writes the whole local zip into the new Drive contents before the
                        // create-file dialog is built from those contents.
                        FileUtils.copyFile(backupFile, outputStream);
                    } catch (IOException e1) {
                        showErrorMessage(R.string.backup_error_google_drive_send);
                        cancelPending();
                        return;
                    }

                    // The title drops the "-google-drive" marker, so a file named
                    // "backup-google-drive.zip" is saved as "backup.zip".
                    MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                            .setMimeType("application/zip")
                            .setTitle(backupFile.getName().replace("-google-drive", "")).build();

                    IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder()
                            .setInitialMetadata(metadataChangeSet)
                            .setInitialDriveContents(result.getDriveContents())
                            .build(driveClient);
                    try {
                        // Set before launching so that deliverActivityResult can route
                        // RC_GOOGLE_SEND_PROJECT back to this instance.
                        pendingFragment = BackupFragment.this;
                        getActivity().startIntentSenderForResult(intentSender, RC_GOOGLE_SEND_PROJECT, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        showErrorMessage(R.string.backup_error_google_drive_send);
                        cancelPending();
                    }

                    // Runs whether or not the launch succeeded; the create-file activity already
                    // holds its intent sender.
                    driveClient.disconnect();
                }
            });

        }

        // Separate from the send branch; since mode holds one value, at most one branch runs per
        // connection.
        if (mode == MODE_GOOGLE_RESTORE) {

            // Let's load backup file choose activity
            try {
                // The picker is limited to zip files, matching the MIME type used on upload.
                IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                        .setMimeType(new String[]{ "application/zip" }).build(driveClient);

                pendingFragment = BackupFragment.this;
                getActivity().startIntentSenderForResult(intentSender, C_LOAD_PROJECT_CODE, null, 0, 0, 0);
            } catch (Exception e) {
                // A picker failure is only logged; the user sees no dialog.
                FaLog.warn("Exception in picker.", e);
            }

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection ends the current flow and cleans up the temporary file and the
        // progress dialog.
        cancelPending();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // A resolvable failure, such as a needed sign-in or consent, launches the resolution; its
        // result returns as RC_GOOGLE_CONNECT and then reconnects.
        if (result.hasResolution()) {
            try {
                pendingFragment = BackupFragment.this;
                result.startResolutionForResult(getActivity(), RC_GOOGLE_CONNECT);
            } catch (Exception e) {
                showErrorMessage(R.string.backup_error_google_drive_connect);
                cancelPending();
            }
        } else {

            // The error dialog uses request code 0, which onActivityResult does not handle.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
            cancelPending();
        }
    }

    /**
     * Instance constants selecting which Drive flow onConnected runs.
     */
    private final byte MODE_NONE             = 0;
    private final byte MODE_GOOGLE_SEND      = 1;
    private final byte MODE_GOOGLE_RESTORE   = 2;

    /**
     * Assigned only where a Drive client is built and never reset to MODE_NONE, so a reconnect
     * after resolution repeats the last flow.
     */
    private byte mode               = MODE_NONE;
    /**
     * The request codes derived from 7700 are 7701, 7702 and 7703, distinct from the 8820 used for
     * donations.
     */
    private static final int RC_GOOGLE             = 7700;
    private static final int RC_GOOGLE_CONNECT     = RC_GOOGLE + 1;
    private static final int RC_GOOGLE_SEND_PROJECT= RC_GOOGLE + 2;
    private final static int C_LOAD_PROJECT_CODE  = RC_GOOGLE + 3;

    /**
     * Each step has its own try block so that a null dialog can't stop the file deletion; a null
     * backupFile throws inside the second try and is ignored.
     */
    private void cancelPending() {
        try { progressDialog.cancel(); } catch (Exception e) {}
        try { backupFile.delete(); backupFile = null; } catch (Exception e) {}

    }

    /**
     * Clears the field after forwarding, so a later result arriving with no new pending fragment
     * is dropped.
     */
    public static void deliverActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingFragment != null) {
            pendingFragment.onActivityResult(requestCode, resultCode, data);
            pendingFragment = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // After a successful resolution the same client is connected again, and onConnected
        // resumes the flow stored in mode.
        if (requestCode == RC_GOOGLE_CONNECT) {

            if (resultCode == Activity.RESULT_OK) {
                try {
                    driveClient.connect();
                } catch (Exception e) {
                    showErrorMessage(R.string.backup_error_google_drive_connect);
                    cancelPending();
                }
            } else {
                showErrorMessage(R.string.backup_error_google_drive_connect);
                cancelPending();
            }
        }

        // Cleanup runs before the message in both cases, so the temporary zip is deleted whether
        // or not the user saved it to Drive.
        if (requestCode == RC_GOOGLE_SEND_PROJECT) {
            cancelPending();

            if (resultCode == Activity.RESULT_OK) {
                showErrorMessage(R.string.backup_success_google_drive);
            } else {
                showErrorMessage(R.string.backup_error_google_drive_send);
            }

        }
        if (requestCode == BackupFragment.C_LOAD_PROJECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // The picker returns the chosen file's DriveId under this extra.
                DriveId driveId = data.getParcelableExtra("response_drive_id");
                // Shown before the asynchronous open; the failure paths below hide it again
                // through callbacks.hideProgress.
                progressDialog.show();

                DriveFile file = driveId.asDriveFile();
                // This no-op listener is only there to fill the required open() argument.
                DriveFile.DownloadProgressListener progressListener = new DriveFile.DownloadProgressListener() {
                    @Override public void onProgress(long bytesDown, long bytesExpected) { }
                };
                file.open(driveClient, DriveFile.MODE_READ_ONLY, progressListener).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            callbacks.hideProgress();
                            showErrorDialog(R.string.backup_restore_error_title, R.string.backup_restore_error_gdrive);
                            return;
                        }

                        try {
                            // A fixed cache name, so each Drive restore overwrites the previous
                            // downloaded copy.
                            final File cacheFile = new File(StorageFiles.getCacheDir(getActivity()), "fa-gd-cache.zip");

                            // Copy to local storage
                            FileOutputStream fos = new FileOutputStream(cacheFile);
                            // The copy finishes on this thread before the runnable is posted, so
                            // the restorer reads a complete local file.
                            IOUtils.copy(result.getDriveContents().getInputStream(), fos);

                            // Restore from the local copy on the UI thread
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Do the restore here.
                                    Spinner typeSpin = (Spinner) rootView.findViewById(R.id.backup_restore_type);
                                    BackupRestorer restorer = null;
                                    try {
                                        // Uses the same restorer setup as the external-storage
                                        // restore, reading the cached copy with the restore type
                                        // taken from the spinner.
                                        restorer = new BackupRestorer(getActivity(),
                                                callbacks,
                                                new FileInputStream(cacheFile),
                                                true,
                                                (int) typeSpin.getSelectedItemId());
                                    } catch (FileNotFoundException e) {
                                        callbacks.hideProgress();
                                        showErrorDialog(R.string.backup_restore_error_title, R.string.backup_restore_error);
                                        return;
                                    }

                                    restorer.startBackup();
                                }
                            });

                        } catch (Exception e) {
                            callbacks.hideProgress();
                            showErrorDialog(R.string.backup_restore_error_title, R.string.backup_restore_error);
                        }
                    }
                });

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Also used for success messages; any exception, such as getString throwing while the fragment
     * is detached, is swallowed.
     */
    private void showErrorMessage(int messageResource) {
        try {
            String msg = getString(messageResource);
            showMessage(msg);
        } catch (Exception ex) {}
    }

    private void showErrorDialog(int titleResource, int messageResource) {
        try {
            String title = getString(titleResource);
            String msg = getString(messageResource);
            showDialog(title, msg, null);
        } catch (Exception ex) {}
    }

    private void showMessage(String message) {
        try {
            showDialog(null, message, null);
        } catch (Exception ex) {}
    }

    /**
     * A null title falls back to the menu_backup title. If the dialog can't be built, okPressed
     * still runs, so the caller's continuation is not lost.
     */
    private void showDialog(String title, String message, final Runnable okPressed) {

        // Prepare dialog for errors
        try {
            final AlertDialog.Builder errBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);

            if (title == null) {
                errBuilder.setTitle(R.string.menu_backup);
            } else {
                errBuilder.setTitle(title);
            }
            errBuilder.setMessage(message);
            errBuilder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if (okPressed != null) {
                        okPressed.run();
                    }
                    di.dismiss();
                }
            });
            errBuilder.show();
        } catch (Exception e1) {
            if (okPressed != null) {
                okPressed.run();
            }
        }

    }

    /**
     * The UI bridge given to BackupWriter and BackupRestorer; each method forwards to a fragment
     * helper or field, so all of their output becomes dialogs.
     */
    private BackupWriter.BackupUi callbacks = new BackupWriter.BackupUi() {

        @Override
        public void showProgress() {
            try { progressDialog.show(); } catch (Exception e) {}
        }

        @Override
        public void hideProgress() {
            try { progressDialog.cancel(); } catch (Exception e) {}
        }

        @Override
        public void showToast(String message) {
            // Despite the name, the message is shown as a dialog, not a toast.
            BackupFragment.this.showMessage(message);
        }

        @Override
        public void showMessage(int message) {
            showErrorMessage(message);
        }

        @Override
        public void showMessage(int titleResource, int messageResource) {
            showErrorDialog(titleResource, messageResource);
        }

        @Override public void showDialog(String title, String message, Runnable okRunnable) {
            BackupFragment.this.showDialog(title, message, okRunnable);
        }

        @Override public View getRootView() {
            return rootView;
        }

        @Override public Context getContext() {
            return getActivity();
        }

        // Stores the finished zip and connects a fresh client in send mode; the upload continues
        // in onConnected.
        @Override public void onBackupFinished(File tmpZipToSend) {
            backupFile = tmpZipToSend;

            mode = MODE_GOOGLE_SEND;
            driveClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(BackupFragment.this)
                    .addOnConnectionFailedListener(BackupFragment.this)
                    .build();
            driveClient.connect();

        }

        // Delegates to cancelPending, so it hides progress and deletes any pending zip.
        @Override public void cleanUp() {
            cancelPending();
        }
    };

}
