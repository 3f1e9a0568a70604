/*
 * Lists the certificate exceptions stored in the settings database's allowed_certificates table
 * and lets the user delete them, either all at once or one at a time with a left swipe. The
 * adapter keeps no copy of the rows: getItemCount and onBindViewHolder each call
 * getAllowedCertificates, which reads the table afresh. Each deletion opens its own
 * SettingsDbHelper, deletes rows by _id, reports the count in a toast and closes the database. It
 * then notifies the adapter, so the list on screen is rebuilt from the table.
 */
package com.torberex.gma.monitor.settings;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;

import java.util.ArrayList;

public class ManageAllowedCertificatesActivity extends AppCompatActivity {

    /**
     * Non-static inner class so it can use the activity's layout inflater and
     * getAllowedCertificates; the row shown at a position is whatever the table query returns at
     * that index when it is asked.
     */
    private class AllowedCertificatesViewAdapter extends RecyclerView.Adapter<ManageAllowedCertificatesActivity.AllowedCertificatesViewAdapter.ViewHolder> {

        @NonNull
        @Override
        public ManageAllowedCertificatesActivity.AllowedCertificatesViewAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                final int viewType) {
            Log.v("public ViewHolder onCreateViewHolder(parent='", parent, "', viewType='", viewType, "')");

            // attachToRoot is false because the RecyclerView adds the item view to its parent
            // itself; the parent is passed only so the item's layout parameters are resolved
            // against it.
            final View view = getLayoutInflater().inflate(R.layout.gma_recycler_view_manage_allowed_certificates_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ManageAllowedCertificatesActivity.AllowedCertificatesViewAdapter.ViewHolder holder,
                final int position) {
            Log.v("public void onBindViewHolder(holder='", holder, "', position='", position, "')");

            // Rereads the whole table to get a single row; the position is an index into that
            // fresh list, in the order the query returns.
            final AllowedCertificate allowedCertificate = getAllowedCertificates().get(position);
            // Domain on the first line and name on the second; the same string is reused as the
            // dialog message below.
            final String content = allowedCertificate.getDomain() + "\n" + allowedCertificate.getName();
            holder.mTextView.setText(content);

            // Tapping a row only shows its details in a dialog whose single OK button dismisses
            // it; rows are removed only by swiping or by the clear-all button.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.v("public void onClick(v='", v, "')");

                    final AlertDialog alertDialogBuilder = new AlertDialog(ManageAllowedCertificatesActivity.this);

                    alertDialogBuilder.setMessage(content);
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return getAllowedCertificates().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mTextView;

            public ViewHolder(final View view) {
                super(view);
                Log.v("public ViewHolder(view='", view, "')");
                // Looked up once per holder so that binding needs no view search.
                mTextView = (TextView) view.findViewById(R.id.recyclerViewListItemTitleText);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

        setContentView(R.layout.gma_activity_manage_allowed_certificates);

        final AllowedCertificatesViewAdapter allowedCertificatesViewAdapter = new AllowedCertificatesViewAdapter();

        final Button okButton = findViewById(R.id.gmaManageAllowedCertificatesOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");

                finish();
            }
        });

        final Button clearAllButton = findViewById(R.id.gmaManageAllowedCertificatesClearAll);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");

                // A helper is opened for this click and closed at its end, independent of the ones
                // getAllowedCertificates opens.
                final SettingsDbHelper dbHelper = new SettingsDbHelper(ManageAllowedCertificatesActivity.this);
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                final ArrayList<AllowedCertificate> allowedCertificates = getAllowedCertificates();

                int numberOfRowsAffected = 0;

                // Deletes each row by its _id in a separate statement and adds up the number of
                // rows each delete reports.
                for (final AllowedCertificate allowedCertificate : allowedCertificates) {
                    final String selection = "_id = ?";
                    numberOfRowsAffected +=
                            db.delete("allowed_certificates",
                                    selection,
                                    new String[] {String.valueOf(allowedCertificate.getId())});
                }

                // Success means the summed count equals the number of rows read before the loop;
                // for example, three certificates that are all deleted give 3 == 3, and the
                // message shows "3". With an empty table both values are 0, so the success message
                // is shown with "0".
                if (numberOfRowsAffected == allowedCertificates.size()) {
                    Boast.showText(ManageAllowedCertificatesActivity.this,
                            getString(R.string.removed_allowed_certificates, String.valueOf(numberOfRowsAffected)),
                            Toast.LENGTH_SHORT);
                } else {
                    Boast.showText(ManageAllowedCertificatesActivity.this,
                            R.string.couldn_t_remove_allowed_certificates,
                            Toast.LENGTH_SHORT);
                }

                db.close();
                dbHelper.close();

                // Called after the database is closed; the adapter then reruns getItemCount and
                // the query, which find whatever rows remain, none if every delete succeeded.
                allowedCertificatesViewAdapter.notifyDataSetChanged();
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.gmaManageAllowedCertificatesRecyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(allowedCertificatesViewAdapter);

        // Drag directions are 0 and swipe directions are LEFT only, so dragging is disabled and
        // only a left swipe leads to onSwiped.
        final ItemTouchHelper.SimpleCallback removeItemCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder,
                    @NonNull final RecyclerView.ViewHolder target) {
                Log.v("public boolean onMove(recyclerView='", recyclerView, "', viewHolder='", viewHolder, "', target='", target, "')");

                // Moving items up and down is not supported.
                return false;
            }

