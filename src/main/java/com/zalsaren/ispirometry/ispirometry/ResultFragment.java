/*
 * Shows the list of stored trials and a summary built from the best trial, the patient and the
 * most severe symptoms of the first trial row. onCreateView binds a ResultAdapter to the trials
 * cursor, which is also kept on MainActivity.mA.cursorDetail. It registers an observer that
 * returns to StartTestFragment once no records remain, or otherwise redraws the summary through
 * setupBestTrialUI. Tapping a row records its trial number in cursorDetailPosition, and the edit
 * button opens ResultDetailFragment for notes. The options menu exports a PDF, starts a new test,
 * or, after confirmation, deletes all data, resets the patient and its saved preferences, and
 * opens PatientFragment.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsaren.ispirometry.MirDataTypes.Patient;
import com.zalsaren.ispirometry.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultFragment extends Fragment {

    ListView list;


    public ResultFragment() {
        /* Empty constructor */
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_result, container, false);

        Cursor cursor = null;
        // If getTrialsCursor throws, the bare layout is returned with no adapter, listeners,
        // options menu or summary.
        try {
            cursor = MainActivity.mA.db.getTrialsCursor();
        } catch (Exception e) {  return rootView; }

        // The same cursor the adapter reads is shared with the main activity.
        MainActivity.mA.cursorDetail = cursor;

        list = rootView.findViewById(R.id.ListView);
        ResultAdapter cursorAdapter = new ResultAdapter(
                getActivity().getBaseContext(), cursor, 0, MainActivity.mA.db);
        list.setAdapter(cursorAdapter);
        // Runs on each adapter data change. With zero records the screen switches to
        // StartTestFragment; otherwise the summary is rebuilt from the current best and first
        // trials.
        cursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if(MainActivity.mA.db.getNumRecord() == 0){
                    MainActivity.mA.openFragment(new StartTestFragment(), 0,
                            getResources().getString(R.string.Test ), false);
                }else setupBestTrialUI(rootView);
            }
        });



        rootView.findViewById(R.id.RESimgEdit).setOnClickListener(view -> {
            MainActivity.mA.openFragment(new ResultDetailFragment(), 1,
                    getResources().getString(R.string.Notes ));
        });

        list.setOnItemClickListener((AdapterView<?> parent, final View view, int position,
                                     long id) -> {
            TextView tvID = view.findViewById(R.id.RI_ID);
            String stid = tvID.getText().toString();
            // The row's RI_ID text has the form "#12"; stripping "#" gives trial id 12. Text that
            // is not an integer after stripping makes parseInt throw.
            int trialId = Integer.parseInt(stid.replace("#", ""));

            MainActivity.mA.cursorDetailPosition = trialId;

        });


        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        setupBestTrialUI(rootView);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items already in the menu, so it holds only the items from R.menu.main.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.share_result:
                // Both date bounds on the main activity are cleared before exportPDF is called.
                MainActivity.mA.dateStart = null;
                MainActivity.mA.dateEnd = null;
                MainActivity.mA.exportPDF();
                return true;
            case R.id.new_test:
                MainActivity.mA.openFragment(new StartTestFragment(), 0,
                        getResources().getString(R.string.Test));
                return true;
            case R.id.add_patient:
                // Whatever the add_patient id suggests, this dialog is the delete-data
                // confirmation: Continue wipes the stored data and patient settings, and Cancel
                // only closes it.
                final Dialog dialog = new Dialog(MainActivity.mA);
                dialog.setContentView(R.layout.dialog_delete_data);


                // Back or a tap outside cannot dismiss the dialog; only the two buttons close it.
                dialog.setCancelable(false);


                ImageView imgContinue = dialog.findViewById(R.id.dialogImgContinue);
                imgContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Order of the reset: all data is deleted, the in-memory patient is
                        // replaced by a blank one with gender -1, then the same blank values are
                        // written to preferences so the two agree.
                        MainActivity.mA.db.deleteAll();
                        Calendar c = Calendar.getInstance();
                        MainActivity.myPatient = new Patient(c.getTime(), 0, 0, -1, 0, "");

                        // Write in Preferences
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("stringDate", "");
                        editor.putString("name", "");
                        editor.putInt("ethnicity", 0);
                        editor.putFloat("weight", 0);
                        editor.putFloat("height", 0);
                        editor.putInt("gender", -1);

                        // commit writes synchronously and returns whether the write succeeded.
                        editor.commit();

                        // Marks the settings as not valid just before PatientFragment is opened.
                        MainActivity.settingsAreOK = false;

                        MainActivity.mA.openFragment(new PatientFragment(), 2,
                                getResources().getString(R.string.Patient));

                        dialog.dismiss();
                    }
                });


                ImageView imgCancel = dialog.findViewById(R.id.dialogImgCancel);
                imgCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Fills the rings, values, grade, patient details and symptom summary. The spirometry values
     * come from the best trial row; the note, name and symptoms come from the first trial row.
     */
    private void setupBestTrialUI(View view){
        Cursor cursor;
        cursor = MainActivity.mA.db.getBestTrialRowCursor();

        double fev6 = cursor.getDouble(cursor.getColumnIndex("fev6"));
        // Each value is shown as a rounded percentage of its predicted value: fev6 of 3.2 with
        // predicted_fev6 of 4.0 gives round(80.0) = 80. The rings use 100 as their maximum and the
        // text shows the same integer.
        int fev6Int = (int)(Math.round((fev6/ MainActivity.predicted_fev6) * 100));
        double fev1 = cursor.getDouble(cursor.getColumnIndex("fev1"));
        int fev1Int = (int)(Math.round((fev1/ MainActivity.predicted_fev1) * 100));
        double fev1_fvc = cursor.getDouble(cursor.getColumnIndex("fev1_fvc"));
        int fev1_fvcInt = (int)(Math.round((fev1_fvc/ MainActivity.predicted_fev1_fvc) * 100));

        ((CircleDisplay)view.findViewById(R.id.RESimgRing1)).showValue(fev6Int, 100f, true);
        ((CircleDisplay)view.findViewById(R.id.RESimgRing2)).showValue(fev1Int, 100f, true);
        ((CircleDisplay)view.findViewById(R.id.RESimgRing3)).showValue(fev1_fvcInt, 100f, true);
        ((TextView)view.findViewById(R.id.RESfev6Value)).setText(String.valueOf(fev6Int));
        ((TextView)view.findViewById(R.id.RESfev1Value)).setText(String.valueOf(fev1Int));
        ((TextView)view.findViewById(R.id.RESfev1fvcValue)).setText(String.valueOf(fev1_fvcInt));
        ((TextView)view.findViewById(R.id.RESqualityGradeLetter)).setText(MainActivity.mA.getQualityGrade());
        cursor.close();

        // The note, name and symptoms below come from the first trial row, not from the best
        // trial.
        cursor = MainActivity.mA.db.getFirstTrialRowCursor();

        ((TextView)view.findViewById(R.id.RESnote)).setText(cursor.getString(cursor.getColumnIndex("note")));
        ((TextView)view.findViewById(R.id.RESpatientName)).setText(cursor.getString(cursor.getColumnIndex("name")));
        ((TextView)view.findViewById(R.id.RESyears)).setText(String.format("%.0f", MainActivity.myPatient.getAge()) + " " + getString(R.string.years));
        // In metric, weight and height are shown in kg and cm; otherwise they are converted with
        // kg×2.20462 and cm×0.393701, so 70 kg shows as "154.32 lbs" and 170 cm shows as "66.93
        // in".
        if(MainActivity.getUnit() == MainActivity.Unit.Metric){
            ((TextView)view.findViewById(R.id.RESwValue)).setText( String.format("%.2f", MainActivity.myPatient.getWeigth()) + " kg");
            ((TextView)view.findViewById(R.id.REShValue)).setText( String.format("%.2f", MainActivity.myPatient.getHeigth()) + " cm");
        }else {
            ((TextView)view.findViewById(R.id.RESwValue)).setText( String.format("%.2f", (MainActivity.myPatient.getWeigth() * 2.20462)) + " lbs");
            ((TextView)view.findViewById(R.id.REShValue)).setText( String.format("%.2f", (MainActivity.myPatient.getHeigth() * 0.393701)) + " in");
        }
        // Any gender other than GENDER_MALE, including the -1 set on reset, is shown as Female.
        if(MainActivity.myPatient.getGender() == Patient.GENDER_MALE) ((TextView)view.findViewById(R.id.RESgValue)).setText(getString(R.string.Male));
        else ((TextView) view.findViewById(R.id.RESgValue)).setText(getString(R.string.Female));

        //SYMPTOMS
        int[] symptoms = MainActivity.mA.convertStringToSymptoms(cursor.getString(cursor.getColumnIndex("symptoms")));
        cursor.close();
        // Up to three symptom indices are chosen by severity: level-3 symptoms first in index
        // order, then level 2, then level 1. The start and mid slots get an icon and a short name,
        // and end only decides whether the continuation marker shows. A value of -1 means no
        // symptom was chosen for that slot.
        int numSymptomStart = -1;
        int numSymptomMid = -1;
        int numSymptomEnd = -1;

        int startLevel = 0;
        int midLevel = 0;

        for (int i = 0; i < 6; i++){
            if(symptoms[i] == 3){
                if(numSymptomStart == -1){
                    numSymptomStart = i;
                    startLevel = 3;
                }
                else if(numSymptomMid == -1){
                    numSymptomMid = i;
                    midLevel = 3;
                }
                else if(numSymptomEnd == -1) numSymptomEnd = i;
                else break;
            }
        }


        // Lower-level passes run only while a slot is still empty. Example: {1,3,0,2,3,1} gives
        // start 1 and mid 4 at level 3 from the first pass, end 3 from this pass, and the level-1
        // pass is skipped.
        if(numSymptomStart == -1 || numSymptomMid == -1 || numSymptomEnd == -1){
            for (int i = 0; i < 6; i++){
                if(symptoms[i] == 2 && (i != numSymptomStart && i != numSymptomMid && i != numSymptomEnd  )){
                    if(numSymptomStart == -1) {
                        numSymptomStart = i;
                        startLevel = 2;
                    }
                    else if(numSymptomMid == -1){
                        numSymptomMid = i;
                        midLevel = 2;
                    }
                    else if(numSymptomEnd == -1) numSymptomEnd = i;
                    else break;
                }
            }
        }

        // Last pass, filling any slots that are still empty with level-1 symptoms, again in index
        // order.
        if(numSymptomStart == -1 || numSymptomMid == -1 || numSymptomEnd == -1){
            for (int i = 0; i < 6; i++){
                if(symptoms[i] == 1 && (i != numSymptomStart && i != numSymptomMid && i != numSymptomEnd  )){
                    if(numSymptomStart == -1) {
                        numSymptomStart = i;
                        startLevel = 1;
                    }
                    else if(numSymptomMid == -1){
                        numSymptomMid = i;
                        midLevel = 1;
                    }
                    else if(numSymptomEnd == -1) numSymptomEnd = i;
                    else break;
                }
            }
        }


        TextView tv_symptomTxt00 = view.findViewById(R.id.RESSympt00);
        ImageView img_symptomsImg00 = view.findViewById(R.id.RESimgSympt00);

        // startLevel stays 0 when no symptom filled the slot, so the icon falls back to symptoms00
        // and getSymptomsNameShort is then given -1.
        if(startLevel == 3) img_symptomsImg00.setImageResource(R.mipmap.symptoms03);
        if(startLevel == 2) img_symptomsImg00.setImageResource(R.mipmap.symptoms02);
        if(startLevel == 1) img_symptomsImg00.setImageResource(R.mipmap.symptoms01);
        if(startLevel == 0) img_symptomsImg00.setImageResource(R.mipmap.symptoms00);

        tv_symptomTxt00.setText(MainActivity.mA.getSymptomsNameShort(numSymptomStart));

        TextView tv_symptomTxt01 = view.findViewById(R.id.RESSympt01);
        ImageView img_symptomsImg01 = view.findViewById(R.id.RESimgSympt01);

        if(midLevel == 3) img_symptomsImg01.setImageResource(R.mipmap.symptoms03);
        if(midLevel == 2) img_symptomsImg01.setImageResource(R.mipmap.symptoms02);
        if(midLevel == 1) img_symptomsImg01.setImageResource(R.mipmap.symptoms01);
        if(midLevel == 0) img_symptomsImg01.setImageResource(R.mipmap.symptoms00);

        tv_symptomTxt01.setText(MainActivity.mA.getSymptomsNameShort(numSymptomMid));

        TextView tv_symptContinue = view.findViewById(R.id.RESSymptContinue);

        // The marker shows only when a third symptom was found beyond the two displayed.
        if(numSymptomEnd >= 0) tv_symptContinue.setVisibility(View.VISIBLE);
        else tv_symptContinue.setVisibility(View.INVISIBLE);

    }
}
