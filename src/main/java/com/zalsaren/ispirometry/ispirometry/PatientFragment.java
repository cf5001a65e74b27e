/*
 * Lets the user enter a patient's name, birth date, height, weight, gender and ethnicity, and
 * keeps the predicted spirometry values and MainActivity's shared state in step with those
 * entries. onCreateView fills the inputs from the static myPatient and the saved birth date, then
 * attaches listeners. Each edit converts imperial input to centimetres and kilograms, checks its
 * range and calls calculateTarget. calculateTarget saves the fields to the activity's private
 * preferences, rebuilds myPatient, writes six predicted values into the views of the fragment
 * under R.id.fragment2 and sets the static settingsAreOK flag. The SETimgChangeValue button opens
 * the test screen only when that flag is true after a fresh calculateTarget.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsaren.ispirometry.MirDataTypes.Patient;
import com.zalsaren.ispirometry.R;
import com.zalsaren.ispirometry.ispirometry.MainActivity.Unit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static android.content.Context.MODE_PRIVATE;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.mA;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.myPatient;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.predicted_fev1;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.predicted_fev1_fvc;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.predicted_fev6;
import static com.zalsaren.ispirometry.ispirometry.MainActivity.settingsAreOK;

public class PatientFragment extends Fragment {

    /**
     * Read once when the view is created, so every conversion, label and error message in this
     * view uses the unit in force at that moment.
     */
    private Unit currUnit;
    /**
     * Birth date. It stays null until it is loaded from preferences or set through the date
     * picker, and while it is null calculateTarget saves the other fields and stops there.
     */
    private Date data = null;
    /**
     * Weight is always kept in kilograms and height in centimetres, whatever unit is displayed.
     * The text watchers store converted values here even when those values fail the range check.
     */
    private float weight;
    private float height;
    /**
     * Unset is 0 for ethnicity and -1 for gender; calculateTarget treats either one as incomplete
     * data.
     */
    private int ethnicity,gender;

    private Spinner genderSpinner, ethnicitySpinner;

    TextView dateBirth;
    /**
     * Scratch results of parsing the height and weight fields. A parse failure sets them to 0,
     * which the range checks then reject.
     */
    float tmpHeigth  = 0;
    float tmpWeight  = 0;
    private TextView tvHeight, tvWeight;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View top = inflater.inflate(R.layout.fragment_patient, container, false);
        currUnit = MainActivity.getUnit();
        dateBirth = top.findViewById(R.id.SETbirthDate);
        dateBirth.setOnClickListener(dateBirth_click);
        ((TextView) top.findViewById(R.id.SETname)).setText(myPatient.getFirstName());
        ((TextView) top.findViewById(R.id.SETname)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the name is saved to preferences as it is typed. The
                // watcher is attached after the initial setText, so filling the field from
                // myPatient does not trigger it.
                calculateTarget();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ((ImageView) top.findViewById(R.id.SETimgBirth)).setOnClickListener(dateBirth_click);
        ((ImageView) top.findViewById(R.id.SETimgChangeValue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recalculates first so settingsAreOK reflects the current fields. If no birth
                // date is set, calculateTarget returns early and the flag keeps its earlier value.
                calculateTarget();

                if(settingsAreOK == true){
                    mA.openFragment(new StartTestFragment(),0, getResources().getString(R.string.Test));
                }
                else{
                    Toast.makeText(mA, getResources().getString(R.string.InsertAllInformation), Toast.LENGTH_LONG).show();
                }
            }
        });
        Calendar calendar = Calendar.getInstance();
        // Same pattern that calculateTarget uses to store stringDate, so the saved birth date can
        // be parsed back below.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tvWeight = top.findViewById(R.id.SETweight);
        // A stored weight of 0 means none was entered, and it is shown as an empty field. The
        // imperial display converts kilograms to pounds rounded to two decimals: 70 kg becomes
        // 154.3234, which is shown as 154.32. This text is set before the weight watcher is
        // attached, so it does not trigger validation.
        if(myPatient.getWeigth() == 0){
            tvWeight.setText("");
        }else
        if(currUnit == Unit.Metric) {
            tvWeight.setText(String.valueOf(Math.round(myPatient.getWeigth())));
        }else{
            tvWeight.setText(String.valueOf(Math.round(myPatient.getWeigth()*2.20462*100)/100.0f));
        }
        String messageWeight;
        String messageHeigth;

        if (currUnit == Unit.Metric){
            messageHeigth = " (cm)";
            messageWeight = " (kg)";
        }else {
            messageHeigth = " (in)";
            messageWeight = " (lbs)";
        }
        ((TextView) top.findViewById(R.id.SETweightLabel)).setText(getString(R.string.Weight)+messageWeight);
        ((TextView) top.findViewById(R.id.SETheightLabel)).setText(getString(R.string.Height) + messageHeigth);

        // Seeds the working copies from myPatient, so calculateTarget can rebuild the patient even
        // when only some fields are edited.
        height = (float) myPatient.getHeigth();
        weight = (float) myPatient.getWeigth();
        tmpHeigth = (float) myPatient.getHeigth();
        tmpWeight = (float) myPatient.getWeigth();
        ethnicity = myPatient.getEthnicCode();
        gender = myPatient.getGender();
        tvHeight = top.findViewById(R.id.SETheight);
        // Same scheme as weight, in inches: 175 cm times 0.393701 is 68.897675, which is shown as
        // 68.9.
        if(myPatient.getHeigth() == 0){
            tvHeight.setText("");
        }else if(currUnit == Unit.Metric){
            tvHeight.setText(String.valueOf(Math.round(myPatient.getHeigth())));
        }else{
            tvHeight.setText(String.valueOf(Math.round(myPatient.getHeigth()*0.393701*100)/100.0f));
        }

        tvHeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done forces the soft keyboard hidden for this window.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return false; //continue
            }
        });

        tvHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Metric input is rounded to two decimals, so "175.456" gives 175.46. Inch input
                // is divided by 0.393701, so 68.9 in gives about 175.0 cm. Empty or non-numeric
                // text throws and yields 0.
                String height = tvHeight.getText().toString();
                try{
                    if(currUnit == Unit.Metric) {
                        tmpHeigth = (Math.round(Float.parseFloat(height) * 100f) / 100f);

                    }else{
                        tmpHeigth = (Float.parseFloat(height) / 0.393701f);
                    }
                }catch(Exception e){
                    tmpHeigth = 0;
                }
                // Stored before validation, so an out-of-range height is still what a later
                // calculateTarget call saves and then rejects.
                PatientFragment.this.height = tmpHeigth;
                // The range is checked in centimetres for both units; the inch bounds in the
                // message are 80 cm and 250 cm converted.
                if (!(tmpHeigth >= 80 && tmpHeigth <= 250)) {
                    // Only the invalid branch sets the flag directly. The valid branch leaves the
                    // flag to calculateTarget, which checks every field together.
                    settingsAreOK = false;
                    tvHeight.setBackgroundColor(getResources().getColor(R.color.orange));
                    if(currUnit == Unit.Metric) {
                        tvHeight.setError(getString(R.string.InvalidValue) + " 80cm <-> 250cm");
                    }else{
                        tvHeight.setError(getString(R.string.InvalidValue) + " 31.50in <-> 98.42in");
                    }
                } else {
                    tvHeight.setError(null);
                    tvHeight.setBackgroundColor(Color.TRANSPARENT);
                    //Calculo i valori previsti per fvc,fev1,fvc_fev in base ai parametri inseriti in SETTINGS
                    calculateTarget();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvWeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE )
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return false; //continue
            }
        });

        tvWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Pounds are divided by 2.20462, so 154.32 lbs gives about 70.0 kg. As with
                // height, a bad entry becomes 0, and the converted value is stored before the 1 to
                // 350 kg check.
                String weight = tvWeight.getText().toString();
                try{
                    if(currUnit == Unit.Metric) {
                        tmpWeight = (Math.round(Float.parseFloat(weight) * 100f) / 100f);
                    }else {
                        tmpWeight = (Float.parseFloat(weight) / 2.20462f);
                    }
                }
                catch (Exception e) {
                    tmpWeight = 0;
                }
                PatientFragment.this.weight = tmpWeight;
                if (!(tmpWeight >= 1 && tmpWeight <= 350)) {
                    settingsAreOK = false;
                    tvWeight.setBackgroundColor(getResources().getColor(R.color.orange));
                    if(currUnit == Unit.Metric) {
                        tvWeight.setError(getString(R.string.InvalidValue) + " 1kg " + "<-> " + "350kg");
                    }else{
                        tvWeight.setError(getString(R.string.InvalidValue) + " 2.20lbs " + "<-> " + "771.60lbs");
                    }
                } else {
                    tvWeight.setError(null);
                    tvWeight.setBackgroundColor(Color.TRANSPARENT);
                    //Calculo i valori previsti per fvc,fev1,fvc_fev in base ai parametri inseriti in SETTINGS
                    calculateTarget();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Birth date persisted by calculateTarget; the empty default means none was saved. A parse
        // failure is swallowed, which leaves data null and the label with its layout text.
        String prevDate = getActivity().getPreferences(MODE_PRIVATE).getString("stringDate", "");
        if(prevDate.equals("")) {
            dateBirth.setText(getString(R.string.SelectBirthData));
        } else{
            try{
                calendar.setTime(mdformat.parse(prevDate));
                data = calendar.getTime();
                dateBirth.setText(DateFormat.getDateInstance().format(data));
            }catch (Exception e){}
        }

        genderSpinner = top.findViewById(R.id.SETgender);
        // Maps the stored gender code to spinner rows: -1 (unset) to row 0, male to row 1 and
        // female to row 2. Any other code leaves the spinner's default selection.
        switch (gender)
        {
            case -1:
                genderSpinner.setSelection(0);
                break;

            case Patient.GENDER_MALE:
                genderSpinner.setSelection(1);
                break;

            case Patient.GENDER_FEMALE:
                genderSpinner.setSelection(2);
                break;

            default:
                break;
        }
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.d("Spinner Gender POS ", Integer.toString(position));
                Log.d("Spinner Gender ID ", Long.toString(id));
                // Maps the selected item id back to a gender code, the reverse of the switch
                // above. An id outside 0 to 2 keeps the previous gender, and every selection then
                // recalculates and saves.
                switch ((int) id)
                {
                    case 0:
                        gender = -1;
                        break;

                    case 1:
                        gender = Patient.GENDER_MALE;
                        break;

                    case 2:
                        gender = Patient.GENDER_FEMALE;
                        break;

                    default:
                        break;
                }

                calculateTarget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ethnicitySpinner = top.findViewById(R.id.SETpopulationSpinner);
        // Ethnicity code 0 means unset and selects row 0; the five known codes map to rows 1 to 5.
        switch (ethnicity)
        {
            case 0:
                ethnicitySpinner.setSelection(0);
                break;

            case Patient.ETHNICITY_CAUCASIAN:
                ethnicitySpinner.setSelection(1);
                break;

            case Patient.ETHNICITY_ARICAN_AMERICAN:
                ethnicitySpinner.setSelection(2);
                break;

            case Patient.ETHNICITY_NORTH_EAST_ASIAN:
                ethnicitySpinner.setSelection(3);
                break;

            case Patient.ETHNICITY_SOUTH_EAST_ASIAN:
                ethnicitySpinner.setSelection(4);
                break;

            case Patient.ETHNICITY_OTHER:
                ethnicitySpinner.setSelection(5);
                break;

            default:
                break;
        }
        ethnicitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.d("Spinner Ethnicity POS ", Integer.toString(position));
                Log.d("Spinner Ethnicity ID ", Long.toString(id));
                // Reverse mapping from item id to ethnicity code. Id 0 resets the code to 0, which
                // calculateTarget treats as incomplete.
                switch ((int) id)
                {
                    case 0:
                        ethnicity = 0;
                        break;

                    case 1:
                        ethnicity = Patient.ETHNICITY_CAUCASIAN;
                        break;

                    case 2:
                        ethnicity = Patient.ETHNICITY_ARICAN_AMERICAN;
                        break;

                    case 3:
                        ethnicity = Patient.ETHNICITY_NORTH_EAST_ASIAN;
                        break;

                    case 4:
                        ethnicity = Patient.ETHNICITY_SOUTH_EAST_ASIAN;
                        break;

                    case 5:
                        ethnicity = Patient.ETHNICITY_OTHER;
                        break;

                    default:
                        break;
                }

                calculateTarget();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return top;
    }

    //region Calendar
    View.OnClickListener dateBirth_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDatePicker();
        }
    };

    /**
     * Opens DatePickerFragment preset to the current birth date, or to today minus 40 years when
     * none is set. In that case data takes the default at once, before the user picks anything.
     * The picked date comes back through ondate.
     */
    private void showDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Calendar calender = Calendar.getInstance();
        if(data == null){
            calender.add(Calendar.YEAR, -40);
            data = calender.getTime();
        }
        else{
            calender.setTime(data);
        }
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, the same convention as the monthOfYear that onDateSet
        // receives.
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(ondate);
        date.show(getFragmentManager(), "Date Picker");
    }

    /**
     * Validates the picked date by age in whole days, stores it in data and shows it in the
     * locale's medium date format.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Calendar newDate = Calendar.getInstance();
                // Only the date fields change, so the birth instant keeps the current time of day.
                newDate.set(year, monthOfYear, dayOfMonth);

                Calendar now = Calendar.getInstance();
                Date birth = newDate.getTime();
                now.setTime(new Date());
                long diff = now.getTime().getTime() - birth.getTime();
                // Integer division truncates to whole days elapsed, and a future date gives a
                // negative count.
                long days = diff / (1000 * 60 * 60 * 24);
                // 36526 days is about 100 years at 365.25 days per year, which matches the 1 to
                // 100 shown in the error. An out-of-range date is still stored and displayed, but
                // calculateTarget is not called, so preferences keep the previous date.
                if (days > 36526 || days < 0){
                    settingsAreOK = false;
                    dateBirth.setBackgroundColor(getResources().getColor(R.color.orange));
                    dateBirth.setError(getString(R.string.InvalidValue) + " 1 " + "<-> " + "100");
                    data = newDate.getTime();
                    dateBirth.setText(DateFormat.getDateInstance().format(data));
                } else{

                    dateBirth.setError(null);
                    dateBirth.setBackgroundColor(Color.TRANSPARENT);
                    data = newDate.getTime();
                    dateBirth.setText(DateFormat.getDateInstance().format(data));
                    //Calculo i valori previsti per fvc,fev1,fvc_fev in base ai parametri inseriti in SETTINGS
                    calculateTarget();
                }
            } catch (Exception e) {

            }
        }
    };
    //endregion

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Persists the current fields, rebuilds the shared patient and refreshes the predicted values.
     * The name is read from the SETname view of the fragment registered under R.id.fragment2, so
     * that fragment must have a view when this runs. It is called from every field listener, from
     * the date picker and from the test button.
     */
    void calculateTarget(){
        double fvcPredicted,fev1Predicted,fev6Predicted,fev1_fvcPredicted,pefPredicted,fef2575Predicted;
        String nome  = ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETname)).getText().toString() ;
        SharedPreferences.Editor editor = getActivity().getPreferences(MODE_PRIVATE).edit();
        editor.putString("name", nome);
        editor.putInt("ethnicity", ethnicity);
        editor.putFloat("weight", weight);
        editor.putFloat("height", height);
        editor.putInt("gender", gender);
        // commit writes synchronously, so these fields are saved even when no birth date exists
        // yet.
        editor.commit();

        // Without a birth date nothing more happens: no date is saved, myPatient is not replaced
        // and settingsAreOK is left unchanged.
        if(data == null) return;
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        editor.putString("stringDate", mdformat.format(data));
        editor.commit();

        // Replaces the static patient shared through MainActivity. The checks below read age,
        // height and weight back from this new object.
        myPatient = new Patient(data,height, weight, gender, ethnicity,nome);

        // An age outside 1 to 100, a height outside 80 to 250 cm, a weight outside 1 to 350 kg, or
        // an unset gender or ethnicity, zeroes every predicted field and blocks the test.
        if(myPatient.getAge() <= 0 || !(myPatient.getHeigth() >= 80 && myPatient.getHeigth() <= 250) || !(myPatient.getWeigth() >= 1 && myPatient.getWeigth() <= 350) || myPatient.getGender() == -1 || myPatient.getEthnicCode() == 0 || myPatient.getAge() > 100){
            settingsAreOK  = false;
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfvcValue)).setText("0");
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev1Value)).setText("0");
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev6Value)).setText("0");
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev1_fvcValue)).setText("0");
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfef2575Value)).setText("0");
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETpefValue)).setText("0");
        }else {
            // FEV1/FVC and PEF are shown with no decimals and the other values with two.
            // String.format uses the default locale, so the decimal separator may be a comma.
            settingsAreOK = true;
            fvcPredicted = myPatient.getFvcPredicted_L();
            fev1Predicted = myPatient.getFev1Predicted_L();
            fev6Predicted = myPatient.getFev6Predicted_L();
            fev1_fvcPredicted = myPatient.getFev1_FvcPredicted_perc();
            fef2575Predicted = myPatient.getFef2575Predicted_Ls();
            pefPredicted = myPatient.getPefPredicted_Lm();

            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfvcValue)).setText(String.format("%.2f", fvcPredicted));
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev1Value)).setText(String.format("%.2f", fev1Predicted));
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev6Value)).setText(String.format("%.2f", fev6Predicted));
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfev1_fvcValue)).setText(String.format("%.0f", fev1_fvcPredicted));
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETfef2575Value)).setText(String.format("%.2f", fef2575Predicted));
            ((TextView) getFragmentManager().findFragmentById(R.id.fragment2).getView().findViewById(R.id.SETpefValue)).setText(String.format("%.0f", pefPredicted));

            // Copied into MainActivity statics for later screens. A negative prediction from the
            // patient model still blocks the test.
            predicted_fev6 = myPatient.getFev6Predicted_L();
            predicted_fev1 = myPatient.getFev1Predicted_L();
            predicted_fev1_fvc = myPatient.getFev1_FvcPredicted_perc();
            if(predicted_fev1 < 0 || predicted_fev6 < 0 || predicted_fev1_fvc < 0)
                settingsAreOK = false;
        }
    }
}
