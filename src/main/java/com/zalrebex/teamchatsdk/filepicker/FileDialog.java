/*
 * Runs a folder-browsing activity: onCreate reads the extension filter and start folder from the
 * intent, then showFolder rebuilds two parallel lists, mEntries with the File objects and the
 * adapter with their labels, so a tapped position maps straight to a File. Tapping a folder calls
 * showFolder again for it; tapping a file ends the activity through returnPath.
 */
package com.zalrebex.teamchatsdk.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.teamchatsdk.PrivateBaseActivity;
import com.zalrebex.teamchatsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * A simple file picker. It starts in "START_PATH" (default: external storage), lists its folders
 * and the files whose extension is in "FORMAT_FILTER" (all files when absent), and returns
 * RESULT_OK with the chosen file's absolute path under "RESULT_PATH". "SELECTION_MODE" 1 (open) is
 * the only mode; the file must exist.
 */
public class FileDialog extends PrivateBaseActivity {

    /**
     * Index-aligned with the adapter's rows; every add here must be paired with an adapter add in
     * the same order, or taps open the wrong entry.
     */
    private final ArrayList<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mEntryAdapter;
    private String[] mFormatFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.file_dialog_layout);
        setHomeButtonEnable(false);

        Intent intent = getIntent();
        mFormatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        String startPath = intent.getStringExtra("START_PATH");
        File startDir = startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory();

        mEntryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.file_dialog_list);
        listView.setAdapter(mEntryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = mEntries.get(position);
                if (entry.isDirectory()) {
                    showFolder(entry);
                } else {
                    returnPath(entry);
                }
            }
        });
        // A missing START_PATH, or one naming a file or a nonexistent folder, falls back to
        // external storage.
        showFolder(startDir.isDirectory() ? startDir : Environment.getExternalStorageDirectory());
    }

    /**
     * The parent folder comes first as "..", then folders, then matching files, each sorted by
     * name.
     */
    private void showFolder(File folder) {
        setTitle(folder.getAbsolutePath());
        mEntries.clear();
        mEntryAdapter.clear();
        File parent = folder.getParentFile();
        // The ".." row is left out at the root or when the parent can't be read, so browsing does
        // not climb into a folder it could not list.
        if (parent != null && parent.canRead()) {
            mEntries.add(parent);
            mEntryAdapter.add(getString(R.string.file_dialog_parent_folder));
        }
        // listFiles returns null for an unreadable folder or on an I/O error; the empty array
        // avoids a NullPointerException and the view shows just the parent row.
        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        // File.compareTo compares path names, case-sensitively on Android, so "Zeta" sorts before
        // "alpha".
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory() && !child.isHidden()) {
                mEntries.add(child);
                mEntryAdapter.add(child.getName() + "/");
            }
        }
        for (File child : children) {
            if (child.isFile() && !child.isHidden() && matchesFilter(child.getName())) {
                mEntries.add(child);
                mEntryAdapter.add(child.getName());
            }
        }
        mEntryAdapter.notifyDataSetChanged();
    }

    private boolean matchesFilter(String fileName) {
        if (mFormatFilter == null || mFormatFilter.length == 0) {
            return true;
        }
        String name = fileName.toLowerCase(Locale.US);
        for (String extension : mFormatFilter) {
            // Extensions are given without the dot: a filter of {"PDF"} becomes ".pdf", matching
            // "Report.PDF" but neither a file named just "pdf" nor "notes.pdf.txt".
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
