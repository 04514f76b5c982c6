// Stand-in for the file chooser library's ChooserDialog, which no reachable registry serves. It
// lists a real folder, opens folders on a tap and goes up through "..", and reports the chosen
// file (in folder mode the folder shown when OK is pressed). With enableMultiple each tapped file
// is reported and the dialog stays open until OK.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public interface OnBackPressedListener {
        void onBackPressed(AlertDialog dialog);
    }

    static final String UP = "..";

    final Context context;
    final int themeResId;
    boolean dirOnly;
    boolean allowHidden;
    boolean multiple;
    String title;
    String okLabel;
    String cancelLabel;
    File startFolder;
    File folder;
    Result chosenListener;
    OnBackPressedListener backPressedListener;
    OnBackPressedListener lastBackPressedListener;
    DialogInterface.OnClickListener negativeButtonListener;
    DialogInterface.OnDismissListener dismissListener;
    DialogInterface.OnCancelListener cancelListener;
    AlertDialog dialog;
    ListView list;
    final ArrayList<File> entries = new ArrayList<>();

    public ChooserDialog(Context context) {
        this(context, 0);
    }

    public ChooserDialog(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    public ChooserDialog withStringResources(String title, String ok, String cancel) {
        this.title = title;
        this.okLabel = ok;
        this.cancelLabel = cancel;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile);
        startFolder = file.isDirectory() ? file : file.getParentFile();
        return this;
    }

    public ChooserDialog enableMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        chosenListener = listener;
        return this;
    }

    public ChooserDialog withOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
        return this;
    }

    public ChooserDialog withOnLastBackPressedListener(OnBackPressedListener listener) {
        lastBackPressedListener = listener;
        return this;
    }

    public ChooserDialog withNegativeButtonListener(DialogInterface.OnClickListener listener) {
        negativeButtonListener = listener;
        return this;
    }

    public ChooserDialog withOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public ChooserDialog build() {
        list = new ListView(context);
        list.setOnItemClickListener((parent, view, position, id) -> onEntry(entries.get(position)));
        dialog = new AlertDialog.Builder(context, themeResId)
                .setTitle(title)
                .setView(list)
                .setPositiveButton(okLabel, (d, which) -> {
                    if (dirOnly && chosenListener != null) {
                        chosenListener.onChoosePath(folder.getAbsolutePath(), folder);
                    }
                })
                .setNegativeButton(cancelLabel, negativeButtonListener)
                .setOnDismissListener(dismissListener)
                .setOnCancelListener(cancelListener)
                .setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP && onBack())
                .create();
        open(startFolder);
        return this;
    }

    public AlertDialog show() {
        dialog.show();
        return dialog;
    }

    void open(File newFolder) {
        folder = newFolder;
        entries.clear();
        if (folder.getParentFile() != null) {
            entries.add(new File(UP));
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if ((allowHidden || !file.isHidden()) && (file.isDirectory() || !dirOnly)) {
                    entries.add(file);
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (File entry : entries) {
            names.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        }
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
    }

    void onEntry(File entry) {
        if (entry.getPath().equals(UP)) {
            open(folder.getParentFile());
        } else if (entry.isDirectory()) {
            open(entry);
        } else if (chosenListener != null) {
            chosenListener.onChoosePath(entry.getAbsolutePath(), entry);
            if (!multiple) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Back goes up a folder; in the start folder it closes the dialog. A listener given for either
     * case takes its place.
     */
    boolean onBack() {
        boolean last = folder.equals(startFolder) || folder.getParentFile() == null;
        OnBackPressedListener listener = last ? lastBackPressedListener : backPressedListener;
        if (listener != null) {
            listener.onBackPressed(dialog);
        } else if (last) {
            dialog.cancel();
        } else {
            open(folder.getParentFile());
        }
        return true;
    }
}
