/*
 * Edits the lock's autolock day schedule: an on/off switch, up to two time intervals in half-hour
 * steps, and a set of weekdays. layout() decodes the DayTimes string, which the caller fills
 * before onActivityCreated, into the switch, the four "HH:mm" labels, the second-interval panel
 * and the seven day buttons. Day buttons keep the Days bitmask in step through setDayButton. Time
 * labels are edited in a TimePicker dialog whose minutes are limited to 00 and 30. On back, the
 * labels and Days go out as one SET_AUTOLOCK_DAY_TIMES operation before the knob settings screen
 * opens.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.MathUtility;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.text.DecimalFormat;

public class DayModeFragment extends BaseFragment {

    Button btnMonday;
    Button btnTuesday;
    Button btnWednesday;
    Button btnThursday;
    Button btnFriday;
    Button btnSaturday;
    Button btnSunday;
    Switch swDayMode;
    TextView txtFirstIntervalHeader;
    TextView txtFirstIntervalStartHeader;
    TextView txtFirstIntervalEndHeader;
    TextView txtSecondIntervalHeader;
    TextView txtSecondIntervalStartHeader;
    TextView txtSecondIntervalEndHeader;
    TextView txtFirstIntervalStart;
    TextView txtFirstIntervalEnd;
    TextView txtSecondIntervalStart;
    TextView txtSecondIntervalEnd;
    LinearLayout lytFirstIntervalStart;
    LinearLayout lytFirstIntervalEnd;
    LinearLayout lytSecondIntervalStart;
    LinearLayout lytSecondIntervalEnd;
    ImageView imgEnableSecondInterval;
    LinearLayout lytSecondIntervalHeader;
    LinearLayout lytSecondInterval;
    LinearLayout lytDayModeDetails;
    /**
     * Encoded schedule read once by layout(). Chars 0-7 are four two-char time codes (first start,
     * first end, second start, second end), and chars 8-9 are the day bits as two hex digits.
     * Changing it after onActivityCreated does not refresh the views.
     */
    public String DayTimes = "";
    /**
     * True while the second-interval panel is open; onBackPressed sends the second pair of labels
     * only then, otherwise "00:00" twice.
     */
    private boolean SecondIntervalStatus;
    /**
     * Weekday bitmask, Monday at bit 0 through Sunday at bit 6, kept in step with the day buttons
     * by setDayButton and sent as the last operation argument.
     */
    private int Days = 0;

    public static DayModeFragment newInstance() {
        return new DayModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day_mode, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        // layout() assigns the views that applyTranslations() writes to, so this order is
        // required.
        layout();
        applyTranslations();
    }

    @Override
    public void onBackPressed() {

        // The "00:00" defaults stand for unused times. With the switch off all four are sent as
        // "00:00", and with the second interval closed only the second pair is.
        String fromTime = "00:00";
        String toTime = "00:00";
        String fromTime2 = "00:00";
        String toTime2 = "00:00";

        if (swDayMode.isChecked()) {
            fromTime = txtFirstIntervalStart.getText().toString();
            toTime = txtFirstIntervalEnd.getText().toString();

            if (SecondIntervalStatus) {
                fromTime2 = txtSecondIntervalStart.getText().toString();
                toTime2 = txtSecondIntervalEnd.getText().toString();
            }
        }

        // Days is sent as it stands even when the switch is off. Example: switch on, second
        // interval closed, labels 08:00 and 17:30, Monday and Friday selected gives ("08:00",
        // "17:30", "00:00", "00:00", 17), since bits 0 and 4 make 1 + 16.
        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(
                UtopicApiMessageAdapter.Operation.SET_AUTOLOCK_DAY_TIMES,
                new Object[] {
                    fromTime,
                    toTime,
                    fromTime2,
                    toTime2,
                    Days
                }));

        // The schedule is sent on every back press, whether or not anything was edited.
        SettingsNavigationActivity.instance.showKnobSettings();
    }

    private void layout() {
        // Views come from the activity, not the fragment's own view, so the layout must already be
        // attached.
        btnMonday = getActivity().findViewById(R.id.btnMonday);
        btnTuesday = getActivity().findViewById(R.id.btnTuesday);
        btnWednesday = getActivity().findViewById(R.id.btnWednesday);
        btnThursday = getActivity().findViewById(R.id.btnThursday);
        btnFriday = getActivity().findViewById(R.id.btnFriday);
        btnSaturday = getActivity().findViewById(R.id.btnSaturday);
        btnSunday = getActivity().findViewById(R.id.btnSunday);

        btnMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each day button passes its bit index and the inverse of its current selection,
                // so a click toggles just that one day.
                setDayButton(view, 0, !view.isSelected());

            }
        });
        btnTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 1, !view.isSelected());

            }
        });
        btnWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 2, !view.isSelected());

            }
        });
        btnThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 3, !view.isSelected());

            }
        });
        btnFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 4, !view.isSelected());

            }
        });
        btnSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 5, !view.isSelected());

            }
        });
        btnSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDayButton(view, 6, !view.isSelected());

            }
        });

        swDayMode = getActivity().findViewById(R.id.swDayMode);
        txtFirstIntervalHeader = getActivity().findViewById(R.id.txtFirstIntervalHeader);
        txtFirstIntervalStartHeader = getActivity().findViewById(R.id.txtFirstIntervalStartHeader);
        txtFirstIntervalEndHeader = getActivity().findViewById(R.id.txtFirstIntervalEndHeader);
        txtSecondIntervalHeader = getActivity().findViewById(R.id.txtSecondIntervalHeader);
        txtSecondIntervalStartHeader = getActivity().findViewById(R.id.txtSecondIntervalStartHeader);
        txtSecondIntervalEndHeader = getActivity().findViewById(R.id.txtSecondIntervalEndHeader);
        txtFirstIntervalStart = getActivity().findViewById(R.id.txtFirstIntervalStart);
        txtFirstIntervalEnd = getActivity().findViewById(R.id.txtFirstIntervalEnd);
        txtSecondIntervalStart = getActivity().findViewById(R.id.txtSecondIntervalStart);
        txtSecondIntervalEnd = getActivity().findViewById(R.id.txtSecondIntervalEnd);

        lytFirstIntervalStart = getActivity().findViewById(R.id.lytFirstIntervalStart);
        lytFirstIntervalStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog titles here are fixed English strings, not words from TranslationManager,
                // and the label's trimmed text seeds the picker.
                showDayModeTimeSelect(txtFirstIntervalStart,
                        "First Interval Start", txtFirstIntervalStart.getText().toString().trim());
            }
        });

        lytFirstIntervalEnd = getActivity().findViewById(R.id.lytFirstIntervalEnd);
        lytFirstIntervalEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtFirstIntervalEnd,
                        "First Interval End", txtFirstIntervalEnd.getText().toString().trim());
            }
        });

        lytSecondIntervalStart = getActivity().findViewById(R.id.lytSecondIntervalStart);
        lytSecondIntervalStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtSecondIntervalStart,
                        "Second Interval Start", txtSecondIntervalStart.getText().toString().trim());
            }
        });

        lytSecondIntervalEnd = getActivity().findViewById(R.id.lytSecondIntervalEnd);
        lytSecondIntervalEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDayModeTimeSelect(txtSecondIntervalEnd,
                        "Second Interval End", txtSecondIntervalEnd.getText().toString().trim());
            }
        });

        imgEnableSecondInterval = getActivity().findViewById(R.id.imgEnableSecondInterval);
        lytSecondIntervalHeader = getActivity().findViewById(R.id.lytSecondIntervalHeader);
        lytSecondInterval = getActivity().findViewById(R.id.lytSecondInterval);
        lytDayModeDetails = getActivity().findViewById(R.id.lytDayModeDetails);

        lytSecondIntervalHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotation -90 marks the panel as open and 180 as closed, the same pair that
                // layout() uses for the first state.
                SecondIntervalStatus = !SecondIntervalStatus;

                if (SecondIntervalStatus) {
                    lytSecondInterval.setVisibility(View.VISIBLE);
                    imgEnableSecondInterval.setRotation(-90);
                } else {
                    lytSecondInterval.setVisibility(View.GONE);
                    imgEnableSecondInterval.setRotation(180);
                }
            }
        });

        swDayMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Turning the switch off hides the details with INVISIBLE, which keeps their
                // space, while the first state set below uses GONE.
                if (b) {
                    lytDayModeDetails.setVisibility(View.VISIBLE);
                } else {
                    lytDayModeDetails.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Eight zeros in the four time fields (chars 0-7) count as day mode off. The listener is
        // already set, so setChecked may fire it. The explicit visibility right after decides the
        // first state.
        if (DayTimes.startsWith("00000000")) {
            swDayMode.setChecked(false);
            lytDayModeDetails.setVisibility(View.GONE);
        } else {
            swDayMode.setChecked(true);
            lytDayModeDetails.setVisibility(View.VISIBLE);
        }

        // Chars 4-7 hold both second-interval codes, and "0000" there closes the panel. Example:
        // "08530000" followed by day bits turns the switch on with a first interval of 08:00-13:30
        // and no second interval.
        String cmp = DayTimes.substring(4, 8);
        if (cmp.equals("0000")) {
            SecondIntervalStatus = false;
            lytSecondInterval.setVisibility(View.GONE);
            imgEnableSecondInterval.setRotation(180);
        } else {
            SecondIntervalStatus = true;
            lytSecondInterval.setVisibility(View.VISIBLE);
            imgEnableSecondInterval.setRotation(-90);
        }

        // Decoding of the labels and day buttons runs only when DayTimes has content.
        if (DayTimes.length() > 0) {
            // A leading 4, 5 or 6 stands for hour tens 0, 1 or 2 at half past
            String timeFrom = DayTimes.substring(0, 2);
            String time = timeFrom.substring(0, 1);
            String min = ":00";
            if (time.equals("4")) {
                timeFrom = "0" + timeFrom.substring(1, 2);
                min = ":30";
            } else if (time.equals("5")) {
                timeFrom = "1" + timeFrom.substring(1, 2);
                min = ":30";
            } else if (time.equals("6")) {
                timeFrom = "2" + timeFrom.substring(1, 2);
                min = ":30";
            }
            // Example: code "53" has a leading 5, so it becomes "13:30"; code "08" matches no
            // branch and becomes "08:00".
            timeFrom += min;
            txtFirstIntervalStart.setText(timeFrom);

            // The same decoding is repeated for the first end (chars 2-3) and for the second start
            // and end (chars 4-5 and 6-7).
            String timeTo = DayTimes.substring(2, 4);
            time = timeTo.substring(0, 1);
            min = ":00";
            if (time.equals("4")) {
                timeTo = "0" + timeTo.substring(1, 2);
                min = ":30";
            } else if (time.equals("5")) {
                timeTo = "1" + timeTo.substring(1, 2);
                min = ":30";
            } else if (time.equals("6")) {
                timeTo = "2" + timeTo.substring(1, 2);
                min = ":30";
            }
            timeTo += min;
            txtFirstIntervalEnd.setText(timeTo);

            timeFrom = DayTimes.substring(4, 6);
            time = timeFrom.substring(0, 1);
            min = ":00";
            if (time.equals("4")) {
                timeFrom = "0" + timeFrom.substring(1, 2);
                min = ":30";
            } else if (time.equals("5")) {
                timeFrom = "1" + timeFrom.substring(1, 2);
                min = ":30";
            } else if (time.equals("6")) {
                timeFrom = "2" + timeFrom.substring(1, 2);
                min = ":30";
            }
            timeFrom += min;
            txtSecondIntervalStart.setText(timeFrom);

            timeTo = DayTimes.substring(6, 8);
            time = timeTo.substring(0, 1);
            min = ":00";
            if (time.equals("4")) {
                timeTo = "0" + timeTo.substring(1, 2);
                min = ":30";
            } else if (time.equals("5")) {
                timeTo = "1" + timeTo.substring(1, 2);
                min = ":30";
            } else if (time.equals("6")) {
                timeTo = "2" + timeTo.substring(1, 2);
                min = ":30";
            }
            timeTo += min;
            txtSecondIntervalEnd.setText(timeTo);

            String dayRaw = DayTimes.substring(8, 10);
            // Chars 8-9 parse as base 16. Example: "1F" is 31, which sets bits 0-4, so Monday
            // through Friday are selected and Saturday and Sunday are not.
            int dayData = Integer.parseInt(dayRaw, 16);
            // Each call also passes its flag to setBit for Days, so after all seven calls Days is
            // rebuilt from the decoded bits rather than left at its initial zero.
            setDayButton(btnMonday, 0, MathUtility.checkBit(dayData, 0));
            setDayButton(btnTuesday, 1, MathUtility.checkBit(dayData, 1));
            setDayButton(btnWednesday, 2, MathUtility.checkBit(dayData, 2));
            setDayButton(btnThursday, 3, MathUtility.checkBit(dayData, 3));
            setDayButton(btnFriday, 4, MathUtility.checkBit(dayData, 4));
            setDayButton(btnSaturday, 5, MathUtility.checkBit(dayData, 5));
            setDayButton(btnSunday, 6, MathUtility.checkBit(dayData, 6));
        }
    }

    /**
     * Every view set here must already be assigned by layout().
     */
    void applyTranslations() {
        btnMonday.setText(TranslationManager.getInstance().getWord("actSMonday"));
        btnTuesday.setText(TranslationManager.getInstance().getWord("actSTuesday"));
        btnWednesday.setText(TranslationManager.getInstance().getWord("actSWednesday"));
        btnThursday.setText(TranslationManager.getInstance().getWord("actSThursday"));
        btnFriday.setText(TranslationManager.getInstance().getWord("actSFriday"));
        btnSaturday.setText(TranslationManager.getInstance().getWord("actSSaturday"));
        btnSunday.setText(TranslationManager.getInstance().getWord("actSSunday"));
        swDayMode.setText(TranslationManager.getInstance().getWord("actAutolockTiming"));
        txtFirstIntervalHeader.setText(TranslationManager.getInstance().getWord("actFirstInterval"));
        // Both start headers share actTimeStart and both end headers share actTimeEnd.
        txtFirstIntervalStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtFirstIntervalEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        txtSecondIntervalHeader.setText(TranslationManager.getInstance().getWord("actSecondInterval"));
        txtSecondIntervalStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtSecondIntervalEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
    }

    /**
     * Shared by the click listeners and by layout()'s decoding. It sets the selection and picks
     * the selected or unselected border drawable. It then passes the flag and the day index to
     * MathUtility.setBit to update Days.
     */
    void setDayButton(View btn, int day, boolean selected) {
        btn.setSelected(selected);
        // Reads the state back from the view right after setting it, so the drawable matches what
        // setSelected applied.
        if (btn.isSelected()) {
            btn.setBackgroundResource(R.drawable.button_border_selected);
        } else {
            btn.setBackgroundResource(R.drawable.button_border_unselected);
        }

        // Days is updated last, with the same flag the button now shows.
        Days = MathUtility.setBit(Days, day, selected);
    }

    /**
     * The chosen time is written to view as "HH:mm". title is the dialog title and currentText is
     * the current text of view.
     */
    void showDayModeTimeSelect(final TextView view, String title, String currentText) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.lyt_day_mode_time_select, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        final TimePicker tpDayMode = dialogView.findViewById(R.id.tpDayMode);
        // 24-hour mode lets the hour be copied straight into the "HH" part with no AM/PM
        // conversion.
        tpDayMode.setIs24HourView(true);
        // Called before the current time is set, so the minute spinner already has its two-entry
        // range.
        setMinutePickerInterval(tpDayMode);

        String cmp = currentText;
        String part = "";
        // Only a five-char "HH:mm" label is parsed; any other text leaves the picker at its
        // default time.
        if (cmp.length() == 5) {
            part = cmp.substring(0, 2);
            cmp = cmp.substring(3, 5);

            int hours = Integer.parseInt(part);
            int minutes = Integer.parseInt(cmp);

            tpDayMode.setCurrentHour(hours);
            tpDayMode.setCurrentMinute(minutes);
        }

        TextView txtTime = dialogView.findViewById(R.id.txtTimeHeader);
        txtTime.setText(title);

        Button btnApply = dialogView.findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minute picker shows two entries, so its index is multiplied by 30
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    if (tpDayMode.getMinute() == 0) {
                        view.setText(String.format("%02d", tpDayMode.getHour()) + ":" + String.format("%02d", tpDayMode.getMinute()));
                    } else {
                        view.setText(String.format("%02d", tpDayMode.getHour()) + ":" + String.format("%02d", (tpDayMode.getMinute() * 30)));
                    }
                } else {
                    if (tpDayMode.getCurrentMinute() == 0) {
                        view.setText(String.format("%02d", tpDayMode.getCurrentHour()) + ":" + String.format("%02d", tpDayMode.getCurrentMinute()));
                    } else {
                        view.setText(String.format("%02d", tpDayMode.getCurrentHour()) + ":" + String.format("%02d", (tpDayMode.getCurrentMinute() * 30)));
                    }
                }
                // The chosen time only changes the label; nothing is sent until onBackPressed.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    void setMinutePickerInterval(TimePicker picker)
    {
        // Builds the labels "00" and "30" for indexes 0 and 1.
        DecimalFormat mFormat= new DecimalFormat("00");
        String[] mDisplayValues = new String[2];
        for (int i = 0; i < 2; i++)
        {
            mDisplayValues[i] = mFormat.format(i*30);
        }
        // Finds the platform's internal minute spinner by its framework id name. If the lookup
        // gives null or a view that is not a NumberPicker, the picker keeps its normal minute
        // range.
        View minuteSpinner = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if(minuteSpinner != null && minuteSpinner instanceof NumberPicker)
        {
            NumberPicker minutePicker = (NumberPicker)minuteSpinner;
            // A range of 0-1 matches the two labels, so the picker's minute becomes an index
            // rather than minutes, and the Apply handler scales it by 30.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(1);
            minutePicker.setDisplayedValues(mDisplayValues);
        }
    }
}
