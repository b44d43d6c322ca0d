/*
 * Lists a directory into a sorted, filterable ListView and reports navigation and file clicks to a
 * FileBrowserListener. createView must run first, because it inflates the layout, wires the filter
 * text box and installs the first FileAdapter. After that, navigateTo, navigateToFile,
 * onEntryClicked and setShowHidden each replace the adapter with one built from listDirectory.
 * listDirectory wraps each File in a FileEntry, which reads the outer showHidden and filter fields
 * when it is built to decide its visibility, and sorts the name into video, image, document and
 * audio by extension. FileAdapter sorts the entries, reapplies the current filter text and loads
 * image thumbnails off the UI thread through ThumbnailTask.
 */
package com.selvalix.android.flapps.apps.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class FileBrowser {

    /**
     * Pass this as the constructor filter to show every file type; because it is null, the filter
     * check in FileEntry reduces to filter != null.
     */
    public static final String NO_FILTER = null;

    private ListView listView;
    /**
     * Each FileEntry reads this when it is built, so a change only shows after a new listing,
     * which setShowHidden triggers.
     */
    private boolean showHidden = false;
    private Context context = null;
    private FileBrowserListener listener = null;
    /**
     * A value of "video", "audio", "image" or "docs" hides files of any other kind; any other
     * non-null value hides nothing, and directories are never filtered by it.
     */
    private String filter = NO_FILTER;
    /**
     * Holds the last listed directory, which setShowHidden lists again in place.
     */
    private String currentPath = null;
    private LayoutInflater inflater = null;
    /**
     * Set by createView; the FileAdapter constructor reads its text, so no adapter may be built
     * before createView has run.
     */
    private EditText filterInput = null;

    /**
     * Keeps the arguments and fetches the inflater; no view exists until createView is called.
     */
    public FileBrowser(Context context, FileBrowserListener listener, String filter) {

        this.context = context;
        this.listener = listener;
        this.filter = filter;

        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Builds the unsorted visible entries of path: a ".." entry for the parent unless path has no
     * parent (as for "/"), then each child that FileEntry marks visible. The listener is told of
     * the change before listing, even when the directory turns out to be unreadable; in that case
     * listFiles returns null and the result holds at most the ".." entry.
     */
    public List<FileEntry> listDirectory(String path) {

        listener.onDirectoryChanged(path);

        File parent = new File(path);

        List<FileEntry> newList = new LinkedList<FileEntry>();

        if (parent.getParent() != null)
            newList.add(new FileEntry("..", parent.getParentFile()));

        File[] dirEntries = parent.listFiles();

        if (dirEntries != null) {
            for (File f : dirEntries) {
                FileEntry e = new FileEntry(f);
                if (e.isVisible()) newList.add(e);
            }
        }

        return newList;
    }

    // Create view
    //////////////

    public View createView(String path) {

        // Inflated with no parent, so the caller must attach the returned view itself.
        View content = inflater.inflate(R.layout.app_20_filemgr_main, null);

        listView = (ListView) content.findViewById(R.id.app20_list);

        filterInput = (EditText) content.findViewById(R.id.app20_filter);
        filterInput.setVisibility(View.VISIBLE);

        filterInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank or whitespace-only text clears the filter with null; otherwise the
                // untrimmed text is matched, so "  ab" needs the leading spaces in the name. The
                // cast reaches FileAdapter's own getFilter.
                if(s.toString().trim().length()==0) {
                    ((ArrayAdapter) listView.getAdapter()).getFilter().filter(null);
                } else {
                    ((ArrayAdapter) listView.getAdapter()).getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.currentPath = path;

        // filterInput must already be assigned above, because the adapter constructor reads its
        // text.
        FileAdapter adapter = new FileAdapter(context, listDirectory(path));
        listView.setAdapter(adapter);

        return content;
    }

    /**
     * Replaces the adapter with a fresh listing of path; listView must exist, so createView has to
     * run first. The filter text stays in the box, and the new adapter applies it again.
     */
    public void navigateTo(String path) {

        this.currentPath = path;
        FileAdapter adapter = new FileAdapter(context, listDirectory(path));
        listView.setAdapter(adapter);
    }

    /**
     * Works like navigateTo but takes a File and lists its absolute path.
     */
    public void navigateToFile(File file) {

        this.currentPath = file.getAbsolutePath();
        FileAdapter adapter = new FileAdapter(context, listDirectory(file.getAbsolutePath()));
        listView.setAdapter(adapter);
    }

    // Decodes the image with a sample size that grows while both halved dimensions stay at least the given size
    public static Bitmap loadThumbnail(String fileName, int size) {

        final int maxSize = size;

        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into o, without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName,o);
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;
        // Example with size 64 and a 1000x800 image: 500x400 gives scale 2, 250x200 gives scale 4
        // and 125x100 gives scale 8. Then 62 is below 64, so the loop stops, and the second decode
        // samples every 8th pixel, giving about 125x100.
        while (true) {
            // If the bounds decode fails, outWidth and outHeight are -1, so the loop stops at once
            // with scale 1.
            if (width_tmp/2<maxSize || height_tmp/2<maxSize) break;
            width_tmp/=2; height_tmp/=2;
            scale*=2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The scale is always a power of two; decodeFile returns null if the file cannot be
        // decoded.
        o2.inSampleSize=scale;
        return BitmapFactory.decodeFile(fileName, o2);
    }

    // Event Processing
    //////////////////////////

    public void onEntryClicked(final FileEntry entry) {

        // Directories and the ".." entry replace the list with that path's listing. For a file,
        // each matching kind callback fires, then onFileSelected with whether any kind matched. A
        // ".gif" name is both video and image, so both callbacks fire, while a ".zip" only reaches
        // onFileSelected with false.
        if (entry.isDirectory() || entry.isUp()) {

            currentPath = entry.getPath();
            listView.setAdapter(new FileAdapter(context, listDirectory(entry.getPath())));

        } else {

            if (entry.isVideo()) listener.onVideoFile(entry.getPath());
            if (entry.isImage()) listener.onImageFile(entry.getPath());
            if (entry.isDocument()) listener.onDocumentFile(entry.getPath());
            if (entry.isAudio()) listener.onAudioFile(entry.getPath());

            // The non-short-circuit | simply ORs the four flags, since each getter is a plain
            // field read.
            listener.onFileSelected(entry.getPath(), entry.isVideo()|entry.isImage()|entry.isDocument()|entry.isAudio());
        }
    }

    /**
     * Visibility is fixed when FileEntry objects are built, so the current directory is listed
     * again with the new setting. Before createView there is no list, and only the field changes.
     */
    public void setShowHidden(boolean showHidden) {

        this.showHidden = showHidden;

        if (listView != null) {
            FileAdapter adapter = new FileAdapter(context, listDirectory(currentPath));
            listView.setAdapter(adapter);
            listView.invalidate();
        }

    }

    /**
     * Decodes a thumbnail for path in doInBackground on a worker thread, then sets it on the
     * ImageView in onPostExecute on the UI thread. A null bitmap from a failed decode is passed on
     * unchanged.
     */
    public static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView imageView = null;
        private String path = null;

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }

        public ThumbnailTask(ImageView view, String p) {

            imageView = view;
            path = p;
        }

        protected Bitmap decodeThumbnail(Void... v) {

            FaLog.info("Starting ImageTask for {}", path);

            // 64 is the size that both halved dimensions must stay at or above in loadThumbnail's
            // scaling loop.
            return loadThumbnail(path, 64);
        }

        protected void showThumbnail(Bitmap thumb) {

            FaLog.info("Finishing ImageTask for {}", path);

            imageView.setImageBitmap(thumb);
        }
    }

    /**
     * Shows one listing. sortedEntries always holds the full sorted set, while the adapter's
     * visible items are whatever the current filter leaves of it.
     */
    private class FileAdapter extends ArrayAdapter<FileEntry> {

        private TreeSet<FileEntry> sortedEntries = null;

        public FileAdapter(Context context, List<FileEntry> list) {

            super(context, android.R.layout.simple_list_item_1, list);

            // Sort order is the ".." entry first, then directories, then files, each group by
            // lowercase name, so "b.txt" comes before "C.txt".
            sortedEntries = new TreeSet<FileEntry>(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {

                    FileEntry a = (FileEntry) o1;
                    FileEntry b = (FileEntry) o2;

                    return compareEntries(a, b);
                }

                public int compareEntries(FileEntry a, FileEntry b) {

                    // The up check comes first so ".." leads, even though its directory flag is
                    // false.
                    if (a.isUp()) return -1;
                    if (b.isUp()) return +1;
                    if (a.isDirectory() && !b.isDirectory()) return -1;
                    if (!a.isDirectory() && b.isDirectory()) return +1;

                    return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
                }

            });

            // The sorted copy is taken before clear() empties the adapter's contents, and then
            // refills them in sorted order.
            sortedEntries.addAll(list);

            clear();
            addAll(sortedEntries);

            // Reapplies whatever is in the filter box, so a new listing opens already filtered,
            // using the same blank-text rule as the text watcher.
            if(filterInput.getText().toString().trim().length()==0) {
                getFilter().filter(null);
            } else {
                getFilter().filter(filterInput.getText().toString());
            }
        }

        /**
         * Returns a new Filter on each call, and each works on sortedEntries. Per the Filter
         * contract, performFiltering runs off the UI thread and publishResults runs on it.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    clear();

                    // A null constraint yields results with no values, which restores the full
                    // sorted list.
                    if(results==null || results.values==null) {
                        addAll(sortedEntries);
                    } else {
                        addAll((ArrayList<FileEntry>) results.values);
                    }

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint != null) {
                        ArrayList<FileEntry> tmp = new ArrayList<FileEntry>();
                        for(FileEntry fe:sortedEntries) {
                            // The ".." entry always survives. Other entries match when their
                            // lowercase name contains the lowercase constraint, so "do" keeps
                            // "Downloads" and "notes.doc". Iterating the TreeSet keeps the sorted
                            // order.
                            if (fe.up || fe.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                tmp.add(fe);
                            }
                        }
                        results.values = tmp;
                        results.count = tmp.size();
                    }
                    return results;
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final FileEntry entry = getItem(position);

            FaLog.info("GETVIEW for {}", entry.getPath());

            View item = null;

            // A new row is inflated on every call, with image files using their own layout; both
            // layouts must provide the ids looked up below.
            if (entry.isImage()) {
                item = inflater.inflate(R.layout.app_20_filemgr_item, null);
            } else {
                item = inflater.inflate(R.layout.app_01_allapps_oneapp, null);
            }

            item.findViewById(R.id.app1_favourite).setVisibility(View.GONE);

            TextView name = (TextView) item.findViewById(R.id.app1_name);
            name.setText(entry.getName());

            ImageView icon = (ImageView) item.findViewById(R.id.app1_icon);

            if (item.getTag()!=null) {
                try {
                    ((ThumbnailTask)item.getTag()).cancel(true);
                    item.setTag(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The first matching kind picks the icon, so a ".gif", flagged as both video and
            // image, gets the video icon and no thumbnail. Only entries that reach the image
            // branch start a ThumbnailTask.
            if (entry.isDirectory()) {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifFolder));
            } else
            if (entry.isUp()) {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifUp));
            } else
            if (entry.isVideo()) {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifVideo));
            } else
            if (entry.isImage()) {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifImage));

                try {

                    // The generic image drawable set above stays until the task replaces it, and
                    // the task is stored as the row's tag.
                    ThumbnailTask task = new ThumbnailTask(icon, entry.getPath());
                    item.setTag(task);
                    task.execute();

                } catch (Exception e) {}

            } else
            if (entry.isDocument()) {
                // Documents ending in ".pdf" get their own icon; all other document types share
                // one.
                if (entry.getName().toLowerCase().endsWith(".pdf")) {
                    icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifPdf));
                } else {
                    icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifDoc));
                }
            } else
            if (entry.isAudio()) {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifAudio));
            } else {
                icon.setImageDrawable(ThemeUtils.getAttrDrawable(context, R.attr.ifFile));
            }

            // Only directories consume long clicks and report them; other rows return false, so
            // their long click is not handled.
            if (entry.isDirectory()) {
                item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        listener.onFolderLongClick(entry.getPath());
                        return true;
                    }
                });
            } else {
                item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        return false;
                    }
                });
            }

            // Each row routes its own click to onEntryClicked with the entry captured for this
            // row.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEntryClicked(entry);
                }
            });

            return item;
        }

    }

    /**
     * Holds one directory item or the ".." link. Its path, kind flags and visibility are fixed at
     * construction, from the file and from the outer showHidden and filter.
     */
    private class FileEntry {

        private String name = null;
        private String path = null;

        private boolean directory = false;
        private boolean up = false;
        private boolean visible = true;
        private boolean video = false;
        private boolean image = false;
        private boolean audio = false;
        private boolean document = false;

        /**
         * Builds the ".." entry: up is set and directory stays false, so click handling and
         * sorting rely on isUp.
         */
        public FileEntry(String name, File file) {
            this.name = name;
            // If getCanonicalPath throws, path stays null.
            try { path = file.getCanonicalPath(); } catch (Exception e) {}
            this.directory = false;
            this.up = true;
        }

        public FileEntry(File file) {
            this.name = file.getName();
            try { path = file.getCanonicalPath(); } catch (Exception e) {}
            this.directory = file.isDirectory();

            // A directory whose listFiles returns null, as for one that cannot be read, is hidden.
            // So is a dot-named directory, unless showHidden is set.
            if (this.directory) {
                if (file.listFiles() == null) {
                    visible = false;
                }

                if (visible) {
                    String name = file.getName().toLowerCase();
                    if (!showHidden) {
                        if (name.startsWith(".")) visible = false;
                    }
                }
            } else {
                // The name is lowercased once, so every extension test below ignores case. The
                // tests are independent, so one name can set several flags; for example ".3gp"
                // sets both video and audio.
                String name = file.getName().toLowerCase();
                if (!showHidden) {
                    if (name.startsWith(".")) visible = false;
                }

                // Analyze extensions
                //////////////////////

                // VIDEO
                //////////////////

                // 3GP ~
                if (name.endsWith(".3gp")) video = true;

                // 3G2 ~
                if (name.endsWith(".3g2")) video = true;

                // WEBM ~
                if (name.endsWith(".webm")) video = true;

                // MKV
                if (name.endsWith(".mkv")) video = true;
                // FLV
                if (name.endsWith(".flv")) video = true;
                // VOB
                if (name.endsWith(".vob")) video = true;
                // OGV
                if (name.endsWith(".ogv")) video = true;
                // GIF
                if (name.endsWith(".gif")) video = true;
                // GIFV
                if (name.endsWith(".gifv")) video = true;
                // AVI
                if (name.endsWith(".avi")) video = true;
                // MOV
                if (name.endsWith(".mov")) video = true;
                // WMV
                if (name.endsWith(".wmv")) video = true;
                // RM
                if (name.endsWith(".rm")) video = true;
                // ASF
                if (name.endsWith(".asf")) video = true;
                // MPG
                if (name.endsWith(".mpg")) video = true;
                // MPEG ~
                if (name.endsWith(".mpeg")) video = true;
                // MPE
                if (name.endsWith(".mpe")) video = true;
                // MPV
                if (name.endsWith(".mpv")) video = true;
                // MP2
                if (name.endsWith(".mp2")) video = true;
                // M2V
                if (name.endsWith(".m2v")) video = true;
                // MP4
                if (name.endsWith(".mp4")) video = true;
                // MP4
                if (name.endsWith(".mp4")) video = true;
                // m4v
                if (name.endsWith(".m4v")) video = true;

                // * * * pictures

                // jpg
                if (name.endsWith(".jpg")) image = true;
                // jpeg
                if (name.endsWith(".jpeg")) image = true;
                // png
                if (name.endsWith(".png")) image = true;
                // gif
                if (name.endsWith(".gif")) image = true;
                // bmp
                if (name.endsWith(".bmp")) image = true;

                // webp
                if (name.endsWith(".webp")) image = true;

                // * * * documents

                // * * * pdf
                if (name.endsWith(".pdf")) document = true;

                // * * * doc
                if (name.endsWith(".doc")) document = true;
                // * * * docx
                if (name.endsWith(".docx")) document = true;

                // * * * dotx
                if (name.endsWith(".dotx")) document = true;

                // * * * odt
                if (name.endsWith(".odt")) document = true;
                // * * * ott
                if (name.endsWith(".ott")) document = true;

                // * * * rtf
                if (name.endsWith(".rtf")) document = true;
                // * * * xps
                if (name.endsWith(".xps")) document = true;
                // * * * txt
                if (name.endsWith(".txt")) document = true;

                // * * * audio
                // * * * aac
                if (name.endsWith(".aac")) audio = true;
                // * * * aiff
                if (name.endsWith(".aiff")) audio = true;
                // * * * au
                if (name.endsWith(".au")) audio = true;
                // * * * ts
                if (name.endsWith(".ts")) audio = true;
                // * * * flac
                if (name.endsWith(".flac")) audio = true;
                // * * * amr
                if (name.endsWith(".amr")) audio = true;
                // * * * 3gp
                if (name.endsWith(".3gp")) audio = true;
                // * * * m4a
                if (name.endsWith(".m4a")) audio = true;
                // * * * mp3
                if (name.endsWith(".mp3")) audio = true;
                // * * * mid
                if (name.endsWith(".mid")) audio = true;
                // * * * ogg
                if (name.endsWith(".ogg")) audio = true;
                // * * * oga
                if (name.endsWith(".oga")) audio = true;
                // * * * wav
                if (name.endsWith(".wav")) audio = true;
                // * * * wm
                if (name.endsWith(".wm")) audio = true;
                // * * * wma
                if (name.endsWith(".wma")) audio = true;
                // * * * xm
                if (name.endsWith(".xm")) audio = true;
                // * * * mod
                if (name.endsWith(".mod")) audio = true;
                // * * * midi
                if (name.endsWith(".midi")) audio = true;

                // Visibility
                ///////////////////

                if (filter!=null && !filter.equals(FileBrowser.NO_FILTER)) {
                    // Only plain files reach this filter. With "video", a "song.mp3" entry becomes
                    // invisible, while a ".3gp" file, flagged as both video and audio, stays
                    // visible.
                    if (filter.equals("video") && !video) visible = false;
                    if (filter.equals("audio") && !audio) visible = false;
                    if (filter.equals("image") && !image) visible = false;
                    if (filter.equals("docs") && !document) visible = false;
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public boolean isDirectory() {
            return directory;
        }

        public boolean isUp() {
            return up;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isVideo() {
            return video;
        }

        public boolean isImage() {
            return image;
        }

        public boolean isAudio() {
            return audio;
        }

        public boolean isDocument() {
            return document;
        }

    }

}
