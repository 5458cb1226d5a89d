/*
 * Date picker dialog tied to TrackActivity. It opens on that activity's stored date. When a date
 * is set, it writes the date back to the activity's label and fields, clears its map and starts
 * its Get_All_Markers task. Only a TrackActivity can host it, because every access casts
 * getActivity() to that type.
 */
package com.weltavan.admin.losgemelos2019;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.example.admin.gpsrojasperu.R;

public class MyDatePickerFragment extends DialogFragment {

    // the callback received when the user "sets" the Date in the DatePickerDialog
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        // DatePicker months are 0-based and mMonth is 1-based; for example, picking March gives
        // getMonth() 2, so mMonth becomes 3 and the label shows day/3/year.
        @Override
        public void onDateSet(DatePicker view, int yearSelected,
                              int monthOfYear, int dayOfMonth) {
            ((TrackActivity)getActivity()).date_txt.setText(view.getDayOfMonth()+"/"+(view.getMonth()+1)+"/"+view.getYear());
            ((TrackActivity)getActivity()).mDay = view.getDayOfMonth();
            ((TrackActivity)getActivity()).mMonth = view.getMonth()+1;
            ((TrackActivity)getActivity()).mYear = view.getYear();
            ((TrackActivity)getActivity()).googleMap.clear();
            ((TrackActivity)getActivity()).new Get_All_Markers().execute();
        }
    };
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts on the date currently selected in TrackActivity
        return new DatePickerDialog(getActivity(), R.style.datepicker, dateSetListener, ((TrackActivity)getActivity()).mYear, ((TrackActivity)getActivity()).mMonth-1, ((TrackActivity)getActivity()).mDay);
    }
}
