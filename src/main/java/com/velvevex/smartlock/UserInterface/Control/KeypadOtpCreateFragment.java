/*
 * Lets the user generate a keypad access code for the selected keypad user, record it in the local
 * database and show or share it. The caller must set SelectedKeypadUser and SelectedUser before
 * the view is built, because layout() reads them at once. onActivityCreated registers the fragment
 * as a communication observer and then calls layout(), which asks the device for its guest
 * check-in/out hours; a reply starting with "Z" comes back through onDataReceived and is cached
 * per device MAC. The create button reads the date labels, usage type and check hours. From these
 * it derives a start date, a day span and a PIN, then stores the code and opens the result dialog.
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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.DebugUtility;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KeypadOtpCreateFragment extends BaseFragment implements ICommunicationObserver {

    /**
     * Keypad slot the code is made for; Id 0 is the guest slot, which alone shows check-in/out
     * hours, and Ids 1 to 4 map to fixed role labels when the code is stored.
     */
    public KeypadOtpUser SelectedKeypadUser;
    /**
     * Supplies the key passed to the PIN generator and is handed back to the selection screen on
     * back navigation.
     */
    public User SelectedUser;
    TextView txtCheckInOut;
    TextView txtInfoDeviceName;
    TextView txtTimeSpanStart;
    TextView txtTimeSpanEnd;
    LinearLayout lytCheckInOut;
    TextView txtHdCheckInOut;
    TextView txtHdDeviceName;
    TextView txtHdType;
    TextView txtHdStart;
    TextView txtHdEnd;
    Button btnCreate;
    RadioButton rbUsageTypeSingle;
    RadioButton rbUsageTypeMulti;
    /**
     * Date strings written by the create button: "dd.MM.yyyy" on the dated path and empty for an
     * unlimited span. They are kept as fields, so they hold the last press's values between
     * presses.
     */
    String strDateStart = "";
    String strDateEnd = "";
    /**
     * Time of the last create press; creDate is the same instant formatted as "dd.MM.yyyy
     * HH:mm:ss" for the stored record.
     */
    Date creationDate;
    String creDate;

    /**
     * Takes no arguments; the caller assigns the public selection fields on the returned instance
     * before it is shown.
     */
    public static KeypadOtpCreateFragment newInstance() {
        KeypadOtpCreateFragment fragment = new KeypadOtpCreateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keypad_otp_create, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registering the observer before layout() matters, because layout() sends the check-times
        // request and its reply is only delivered to registered observers.
        isAlive = true;

        CommunicationManager.GetInstance().addObserver(this);

        layout();
        // Must follow layout(), since every view it labels is looked up there and would still be
        // null before.
        applyTranslations();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here means replies arriving while the fragment is paused are not applied;
        // the next onActivityCreated registers it again.
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {

        // Back navigation returns to the selection screen, passing along the same SelectedUser so
        // the list can be rebuilt for it.
        KeypadOtpSelectFragment frag = KeypadOtpSelectFragment.newInstance();
        frag.SelectedUser = this.SelectedUser;


        SettingsNavigationActivity.instance.showFragment(frag, true);
    }


    void layout() {
        txtCheckInOut = (TextView) getActivity().findViewById(R.id.txtCheckInOut);

        // Cached check times for the current device, in the same "Z" plus four digit form that
        // onDataReceived stores, such as "Z1410".
        String hex = Database.getInstance().getCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId());

        lytCheckInOut = (LinearLayout) getActivity().findViewById(R.id.lytCheckInOut);
        txtHdCheckInOut = (TextView) getActivity().findViewById(R.id.txtHdCheckInOut);
        txtHdDeviceName = (TextView) getActivity().findViewById(R.id.txtHdDeviceName);
        txtHdType = (TextView) getActivity().findViewById(R.id.txtHdType);
        txtHdStart = (TextView) getActivity().findViewById(R.id.txtHdStart);
        txtHdEnd = (TextView) getActivity().findViewById(R.id.txtHdEnd);

        // Only the five-character cached form is trusted; anything else falls back to the 14:00 -
        // 10:00 default. For "Z1410", applyRawToUI shows "14:00 - 10:00".
        if (hex.length() == 5) {
            applyRawToUI(hex);
        } else txtCheckInOut.setText("14:00 - 10:00");

        // Asks the device for its current check times; the answer replaces the cached value shown
        // above once onDataReceived handles it.
        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_CHECK_IN_OUT_TIMES));

        lytCheckInOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label text is passed in so the dialog can preset its hour pickers
                // from it.
                showOtpGuestTimeDialog(txtCheckInOut.getText().toString().trim());
            }
        });

        txtInfoDeviceName = (TextView) getActivity().findViewById(R.id.txtInfoDeviceName);
        txtTimeSpanStart = (TextView) getActivity().findViewById(R.id.txtTimeSpanStart);
        txtTimeSpanStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true selects start-date mode, which shows the unlimited button and writes the
                // picked date to the start label.
                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, true);

            }
        });

        txtTimeSpanEnd = (TextView) getActivity().findViewById(R.id.txtTimeSpanEnd);
        txtTimeSpanEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimeSpanDialog(getActivity(), txtTimeSpanStart, txtTimeSpanEnd, false);

            }
        });

        rbUsageTypeSingle = (RadioButton) getActivity().findViewById(R.id.rbUsageTypeSingle);
        rbUsageTypeMulti = (RadioButton) getActivity().findViewById(R.id.rbUsageTypeMulti);

        // Non-guest slots have no check hours, so the row is hidden. For guests it is only
        // tappable if a link exists now; onConnected and onDisconnected do nothing, so this state
        // is not refreshed later.
        if (SelectedKeypadUser.Id != 0) {
            lytCheckInOut.setVisibility(View.GONE);
        } else {
            lytCheckInOut.setEnabled(CommunicationManager.GetInstance().isConnected());
        }

        if (SelectedKeypadUser.isMulti) {
            rbUsageTypeMulti.setChecked(true);
        } else rbUsageTypeSingle.setChecked(true);
        txtInfoDeviceName.setText(SelectedKeypadUser.Label);


        txtTimeSpanStart.setText(SelectedKeypadUser.StartDate);

        //always set enddate to startdate +1
        if (!SelectedKeypadUser.StartDate.equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                // Start labels are "dd.MM.yyyy", so "05.03.2024" gives an end of "06.03.2024". If
                // parsing fails, the end label keeps its layout text.
                Date d1 = simpleDateFormat.parse(SelectedKeypadUser.StartDate);
                Calendar c = Calendar.getInstance();
                c.setTime(d1);
                c.add(Calendar.DATE, 1);
                String strDate = simpleDateFormat.format(c.getTime());
                txtTimeSpanEnd.setText(strDate);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }

        } else {
            txtTimeSpanEnd.setText(SelectedKeypadUser.StartDate);
        }


        btnCreate = (Button) getActivity().findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Read at press time, so the radio choice made on screen wins over the isMulti
                // value used to preset it.
                boolean isMulti = rbUsageTypeMulti.isChecked();


                // get date
                Calendar calendar = Calendar.getInstance();
                // Month is made 1-based and year two-digit for the code generator; 7 March 2024
                // gives day 7, month 3, year 24. These are also the start values for an unlimited
                // span.
                int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
                int nowMonth = calendar.get(Calendar.MONTH) + 1;
                int nowYear = calendar.get(Calendar.YEAR) - 2000;

                int startDay = nowDay;
                int startMonth = nowMonth;
                int startYear = nowYear;

                // Stays 0 for an unlimited span or when either date fails to parse.
                int DaySpan = 0;

                if ( !txtTimeSpanStart.getText().toString().equals(TranslationManager.getInstance().getWord("actSetUnlimited")) ) {
                    DebugUtility.log("FROM A DATE");
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                        // If either parse throws, the start parts keep today's values and the
                        // string fields keep whatever the previous press left in them.
                        Date d1 = simpleDateFormat.parse(txtTimeSpanStart.getText().toString());
                        Date d2 = simpleDateFormat.parse(txtTimeSpanEnd.getText().toString());

                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd.MM.yyyy");
                        // These fields hold the dates on the dated path and are emptied for an
                        // unlimited span.
                        strDateStart = simpleDateFormat2.format(d1);
                        strDateEnd = simpleDateFormat2.format(d2);

                        calendar.setTime(d1);
                        startDay = calendar.get(Calendar.DAY_OF_MONTH);
                        startMonth = calendar.get(Calendar.MONTH) + 1;
                        startYear = calendar.get(Calendar.YEAR) - 2000;

                        // The span is a count of whole days between the two dates, rounded so that
                        // a clock change in between loses none. For example, 01.03.2024 to
                        // 04.03.2024 gives 3. An equal start and end is raised to 1, so a same-day
                        // code still gets one day.
                        long DaySpanInMilliseconds = (d2.getTime() - d1.getTime());
                        DaySpan = (int) Math.round(DaySpanInMilliseconds / (1000.0 * 60 * 60 * 24));
                        if (DaySpan == 0)
                            DaySpan = 1;
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    DebugUtility.log("FROM TODAY");
                    strDateStart = "";
                    strDateEnd = "";
                    //GET INFO FROM NOW
                    startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    startMonth = calendar.get(Calendar.MONTH) + 1;
                    startYear = calendar.get(Calendar.YEAR) - 2000;
                }


                // Built from the user key, slot Id, single/multi flag, day span and two-digit-year
                // start date. For an unlimited span the span is 0 and the start is today.
                String PIN = UtopicApiMessageAdapter.createKeypadTemproraryAccessCode(SelectedUser.getKey(), SelectedKeypadUser.Id, isMulti, DaySpan, startYear, startMonth, startDay);


                String checkin= "";
                String checkout= "";
                // Check times are only pushed to the device for the guest slot while connected,
                // and only if the label is longer than eight characters. In "14:00 - 10:00",
                // characters 0-1 hold the check-in hour "14" and 8-9 hold the check-out hour "10".
                if (CommunicationManager.GetInstance().isConnected() && SelectedKeypadUser.Id == 0 && txtCheckInOut.getText().toString().length() > 8) {
                    checkin= txtCheckInOut.getText().toString().substring(0, 2);
                    checkout= txtCheckInOut.getText().toString().substring(8, 10);
                    CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_KEYPAD_CHECK_IN_OUT_TIME, new Object[]{checkin, checkout}));
                    // Cached in the same "Z" plus hours form the device reply uses, e.g. "Z1410",
                    // so layout() can show it without waiting for the device.
                    Database.getInstance().setCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId(), "Z" + checkin + checkout);
                } else if (txtCheckInOut.length() > 0) {
                    // When offline, or for a non-guest slot, the hours are still taken from the
                    // label for the stored record but are not sent to the device.
                    checkin= txtCheckInOut.getText().toString().substring(0, 2);
                    checkout= txtCheckInOut.getText().toString().substring(8, 10);
                }

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                // Record time for the database row, taken at press time rather than from the
                // chosen start date.
                creationDate = Calendar.getInstance().getTime();
                creDate = simpleDateFormat.format(creationDate);
                if (SelectedKeypadUser.Id == 0) {
                    // Guest rows append the whole-hour check time to each date, e.g. "05.03.2024
                    // 14:00:00". For an unlimited span the date part is empty, giving " 14:00:00".
                    Database.getInstance().insertOtp(
                            "actGuest",
                            PIN,
                            "" + strDateStart + " " + checkin + ":00",
                            "" + strDateEnd + " " + checkout + ":00",
                            "" + creDate, ""+UtopicDevice.SelectedUtopicDevice.getMacId());
                }
                else
                {
                    String cUser = "";
                    // Role label keys for slots 1 to 4; any other nonzero Id is stored with an
                    // empty label.
                    if ( SelectedKeypadUser.Id == 1) cUser = "actAdministrator";
                    else if ( SelectedKeypadUser.Id == 2) cUser = "actRoomService";
                    else if ( SelectedKeypadUser.Id == 3) cUser = "actMaintenance";
                    else if ( SelectedKeypadUser.Id == 4) cUser = "actRunner";

                    Database.getInstance().insertOtp(
                            cUser,
                            PIN,
                            "" + strDateStart + "",
                            "" + strDateEnd + "",
                            "" + creDate, ""+UtopicDevice.SelectedUtopicDevice.getMacId());
                }



                // The dialog reads the date and check labels again to build its validity text, so
                // they must still hold what was used here.
                showOtpCodeDialog(PIN);
            }
        });
    }


    /**
     * Sets header, radio and button texts from translation keys; it depends on layout() having
     * assigned every field it touches.
     */
    void applyTranslations() {
        txtHdCheckInOut.setText(TranslationManager.getInstance().getWord("actCheckInOutHeader"));
        txtHdDeviceName.setText(TranslationManager.getInstance().getWord("actDeviceName"));
        txtHdType.setText(TranslationManager.getInstance().getWord("actUsage"));
        txtHdStart.setText(TranslationManager.getInstance().getWord("actFrom"));
        txtHdEnd.setText(TranslationManager.getInstance().getWord("actTo"));
        rbUsageTypeSingle.setText(TranslationManager.getInstance().getWord("actSingle"));
        rbUsageTypeMulti.setText(TranslationManager.getInstance().getWord("actMulti"));
        btnCreate.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));
    }


    /**
     * Edits the guest check hours with two 24-hour pickers whose minutes are limited to 00, then
     * writes "HH:MM - HH:MM" back to the label on Apply.
     */
    public void showOtpGuestTimeDialog(String txtTime) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lyt_otp_guest_time, null);

        builder.setView(view);


        final AlertDialog dialog = builder.create();

        final TimePicker tpCheckInTime = (TimePicker) view.findViewById(R.id.tpCheckInTime);
        tpCheckInTime.setIs24HourView(true);
        setMinutePickerInterval(tpCheckInTime);

        final TimePicker tpCheckOutTime = (TimePicker) view.findViewById(R.id.tpCheckOutTime);
        tpCheckOutTime.setIs24HourView(true);
        setMinutePickerInterval(tpCheckOutTime);

        setMinutePickerInterval(tpCheckInTime);
        setMinutePickerInterval(tpCheckOutTime);

        // Presets only the hours, and only when the text is longer than ten characters, e.g.
        // "14:00 - 10:00" sets 14 and 10; shorter text leaves the pickers at their own defaults.
        if (txtTime.length() > 10) {

            String h1 = txtTime.substring(0, 2);
            String h2 = txtTime.substring(8, 10);

            int checkin = Integer.parseInt(h1);
            int checkout = Integer.parseInt(h2);

            tpCheckInTime.setCurrentHour(checkin);
            tpCheckOutTime.setCurrentHour(checkout);
        }

        TextView txtCheckIn = (TextView) view.findViewById(R.id.txtCheckIn);
        txtCheckIn.setText(TranslationManager.getInstance().getWord("actCheckIn"));

        TextView txtCheckOut = (TextView) view.findViewById(R.id.txtCheckOut);
        txtCheckOut.setText(TranslationManager.getInstance().getWord("actCheckOut"));

        Button btnApply = (Button) view.findViewById(R.id.btnApply);
        btnApply.setText(TranslationManager.getInstance().getWord("actApply"));

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hour = "";
                String min = "";
                String checkIn = "";
                String checkOut = "";

                // getHour and getMinute exist from API 23; older releases use the getCurrent
                // variants, which return Integer values formatted the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    hour = String.format("%02d", tpCheckInTime.getHour());
                    min = String.format("%02d", tpCheckInTime.getMinute());
                    checkIn = hour + ":" + min;

                    hour = String.format("%02d", tpCheckOutTime.getHour());
                    min = String.format("%02d", tpCheckOutTime.getMinute());
                    checkOut = hour + ":" + min;


                } else {

                    hour = String.format("%02d", tpCheckInTime.getCurrentHour());
                    min = String.format("%02d", tpCheckInTime.getCurrentMinute());
                    checkIn = hour + ":" + min;

                    hour = String.format("%02d", tpCheckOutTime.getCurrentHour());
                    min = String.format("%02d", tpCheckOutTime.getCurrentMinute());
                    checkOut = hour + ":" + min;

                }

                // Written in the same layout that the create button and the result dialog slice
                // with substring(0, 2) and substring(8, 10).
                txtCheckInOut.setText(checkIn + " - " + checkOut);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Restricts a TimePicker's minute column to the single value 00. With one displayed value, i *
     * 60 is 0 for i = 0, giving the array ["00"].
     */
    public void setMinutePickerInterval(TimePicker timePicker) {
        int NUM_MINUTE_PICKER_VALUES = 1;
        DecimalFormat f = new DecimalFormat("00");
        String[] minuteDisplayedValues = new String[NUM_MINUTE_PICKER_VALUES];
        for (int i = 0; i < NUM_MINUTE_PICKER_VALUES; i++) {
            minuteDisplayedValues[i] = f.format(i * (60));
        }

        Resources system = Resources.getSystem();
        // Finds the framework's own minute NumberPicker inside the TimePicker by its system id
        // name. When no such NumberPicker is found, the picker is left unchanged.
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");
        View viewById = timePicker.findViewById(minuteNumberPickerId);
        if (viewById != null && viewById instanceof NumberPicker) {
            NumberPicker minutePicker = (NumberPicker) viewById;
            // Min and max both 0 leave exactly one selectable minute, which matches the one-entry
            // displayed-values array.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(0);
            minutePicker.setDisplayedValues(minuteDisplayedValues);
        }
    }


    /**
     * Shows the generated code together with its validity text and offers close or share. The
     * share text reuses the info text built here.
     */
    public void showOtpCodeDialog(final String otpCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lyt_otp_generated_new, null);

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
        txtHeader.setText(TranslationManager.getInstance().getWord("actGeneratedPasswordForGuest"));

        final TextView txtCode = (TextView) view.findViewById(R.id.txtCode);
        txtCode.setText(otpCode);


        final TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        // Validity text comes from the labels as displayed, so an unlimited span shows the
        // translated unlimited word in both lines.
        String info = TranslationManager.getInstance().getWord("actPasswordIsValid") + "\r\n"+TranslationManager.getInstance().getWord("actFrom")+" " + txtTimeSpanStart.getText().toString();
        info = info + "\r\n" + TranslationManager.getInstance().getWord("actTo") +" " + txtTimeSpanEnd.getText().toString();

        // For the guest slot, the check hours are added as whole hours cut from the label, e.g.
        // "14:00" and "10:00".
        if ( SelectedKeypadUser.Id == 0) {
            String h1 = txtCheckInOut.getText().toString().substring(0, 2);
            String h2 = txtCheckInOut.getText().toString().substring(8, 10);

            info = info + "\r\n\r\n" + TranslationManager.getInstance().getWord("actCheckIn")+" "+h1+":00";
            info = info + "\r\n" +TranslationManager.getInstance().getWord("actCheckOut")+" "+h2+":00";
        }
        txtInfo.setText(info);

        Button btnClose = (Button) view.findViewById(R.id.btnClose);
        btnClose.setText(TranslationManager.getInstance().getWord("actCancel"));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnShare = (Button) view.findViewById(R.id.btnShare);
        btnShare.setText(TranslationManager.getInstance().getWord("actShare"));
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share message: greeting with the slot label, the code and the validity info. A
                // single-use note follows when multi is not checked, then a closing hint.
                String strText ="" + TranslationManager.getInstance().getWord("actDear") + " " + SelectedKeypadUser.Label + ", " + TranslationManager.getInstance().getWord("actYouCanUseFollowing") + ": ";
                strText=strText+txtCode.getText().toString();

                strText= strText+"\r\n\r\n"+txtInfo.getText().toString();
                if ( !rbUsageTypeMulti.isChecked() ) strText=strText+"\r\n\r\n"+TranslationManager.getInstance().getWord("actYouCanOnlyUseOneTime");
                strText= strText+"\r\n\r\n"+TranslationManager.getInstance().getWord("actAfterEightDigit");

                share(strText);
                dialog.dismiss();

            }
        });


        dialog.show();

    }

    /**
     * Opens the system chooser with the text as plain text; no recipient is set, so the user picks
     * the target app.
     */
    public void share(String text) {
        ShareCompat.IntentBuilder.from(getActivity())
                .setText(text)
                .setType("text/plain")
                .setChooserTitle("TITLE")
                .startChooser();
    }


    /**
     * isIndefiniteShown is true when editing the start date. Only then is the "unlimited" button visible and
     * Apply writes to the start label; otherwise Apply writes to the end label.
     */
    public void showTimeSpanDialog(Context mContext, TextView txtTimeSpanStart, TextView txtTimeSpanEnd, Boolean isIndefiniteShown) {


        // The label parameters shadow the fragment fields of the same names; every write in this
        // dialog goes to the views passed in.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(R.layout.lyt_time_span_start, null);

        Button btnIndefinite = (Button) view.findViewById(R.id.time_indefinite);
        btnIndefinite.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

        Button btnApply = (Button) view.findViewById(R.id.btnApply);
        btnApply.setText(TranslationManager.getInstance().getWord("actApply"));

        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);

        // In end-date mode the unlimited choice is hidden, so only start-date editing can make the
        // span unlimited.
        if (!isIndefiniteShown) btnIndefinite.setVisibility(View.GONE);
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        dialog.show();


        btnIndefinite.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Both labels are set to the unlimited word, which the create button and layout()
                // test by string equality to choose the today-based path.
                txtTimeSpanStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtTimeSpanEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

                dialog.dismiss();
            }
        });


        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView whatDateToSet;
                if (isIndefiniteShown) {
                    whatDateToSet = txtTimeSpanStart;
                } else
                    whatDateToSet = txtTimeSpanEnd;

                // Day and month are padded to two digits and the year prints in full, e.g. 5 March
                // 2024 becomes "05.03.2024", matching the "dd.MM.yyyy" parser used elsewhere.
                whatDateToSet.setText(
                        String.format("%02d", datePicker.getDayOfMonth()) +
                                "." + String.format("%02d", datePicker.getMonth() + 1) +
                                "." + String.format("%02d", datePicker.getYear())
                );

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                //always set enddate to startdate +1
                if (isIndefiniteShown && txtTimeSpanEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                    try {
                        // Reached when a start date was just picked while the end is unlimited, so
                        // the end becomes the next day.
                        Date d1 = simpleDateFormat.parse(txtTimeSpanStart.getText().toString());
                        Calendar c = Calendar.getInstance();
                        c.setTime(d1);
                        c.add(Calendar.DATE, 1);
                        String strDate = simpleDateFormat.format(c.getTime());
                        txtTimeSpanEnd.setText(strDate);
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }

                } else if (!txtTimeSpanStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                    // With both labels dated, the end is checked against the start; picking a
                    // start date alone does not move a valid end.
                    if (!txtTimeSpanEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {

                        try {
                            Date d1 = simpleDateFormat.parse(txtTimeSpanStart.getText().toString());
                            Date d2 = simpleDateFormat.parse(txtTimeSpanEnd.getText().toString());

                            // The end is reset to start plus one day if it lies before the start
                            // or more than 30 days after it. Start 01.03.2024 with end 05.04.2024
                            // spans 35 days and becomes 02.03.2024.
                            long StartMinusEndInMilliseconds = (d1.getTime() - d2.getTime());
                            long SpanInMilliseconds = d2.getTime() - d1.getTime();

                            // reset the end date when it lies before the start or more than 30 days after it
                            if (StartMinusEndInMilliseconds > 0 || SpanInMilliseconds > (86400000L * 30)) {
                                try {

                                    Calendar c = Calendar.getInstance();
                                    c.setTime(d1);
                                    c.add(Calendar.DATE, 1);
                                    String strDate = simpleDateFormat.format(c.getTime());
                                    txtTimeSpanEnd.setText(strDate);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // A dated end with an unlimited start makes the start take the end's date, so
                    // the span is never half unlimited.
                    if (txtTimeSpanStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                        if (!txtTimeSpanEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))) {
                            txtTimeSpanStart.setText(txtTimeSpanEnd.getText().toString());
                        }
                    }
                }
                dialog.dismiss();

            }
        });
    }


    /**
     * Expects the five-character "Z" plus hours form, e.g. "Z0911" shows "09:00 - 11:00". Any
     * other length leaves the label unchanged.
     */
    void applyRawToUI(String raw) {
        if (raw.length() == 5) {
            String t1 = raw.substring(1, 3);
            String t2 = raw.substring(3, 5);
            txtCheckInOut.setText(t1 + ":00 - " + t2 + ":00");
        }
    }

    @Override
    public void onDataReceived(byte[] message) {
        // The whole payload is decoded as text and only a leading "Z" is acted on; other replies
        // are ignored here. An empty payload would make substring(0, 1) throw.
        String resMessage = new String(message);
        String first = resMessage.substring(0, 1);
        if (first.equals("Z")) {
            String raw = resMessage.substring(1, resMessage.length());
            // The full message including its "Z" is passed in, because applyRawToUI slices from
            // index 1 and checks for length 5.
            applyRawToUI(resMessage);

            // store the last check times
            Database.getInstance().setCheckTimes(UtopicDevice.SelectedUtopicDevice.getMacId(), resMessage);
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

}
