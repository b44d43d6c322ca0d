/*
 * Shows one image in a floating window with zoom through SubsamplingScaleImageView, and steps to
 * the previous or next image in the same folder. getView turns the appData path into a Uri and
 * loads it. For a file Uri whose parent folder exists, it calls scanFolder to find the
 * neighbouring images and fill the "n / total" label. The prev and next buttons swap the image,
 * update currentUri and rescan, so these fields follow the image on screen. The context menu
 * either returns to the image selector or shares currentUri.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.Arrays;

public class ImageViewerApp extends AppWindowBase {

    /**
     * Neighbours of the shown image as found by scanFolder. A null neighbour makes its button do
     * nothing.
     */
    private File previousFile = null;
    private File nextFile = null;
    private Uri currentUri = null;
    private TextView countLabel = null;
    /**
     * Folder being browsed. It is set only in getView when the parent folder exists, and every
     * rescan reuses it.
     */
    private File currentDir = null;
    private View navPanel = null;

    @Override
    public String getInternalForBackButton() {
        return "image_selector";
    }

    @Override
    public WindowMenu getContextMenu() {

        WindowMenu menu = new WindowMenu(getContext(), this);
        MenuItem2 i1 = new MenuItem2(6, getContext().getString(R.string.app_imageviewer_select_file)).setExtra(0);
        MenuItem2 i2 = new MenuItem2(5, getContext().getString(R.string.app_imageviewer_share)).setExtra(1);

        menu.addItem(i1);
        menu.addItem(i2);
        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        // Items are told apart only by their extra: 0 launches the image_selector app and closes
        // this window, 1 shares the image.
        if(item.getExtra() == 0) {

            try {

                Intent i22= new Intent(getContext(), FloatingService.class);
                i22.putExtra("APPID", "image_selector");
                getContext().startService(i22);

                closeWindow();

            } catch(Exception e) {

            }

        }

        if(item.getExtra() == 1) {

            try {

                String link = getWindowSettings().appData;
                if(!link.contains("://")) {
                    link = "file://" + link;
                }

                Intent i = new Intent();
                // The share sends currentUri, so after prev or next it shares the image now on
                // screen, not the one the window opened with.
                i.setAction(Intent.ACTION_SEND);
                i.setType("image/*");
                i.putExtra(Intent.EXTRA_STREAM, currentUri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent i2 = Intent.createChooser(i, getContext().getResources().getString(R.string.common_sharevia));
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i2);

                // The window is minimized rather than closed while the chooser is shown.
                getWindow().minimize();

            } catch(Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void destroy() {

    }

    @Override
    public String getCurrentDescription() {

        String link = currentUri.toString();
        int linkPos = link.lastIndexOf("/");
        if(linkPos != -1) {
            link = link.substring(linkPos+1);
        }

        return link;
    }

    /**
     * Rebuilds the neighbours and the counter for currentFile, counting images in sorted order.
     * index is currentFile's 1-based position, prevFile is the last image before it and nextFile
     * the first image after it. With a.jpg, b.png and c.gif, and b.png current, the label reads "2
     * / 3", prev is a.jpg and next is c.gif. If currentFile is not found, index stays 0 and
     * prevFile ends as the last image, giving "0 / 3".
     */
    public void scanFolder(File path, File currentFile) {

        boolean foundCur = false;
        int index = 0;
        int counter = 0;
        File prevFile = null;
        // This local shadows the field of the same name, which is why the result is written to
        // this.nextFile further down.
        File nextFile = null;

        File[] files = path.listFiles();

        // listFiles returns null when the path is not a readable directory. The panel is then
        // hidden and the neighbour fields keep their earlier values.
        if(files == null) {

            hidePanel();

        } else {

            // Sorting by pathname gives a fixed order, so prev and next step through the folder
            // the same way on every rescan.
            Arrays.sort(files);

            for (File file : files) {
                if (file.isFile()) {
                    String fn = file.getName().toLowerCase();
                    if(fn.endsWith(".png") || fn.endsWith("jpg") || fn.endsWith(".jpeg") || fn.endsWith(".gif") || fn.endsWith(".bmp") || fn.endsWith(".webp")) {

                        counter++;
                        // This check runs before the current file is matched, so the current file
                        // is never taken as its own next.
                        if(foundCur && nextFile == null) {
                            nextFile = file;
                        }

                        Log.e("FILE", file + " vs " + currentFile);
                        if(file.equals(currentFile)) {
                            foundCur = true;
                            index = counter;
                        }

                        // Once the current file is found, prevFile stops updating and keeps the
                        // image just before it.
                        if(!foundCur) {
                            prevFile = file;
                        }

                    }
                }
            }

            previousFile = prevFile;
            this.nextFile = nextFile;

            if(countLabel != null) {
                countLabel.setText(index + " / " + counter);
            }

            // The panel appears only when at least one neighbour exists, so a single-image folder
            // hides it.
            if(previousFile == null && this.nextFile == null) {
                hidePanel();
            } else {
                showPanel();
            }

        }

    }

    private void hidePanel() {
        if(navPanel != null) {
            navPanel.setVisibility(View.GONE);
        }
    }

    private void showPanel() {
        if(navPanel != null) {
            navPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView() {

        String link = getWindowSettings().appData;
        if(!link.contains("://")) {
            link = "file://" + link;
        }
        currentUri = Uri.parse(link);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_19_view, null);

        // full view
        final SubsamplingScaleImageView imageView = view.findViewById(R.id.imageView);
        // EXIF orientation shows photos the way their metadata says to rotate them, and zoom is
        // capped at 10x.
        imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        imageView.setImage(ImageSource.uri(link));
        imageView.setMaxScale(10f);

        // navigation panel
        countLabel = view.findViewById(R.id.app19_show);
        navPanel = view.findViewById(R.id.app19_panel);

        final Button btnPrev = view.findViewById(R.id.app19_prev);
        final Button btnNext = view.findViewById(R.id.app19_next);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the neighbour, points currentUri at it for the description and for
                // sharing, then rescans so the new neighbours and count replace the old ones. A
                // neighbour only exists after scanFolder ran on currentDir, so currentDir is set
                // here.
                if(previousFile != null) {
                    imageView.setImage(ImageSource.uri("file://"+ previousFile.getAbsolutePath()));
                    currentUri = Uri.parse("file://" + previousFile.getAbsolutePath());
                    scanFolder(currentDir, previousFile);
                    // Refreshes the window list so it picks up the new file name from
                    // getCurrentDescription.
                    ActiveWindowsApp.refresh(true);
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nextFile != null) {
                    imageView.setImage(ImageSource.uri("file://" + nextFile.getAbsolutePath()));
                    currentUri = Uri.parse("file://" + nextFile.getAbsolutePath());
                    scanFolder(currentDir, nextFile);
                    ActiveWindowsApp.refresh(true);
                }
            }
        });

        // get current file, scan folder, set indexes
        if(link.startsWith("file://")) {
            // The parent folder is everything before the last slash, e.g. "/sdcard/Pics/a.jpg"
            // gives "/sdcard/Pics". With no slash, the name itself is used.
            String fileName = link.substring("file://".length());
            File currentFile = new File(fileName);
            int ind = fileName.lastIndexOf("/");
            String parentFolder = ind != -1 ? fileName.substring(0, ind) : fileName;
            File currentDir = new File(parentFolder);
            if(currentDir.exists()) {
                this.currentDir = currentDir;
                scanFolder(currentDir, currentFile);
            } else {
                hidePanel();
            }
        }else {
            // Links with any other scheme are not listed as a folder, so navigation stays hidden.
            hidePanel();
        }

        return view;

    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(300, 300, true);
    }
}
