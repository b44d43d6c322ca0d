/*
 * Callbacks from FileBrowser: per-kind notices and onFileSelected for a clicked file, directory
 * changes, and folder long clicks.
 */
package com.selvalix.android.flapps.apps.filebrowser;

public interface FileBrowserListener {

    void onVideoFile(String path);

    void onImageFile(String path);

    void onAudioFile(String path);

    void onDocumentFile(String path);

    void onDirectoryChanged(String path);

    void onFileSelected(String path, boolean hasSelectableFiles);

    void onFolderLongClick(String path);
}