            @Override
            public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int swipeDir) {
                Log.v("public void onSwiped(viewHolder='", viewHolder, "', swipeDir='", swipeDir, "')");

                final ManageAllowedCertificatesActivity.AllowedCertificatesViewAdapter.ViewHolder allowedCertificateViewHolder =
                        (ManageAllowedCertificatesActivity.AllowedCertificatesViewAdapter.ViewHolder) viewHolder;

                // The adapter position indexes a fresh query, which relies on the table order
                // being the same as when the row was bound.
                final int position = allowedCertificateViewHolder.getAdapterPosition();

                final AllowedCertificate allowedCertificate = getAllowedCertificates().get(position);

                final SettingsDbHelper dbHelper = new SettingsDbHelper(ManageAllowedCertificatesActivity.this);
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                final String selection = "_id = ?";
                final int numberOfRowsAffected =
                        db.delete("allowed_certificates",
                                selection,
                                new String[] {String.valueOf(allowedCertificate.getId())});

                // Only a count of exactly 1 is treated as success; 0, for example when the row has
                // already been removed, shows the failure message with the domain instead.
                if (numberOfRowsAffected == 1) {
                    Boast.showText(ManageAllowedCertificatesActivity.this,
                            getString(R.string.removed_allowed_certificates_from_url, String.valueOf(numberOfRowsAffected),
                                    allowedCertificate.getDomain()),
                            Toast.LENGTH_LONG);
                } else {
                    Boast.showText(ManageAllowedCertificatesActivity.this,
                            getString(R.string.couldn_t_remove_allowed_certificates_from_url, allowedCertificate.getDomain()),
                            Toast.LENGTH_LONG);
                }

                db.close();
                dbHelper.close();

                // Animates out just this position; later binds reread the table, so the rows after
                // it move up by one position.
                allowedCertificatesViewAdapter.notifyItemRemoved(position);
            }
        };

        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(removeItemCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Returns a new list holding every row's _id, name and domain, queried with no selection,
     * grouping or ordering; the cursor and the helper are both closed before it returns.
     */
    private ArrayList<AllowedCertificate> getAllowedCertificates() {
        final ArrayList<AllowedCertificate> allowedCertificates = new ArrayList<>();

        final SettingsDbHelper dbHelper = new SettingsDbHelper(this);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String[] projection = {
                "_id",
                "name",
                "domain",
        };

        final Cursor cursor = db.query("allowed_certificates",
                projection,
                null,
                null,
                null,
                null,
                null);

        // moveToFirst returns false on an empty table, leaving the list empty; otherwise the loop
        // reads rows until the cursor moves past the last one.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final AllowedCertificate allowedCertificate =
                        new AllowedCertificate(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("domain")));
                allowedCertificates.add(allowedCertificate);
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.close();

        return allowedCertificates;
    }
}
