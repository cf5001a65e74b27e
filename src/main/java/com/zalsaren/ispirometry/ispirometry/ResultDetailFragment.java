/*
 * Shows and edits the note and six symptom levels of the trial row returned by
 * getFirstTrialRowCursor. onCreateView reads that row's _id, note and comma-separated symptoms
 * into fields. onStart paints each symptom image from the symptoms array, and each tap on a
 * symptom container advances that symptom's level through setSymptoms. onPause writes the level
 * array and the note EditText back to the database with updateTrialNote, so edits are stored
 * whenever the fragment pauses, including when the done button opens ResultFragment.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsaren.ispirometry.R;

public class ResultDetailFragment extends Fragment {

    private EditText note;
    private long _id;
    /**
     * Level per symptom, kept in 0..3 by setSymptoms; index i matches the views
     * FRDcontainerSympt0i and FRDimgSympt0i.
     */
    private int[] symptoms = new int[6];

    public ResultDetailFragment() {        /* Empty constructor */    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        View rootView = inflater.inflate(R.layout.fragment_result_detail, container, false);

        Cursor cursor;
        cursor = MainActivity.mA.db.getFirstTrialRowCursor();

        // The cursor must be moved to the first row before columns are read; the _id read here is
        // the key that onPause later updates.
        cursor.moveToFirst();
        _id = cursor.getLong(cursor.getColumnIndex("_id"));
        final TextView txtId = rootView.findViewById(R.id.FRDtext2);
        note = rootView.findViewById(R.id.FRDnote);

        //set data
        txtId.setText("#" + String.valueOf(_id));
        note.setText(cursor.getString(cursor.getColumnIndex("note")));
        // A null symptoms column, or one with fewer than six parts, gives six zeros here; see
        // convertStringToSymptoms.
        symptoms = convertStringToSymptoms(cursor.getString(cursor.getColumnIndex("symptoms")));
        cursor.close();

        //set OnClickListener
        rootView.findViewById(R.id.FRDcontainerSympt00).setOnClickListener(imgSymptom00_Click);
        rootView.findViewById(R.id.FRDcontainerSympt01).setOnClickListener(imgSymptom01_Click);
        rootView.findViewById(R.id.FRDcontainerSympt02).setOnClickListener(imgSymptom02_Click);
        rootView.findViewById(R.id.FRDcontainerSympt03).setOnClickListener(imgSymptom03_Click);
        rootView.findViewById(R.id.FRDcontainerSympt04).setOnClickListener(imgSymptom04_Click);
        rootView.findViewById(R.id.FRDcontainerSympt05).setOnClickListener(imgSymptom05_Click);

        rootView.findViewById(R.id.FRDimgDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.mA.openFragment(new ResultFragment(), 1, getString(R.string.Results));
            }
        });

        // When graphic is false, cursorDetailPosition on the main activity is reset to 0.
        if(!MainActivity.mA.graphic) MainActivity.mA.cursorDetailPosition = 0;

        return rootView;
    }

    @Override
    public void onStart() {
        // Runs after onCreateView, so getView() is available; passing init true paints each image
        // from the loaded levels without changing them.
        super.onStart();

        //INIT SYMPOTMS
        for (int i = 0; i < 6; i++) setSymptoms(i, true);
    }


    /**
     * Finds the image view for a symptom number, advances its level when init is false, then sets
     * the background mipmap that matches the level. A tap cycles 0→1→2→3→0, so a symptom at 3 goes
     * back to 0. The callers in this class pass only 0..5.
     */
    private void setSymptoms(int number, Boolean init){
        ImageView img_symptoms = getView().findViewById(R.id.FRDimgSympt00);

        switch (number){
            case 0:  img_symptoms = getView().findViewById(R.id.FRDimgSympt00); break;
            case 1:  img_symptoms = getView().findViewById(R.id.FRDimgSympt01); break;
            case 2:  img_symptoms = getView().findViewById(R.id.FRDimgSympt02); break;
            case 3:  img_symptoms = getView().findViewById(R.id.FRDimgSympt03); break;
            case 4:  img_symptoms = getView().findViewById(R.id.FRDimgSympt04); break;
            case 5:  img_symptoms = getView().findViewById(R.id.FRDimgSympt05); break;
        }

        if(!init){
            if(symptoms[number] == 3) symptoms[number] = 0;
            else symptoms[number]++;
        }

        switch (symptoms[number]){
            case 0:  img_symptoms.setBackgroundResource(R.mipmap.symptoms00); break;
            case 1:  img_symptoms.setBackgroundResource(R.mipmap.symptoms01); break;
            case 2:  img_symptoms.setBackgroundResource(R.mipmap.symptoms02); break;
            case 3:  img_symptoms.setBackgroundResource(R.mipmap.symptoms03); break;
        }


    }

    /**
     * The six listeners differ only in the index they pass to setSymptoms.
     */
    View.OnClickListener imgSymptom00_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(0, false);
        }
    };

    View.OnClickListener imgSymptom01_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(1, false);
        }
    };

    View.OnClickListener imgSymptom02_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(2, false);
        }
    };

    View.OnClickListener imgSymptom03_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(3, false);
        }
    };

    View.OnClickListener imgSymptom04_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(4, false);
        }
    };

    View.OnClickListener imgSymptom05_Click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            setSymptoms(5, false);
        }
    };

    @Override
    public void onPause() {
        // Saving happens before super.onPause, so the note text and levels reach the database each
        // time the fragment leaves the foreground; levels {0,1,2,3,0,1} are stored as
        // "0,1,2,3,0,1".
        MainActivity.mA.db.updateTrialNote(_id, note.getText().toString(), convertSymptomsToString(symptoms));

        super.onPause();
    }

    /**
     * Joins the values with commas and no trailing comma; an empty array gives an empty string.
     */
    private String convertSymptomsToString(int[] value){
        char c=',';
        String s="";

        for (int i = 0; i < value.length; i++){
            s += value[i];
            if(i < value.length -1) s += c;
        }

        return s;
    }


    /**
     * Parses the first six comma-separated integers, so "3,0,1,2,0,0" gives {3,0,1,2,0,0}. Null or
     * fewer than six parts gives all zeros, and extra parts are ignored. A part that is not an
     * integer makes Integer.parseInt throw NumberFormatException.
     */
    private int[] convertStringToSymptoms(String value){
        int[] syntoms = new int[6];

        if(value == null)  return syntoms;

        String[] parts = value.split(",");

        if(parts.length < 6) return syntoms;

        for (int i = 0; i < 6 ; i++){
            syntoms[i] = Integer.parseInt(parts[i]);
        }

        return syntoms;
    }
}
