/*
 * Binds rows of a cursor of saved test sessions into swipeable list items, with a delete action
 * revealed by the swipe. Each item shows the date, the quality, the record number and six measured
 * values. The date is parsed from the dateTimeSession column and shown in the locale date format
 * followed by HH:mm. Deleting goes through DbManager by the row's _id and, on success, requeries
 * the same cursor and refreshes the list.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.zalsaren.ispirometry.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.zalsaren.ispirometry.ispirometry.MainActivity.mA;

public class ResultAdapter extends CursorAdapter {

    float tresholdValue;

    private DbManager dbManager;
    /**
     * Tracks each row's open or closed swipe state by record id, so recycled views show the
     * correct state.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public ResultAdapter(Context context, Cursor c, int flags,DbManager db) {
        super(context, c, 0);
        dbManager = db;
        // Opening one row's swipe closes any other row that is open.
        viewBinderHelper.setOpenOnlyOne(true);

    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.resut_item, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvDateTime = view.findViewById(R.id.RIdate);
        // Extract properties from cursor
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat stf_time = new SimpleDateFormat("HH:mm");

        try {
            // A parse failure is ignored, which leaves whatever text the recycled view already
            // had.
            Date date = sdf.parse(cursor.getString(cursor.getColumnIndex("dateTimeSession")));

            tvDateTime.setText(DateFormat.getDateInstance().format(date) + " " + stf_time.format(date));
        } catch (Exception e) {
        }

        int quality = cursor.getInt(cursor.getColumnIndex("quality"));
        TextView tvQuality = view.findViewById(R.id.RIquality);

        // The quality text comes from MainActivity's mapping of the stored quality code.
        tvQuality.setText(mA.getQualityMessage(quality));

        TextView tvID = view.findViewById(R.id.RI_ID);

        tvID.setText("#"+cursor.getString(cursor.getColumnIndex("_id")));

        TextView tvFvc = view.findViewById(R.id.RI_FVCvalue);

        tvFvc.setText(String.format( "%.2f", cursor.getFloat(cursor.getColumnIndex("fvc"))));

        TextView tvFev1 = view.findViewById(R.id.RI_FEV1value);

        tvFev1.setText(String.format( "%.2f", cursor.getFloat(cursor.getColumnIndex("fev1"))));

        TextView tvFev6 = view.findViewById(R.id.RI_FEV6value);

        tvFev6.setText(String.format( "%.2f", cursor.getFloat(cursor.getColumnIndex("fev6"))));

        TextView tvFev1_fvc = view.findViewById(R.id.RI_FEV1_FVCvalue);

        // FEV1/FVC and PEF show no decimals; the other values show two.
        tvFev1_fvc.setText(String.format( "%.0f", cursor.getFloat(cursor.getColumnIndex("fev1_fvc"))));

        TextView tvFef2575 = view.findViewById(R.id.RI_FEF2575value);

        tvFef2575.setText(String.format( "%.2f", cursor.getFloat(cursor.getColumnIndex("fef2575"))));

        TextView tvPef = view.findViewById(R.id.RI_PEFvalue);

        tvPef.setText(String.format( "%.0f", cursor.getFloat(cursor.getColumnIndex("pef"))));

        final SwipeRevealLayout swipeLayout = view.findViewById(R.id.RI_swipeLayout);
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Binding by _id instead of position keeps the swipe state with its record when rows shift
        // after a delete.
        viewBinderHelper.bind(swipeLayout,String.valueOf(id) );
        MaterialRippleLayout delete_button = view.findViewById(R.id.RI_deleteLayout);
        // The id and cursor are captured when the row is bound. The requery reloads the shared
        // cursor so the deleted row disappears. When delete returns false, nothing on screen
        // changes.
        delete_button.setOnClickListener(v -> {
            //Occhio ad eliminare voglio avere notifica di risposta!!
            //true si tutto ok, false c'è stato qualche errore
            boolean isdeleted = dbManager.delete(id);
            if(isdeleted == true) {
                cursor.requery();
                notifyDataSetChanged();
            }

        });
    }

    @Override
    public Object getItem (int position)
    {
        // Moves the adapter's single cursor and returns it, so the caller must read the row before
        // anything moves the cursor again.
        getCursor().moveToPosition(position);
        return getCursor();
    }
}
