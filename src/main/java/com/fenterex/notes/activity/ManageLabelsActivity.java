/*
 * Edits the label list held in DBManager. Adding trims the typed name, refuses an empty one and
 * stores a new Label with id 0. Tapping a row opens a dialog: OK renames that label under its id,
 * and Delete removes it. After each change refreshList rebuilds the ListView from mTagsList, which
 * keeps row positions equal to list indexes for the tap handler.
 */
package com.fenterex.notes.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;


import com.fenterex.notes.DBManager;
import com.fenterex.notes.Label;
import com.fenterex.notes.R;
import com.fenterex.notes.Utils;

import java.util.ArrayList;

/**
 * Lists the labels of the shared DBManager and adds, renames and deletes them there, so the main
 * screen sees the changes in mTagsList when it comes back. Tapping a label offers rename and
 * delete.
 */
public class ManageLabelsActivity extends BaseActivity {

    DBManager mDBManager;
    ListView mListView;
    EditText mNewLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_2);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_labels);
        // This manager's mTagsList is both the source of the rows and the list a tapped row is
        // looked up in.
        mDBManager = DBManager.getIntance(this);
        mNewLabel = (EditText) findViewById(R.id.new_label);
        mListView = (ListView) findViewById(R.id.labels_list);
        findViewById(R.id.add_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, a name made only of spaces counts as empty and is refused
                // with the label_empty toast.
                String name = mNewLabel.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Utils.showToast(ManageLabelsActivity.this, R.string.label_empty);
                    return;
                }
                // The new Label gets id 0 and the trimmed name. The field is cleared for the next
                // entry before the list is rebuilt.
                mDBManager.addTag(new Label(0, name));
                mNewLabel.setText("");
                refreshList();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is a valid index only while mTagsList keeps the order refreshList last
                // showed. Each change in this screen calls refreshList right after its DBManager
                // call.
                showLabelDialog(mDBManager.mTagsList.get(position));
            }
        });
        refreshList();
    }

    /**
     * Rows follow the order of mTagsList, so a row's position is the label's index there.
     */
    private void refreshList() {
        ArrayList<String> names = new ArrayList<String>();
        for (Label label : mDBManager.mTagsList) {
            names.add(label.mName);
        }
        // A new adapter is set each time rather than notifying the old one, because names is a
        // fresh copy of the label names.
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void showLabelDialog(final Label label) {
        final EditText input = new EditText(this);
        input.setText(label.mName);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_rename)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Utils.showToast(ManageLabelsActivity.this, R.string.label_empty);
                            // The dialog still closes when this returns, so an empty rename is
                            // dropped and the old name stays.
                            return;
                        }
                        // A new Label carries the tapped label's id with the new name; the tapped
                        // object itself is not changed.
                        mDBManager.updateTag(new Label(label.mId, name));
                        refreshList();
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is deleted without a second confirmation, and its row goes
                        // away at refreshList.
                        mDBManager.deleteTag(label);
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
