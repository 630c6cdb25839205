/*
 * Modal picker for files with given extensions. The constructor lists a starting directory, builds
 * an AlertDialog around that list and shows it at once. reloadEntries fills entries (a ".." row,
 * subdirectories and matching files, sorted) and selectableFiles (matching files only) for
 * currentDir; each directory tap changes currentDir, reloads and installs a fresh adapter. A file
 * tap hands a one-item list to FileSelectListener and closes the dialog. The positive button hands
 * over every matching file in the current directory and is shown only when there are at least two.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.utils.AndroidVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private List<File> entries = new ArrayList<>();
    private ArrayList<File> selectableFiles = new ArrayList<>();
    private File currentDir;
    private ListView listView;
    private FileFilter fileFilter;
    private String[] extensions;
    private FileSelectListener listener = null;
    private TextView pathView;
    private AlertDialog dialog;

    public FileChooserDialog(Context context, FileSelectListener fileSelectListener, String initialPath,
                             String[] fileExtensionFilter, String chooserTitle) {

        this.context = context;
        this.listener = fileSelectListener;

        // The field shares the caller's array, so the lowercasing below also changes the caller's
        // copy; later matching compares lowercased names against it.
        this.extensions = fileExtensionFilter;

        for (int i = 0; i < fileExtensionFilter.length; i++) {
            this.extensions[i] = this.extensions[i].toLowerCase();
        }

        // Directories always pass so navigation stays possible; files need a listed suffix.
        this.fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() || hasAllowedExtension(file.getName().toLowerCase());
            }
        };

        if (AndroidVersion.isKitKatOrHigher()) {
            context.getExternalFilesDirs(null);
        }

        // Without an initial path the listing starts at external storage.
        this.currentDir = initialPath != null ? new File(initialPath) : Environment.getExternalStorageDirectory();

        this.reloadEntries();

        FileListAdapter adapter = new FileListAdapter(android.R.layout.simple_list_item_1);

        pathView = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        pathView.setText(initialPath);

        TextView titleView = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        titleView.setAllCaps(true);
        titleView.setBackgroundColor(context.getResources().getColor(R.color.bottom_bar_color));
        titleView.setText(chooserTitle);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(titleView);
        // Custom title: a caption row above the current-path row that navigation updates.
        linearLayout.addView(pathView);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCustomTitle(linearLayout);
        dialogBuilder.setAdapter(adapter, this);

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogBuilder.setPositiveButton(R.string.add_all, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectAll();
            }
        });

        dialog = dialogBuilder.create();
        listView = dialog.getListView();
        // Replaces the list's click handling, so taps reach onItemClick rather than the builder's
        // onClick.
        listView.setOnItemClickListener(this);
        dialog.show();

        // Checked after show(), since AlertDialog buttons are only available once the dialog has
        // been created.
        if (selectableFiles.size() > 1) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both lists in place; the adapter reads entries directly, so a new adapter is set
     * after each reload.
     */
    private void reloadEntries() {
        this.entries.clear();
        this.selectableFiles.clear();

        File[] files = this.currentDir.listFiles(this.fileFilter);
        // A ".." row appears only when a parent exists and listing that parent returns non-null.
        if (this.currentDir.getParent() != null) {
            if (this.currentDir.getParentFile().listFiles() != null) {
                this.entries.add(new File(".."));
            }
        }

        if (files != null) {
            for (File file : files) {
                this.entries.add(file);
                if (file.isFile()) {
                    this.selectableFiles.add(file);
                }
            }
        }

        // Directories before files; within each group names compare case-insensitively, so "b.png"
        // sorts before "C.png".
        Collections.sort(this.entries, new Comparator() {
            public int compareFiles(File lhs, File rhs) {
                if ((lhs.isDirectory() && rhs.isDirectory()) || (lhs.isFile() && rhs.isFile())) {
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                } else {
                    return lhs.isFile() ? 1 : -1;
                }
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFiles((File) lhs, (File) rhs);
            }
        });
    }

    /**
     * Plain suffix test on the lowercased name: with extension "png", "Photo.PNG" passes as
     * "photo.png".
     */
    private boolean hasAllowedExtension(String filter) {
        for (String extension : this.extensions) {
            if (filter.endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Required by setAdapter; item taps arrive through onItemClick instead.
     */
    public void onClick(DialogInterface dialog, int which) {
    }

    public void onItemClick(AdapterView<?> arg0, View view, int which, long lb) {

        if (which < 0 || which >= this.entries.size()) {
            return;
        }
        File file = this.entries.get(which);
        if (file.isFile()) {
            ArrayList<File> result = new ArrayList<>();
            result.add(file);

            this.listener.onFilesSelected(result);
            this.dialog.cancel();
            return;
        }

        // The ".." row climbs to the parent; any other directory row descends into it.
        this.currentDir = this.entries.get(which).getName().equals("..") ? this.currentDir.getParentFile()
                : this.entries.get(which);

        pathView.setText(currentDir.getPath());

        this.reloadEntries();

        FileListAdapter fileListAdapter = new FileListAdapter(android.R.layout.simple_list_item_1);
        listView.setAdapter(fileListAdapter);

        if (selectableFiles.size() > 1) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Passes selectableFiles itself, not a copy, then closes the dialog.
     */
    private void selectAll() {
        this.listener.onFilesSelected(this.selectableFiles);
        this.dialog.cancel();
    }

    public interface FileSelectListener {
        void onFilesSelected(ArrayList<File> files);
    }

    public class FileListAdapter extends ArrayAdapter<File> {
        public FileListAdapter(int textViewResourceId) {
            super(context, textViewResourceId, entries);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setText(entries.get(position) == null ? ".." : entries.get(position).getName());
            return textView;
        }
    }
}
