/*
 * Shows and edits one lock user's settings: name, number, weekday mask, a date span and a daily
 * time window, plus one-time access codes for OTP users. SelectedUser has to be set before
 * onActivityCreated, which registers this fragment as a CommunicationManager observer, asks the
 * device for the user's time limit and then builds the views in layout(). Device replies come in
 * through onDataReceived: an "S:" reply is decoded and drawn by ApplyUI, while "DELS" and "DOK"
 * drive the two-step delete. Apply reads the on-screen text fields and the Days mask back into a
 * set-time-limit message. For OTP users it also derives a code from the stored key and counter,
 * saves the incremented counter and offers the code for sharing.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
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
import com.velvevex.smartlock.Utility.MathUtility;
import com.velvevex.smartlock.Utility.ProgressDialogHelper;
import com.velvevex.smartlock.Utility.TranslationManager;
import com.velvevex.smartlock.Utility.UIUtility;
import com.velvevex.smartlock.Utility.UtopicApiMessageAdapter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives device replies through ICommunicationObserver, but only between onActivityCreated,
 * which adds the observer, and onPause, which removes it.
 */
public class UserFragment extends BaseFragment implements ICommunicationObserver  {

    /**
     * Never assigned in this class. The creator must set it before onActivityCreated runs, because
     * that method and layout() dereference it without a null check.
     */
    User SelectedUser;
    TextView txtUserNumb,txtUserName,txtTimeSpanStart,txtTimeSpanEnd,txtRecurringStart,txtRecurringEnd;
    TextView txtHdUserNumb,txtHdUserName,txtHdGetAccessCode,txtTimeLimitedAccess,txtSetTimeSpan;
    TextView txtTimeSpanStartHeader,txtTimeSpanEndHeader,txtRecurringHeader,txtRecurringStartHeader,txtRecurringEndHeader;
    Button btnMonday,btnTuesday,btnWednesday,btnThursday,btnFriday,btnSaturday,btnSunday,btnApply,btnDelete;
    LinearLayout lytTimeLimitedAccess,lytAccessDetails,lytUserNumb,lytUserName,lytGetAccessCode,lytRecurringDays,lytRecurringStart,lytRecurringEnd,lytRecurringHeader;
    Switch swTimeLimitedAccess;
    ProgressBar pbTimeLimetedAccess;
    View vButtonsSeperator_2;
    /**
     * Weekday bitmask sent as the last SET_TIME_LIMIT_FOR_USER argument. Index 0 is Monday and
     * index 6 is Sunday, as passed to setDayButton. It starts at 0, and ApplyUI rewrites it from
     * the device reply.
     */
    int Days;

    /**
     * Takes no arguments, so SelectedUser is still unset on the returned instance and must be
     * assigned by the caller.
     */
    public static UserFragment newInstance()

    {
        UserFragment fragment = new UserFragment();

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Only inflates the layout. layout() later finds the views through
        // getActivity().findViewById, so it relies on this view already being attached to the
        // activity.
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;

        // Registered before the request below is sent, so the device's "S:" reply can reach
        // onDataReceived.
        CommunicationManager.GetInstance().addObserver(this);

        // The user number goes out as two hex digits. The reply is handled asynchronously in
        // onDataReceived, which passes it to ApplyUI to fill the day buttons and the time fields.
        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_TIME_LIMIT_FOR_USER, new Object[] { SelectedUser.getNumbAsTwoDigitsAndHex() }));

        // Must run before applyTranslations, which writes to txtHdUserNumb, txtHdUserName,
        // btnDelete and btnApply, and those fields are only assigned here.
        layout();

        applyTranslations();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Once paused, device replies no longer reach this fragment. Registration happens only in
        // onActivityCreated.
        CommunicationManager.GetInstance().removeObserver(this);
    }

    @Override
    public void onBackPressed() {

        // Returns to the user list filtered to the same operational type as this user, so an OTP
        // user leads back to the OTP list.
        UsersFragment uf = UsersFragment.newInstance();

        uf.UserOperationalTypesToShow = SelectedUser.getType();

        SettingsNavigationActivity.instance.showFragment(uf,true);
    }

    /*
    -----------------------------------------------------------------------------------------------
    ##Private Methods
    -----------------------------------------------------------------------------------------------
     */


    void layout()
    {
        // Looks up every view, sets the translated labels, attaches all listeners and finally
        // hides or shows sections by user type and connection state. It runs once per
        // onActivityCreated, and onDataReceived and ApplyUI depend on the fields it assigns.
        txtUserNumb = (TextView)getActivity().findViewById(R.id.txtUserNumb);
        txtUserName = (TextView)getActivity().findViewById(R.id.txtUserName);
        txtHdUserNumb = (TextView)getActivity().findViewById(R.id.txtHdUserNumb);
        txtHdUserName = (TextView)getActivity().findViewById(R.id.txtHdUserName);
        txtHdGetAccessCode = (TextView) getActivity().findViewById(R.id.txtHdGetAccessCode);
        txtHdGetAccessCode.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));
        txtTimeLimitedAccess = (TextView) getActivity().findViewById(R.id.txtTimeLimitedAccess);
        txtTimeLimitedAccess.setText(TranslationManager.getInstance().getWord("actTimeLimitedAccess"));
        txtSetTimeSpan = (TextView) getActivity().findViewById(R.id.txtSetTimeSpan);
        txtSetTimeSpan.setText(TranslationManager.getInstance().getWord("actTimeSpan"));
        txtTimeSpanStartHeader = (TextView) getActivity().findViewById(R.id.txtTimeSpanStartHeader);
        txtTimeSpanStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtTimeSpanEndHeader = (TextView) getActivity().findViewById(R.id.txtTimeSpanEndHeader);
        txtTimeSpanEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        txtRecurringHeader = (TextView) getActivity().findViewById(R.id.txtRecurringHeader);
        txtRecurringHeader.setText(TranslationManager.getInstance().getWord("actRecurring"));
        txtRecurringStartHeader = (TextView) getActivity().findViewById(R.id.txtRecurringStartHeader);
        txtRecurringStartHeader.setText(TranslationManager.getInstance().getWord("actTimeStart"));
        txtRecurringEndHeader = (TextView) getActivity().findViewById(R.id.txtRecurringEndHeader);
        txtRecurringEndHeader.setText(TranslationManager.getInstance().getWord("actTimeEnd"));
        pbTimeLimetedAccess = (ProgressBar)getActivity().findViewById(R.id.pbTimeLimetedAccess);

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // SHOW USER NAME / NUMBER
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        txtUserName.setText(SelectedUser.getName());

        // NORMAL users show getNumb and OTP users show getNumbOfOtp. For any other type the number
        // text is left as inflated.
        if (SelectedUser.getType() == User.eOperationalType.NORMAL)
            txtUserNumb.setText(SelectedUser.getNumb());
        else {
            if (SelectedUser.getType() == User.eOperationalType.OTP)
                txtUserNumb.setText(SelectedUser.getNumbOfOtp());
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // TIME LIMITED ACCESS COMPONENT
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        btnMonday = (Button)getActivity().findViewById(R.id.btnMonday);
        // Each day button toggles its own selected state and the bit with the same index in Days
        // through setDayButton. Monday is index 0, running up to Sunday at index 6, and ApplyUI
        // reads the same indices with checkBit.
        btnMonday.setText(TranslationManager.getInstance().getWord("actSMonday"));
        btnTuesday = (Button)getActivity().findViewById(R.id.btnTuesday);
        btnTuesday.setText(TranslationManager.getInstance().getWord("actSTuesday"));
        btnWednesday = (Button)getActivity().findViewById(R.id.btnWednesday);
        btnWednesday.setText(TranslationManager.getInstance().getWord("actSWednesday"));
        btnThursday = (Button)getActivity().findViewById(R.id.btnThursday);
        btnThursday.setText(TranslationManager.getInstance().getWord("actSThursday"));
        btnFriday = (Button)getActivity().findViewById(R.id.btnFriday);
        btnFriday.setText(TranslationManager.getInstance().getWord("actSFriday"));
        btnSaturday = (Button)getActivity().findViewById(R.id.btnSaturday);
        btnSaturday.setText(TranslationManager.getInstance().getWord("actSSaturday"));
        btnSunday = (Button)getActivity().findViewById(R.id.btnSunday);
        btnSunday.setText(TranslationManager.getInstance().getWord("actSSunday"));


        // set on-click listener
        btnMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the negation of the current selection makes each tap a toggle.
                setDayButton(v,0,!v.isSelected());
            }
        });
        btnTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,1,!v.isSelected());
            }
        });
        btnWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,2,!v.isSelected());
            }
        });
        btnThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,3,!v.isSelected());
            }
        });
        btnFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,4,!v.isSelected());
            }
        });
        btnSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,5,!v.isSelected());
            }
        });
        btnSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDayButton(v,6,!v.isSelected());
            }
        });

        btnApply = (Button)getActivity().findViewById(R.id.btnApply);


        swTimeLimitedAccess = (Switch)getActivity().findViewById(R.id.swTimeLimitedAccess);

        lytTimeLimitedAccess = (LinearLayout)getActivity().findViewById(R.id.lytTimeLimitedAccess);
        lytAccessDetails = (LinearLayout)getActivity().findViewById(R.id.lytAccessDetails);
        lytGetAccessCode = (LinearLayout)getActivity().findViewById(R.id.lytGetAccessCode);

        lytUserNumb = (LinearLayout)getActivity().findViewById(R.id.lytUserNumb);
        lytUserName = (LinearLayout)getActivity().findViewById(R.id.lytUserName);
        lytRecurringHeader = (LinearLayout)getActivity().findViewById(R.id.lytRecurringHeader);
        lytRecurringDays = (LinearLayout)getActivity().findViewById(R.id.lytRecurringDays);
        lytRecurringStart = (LinearLayout) getActivity().findViewById(R.id.lytRecurringStart);
        lytRecurringEnd = (LinearLayout) getActivity().findViewById(R.id.lytRecurringEnd);

        vButtonsSeperator_2 = (View)getActivity().findViewById(R.id.vButtonsSeperator_2);

        txtTimeSpanStart = (TextView)getActivity().findViewById(R.id.txtTimeSpanStart);
        // Tapping the start field opens the date dialog with isIndefiniteShown true. That flag
        // both shows the unlimited button and makes the dialog write to the start field.
        txtTimeSpanStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeSpanDialog(getActivity(),txtTimeSpanStart,txtTimeSpanEnd,true);
            }
        });

        txtTimeSpanEnd = (TextView)getActivity().findViewById(R.id.txtTimeSpanEnd);
        // Passing false hides the unlimited button and makes the dialog write the chosen date into
        // the end field.
        txtTimeSpanEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeSpanDialog(getActivity(),txtTimeSpanStart,txtTimeSpanEnd,false);
            }
        });

        txtRecurringStart = (TextView)getActivity().findViewById(R.id.txtRecurringStart);
        txtRecurringStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the start dialog offers the unlimited button, which clears both recurring
                // fields at once.
                showRecurringTimeDialog(getActivity(),txtRecurringStart,true);
            }
        });

        txtRecurringEnd = (TextView)getActivity().findViewById(R.id.txtRecurringEnd);
        txtRecurringEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecurringTimeDialog(getActivity(),txtRecurringEnd,false);
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While disconnected, nothing is sent to the device. An OTP user still gets a
                // code, because code generation uses only locally stored data.
                if (CommunicationManager.GetInstance().isConnected()  ) {

                    // True when both time span ends hold a date.
                    boolean HasTimeSpan = false;
                    // Relies on the dd.MM.yyyy text written by showTimeSpanDialog and
                    // addDaysToDate, whose dots mark a field as holding a date.
                    HasTimeSpan = txtTimeSpanStart.getText().toString().contains(".") && txtTimeSpanEnd.getText().toString().contains(".");

                    //If Switch is OFF then set time limits to unlimited.
                    if (!swTimeLimitedAccess.isChecked()){
                        // The fields are overwritten before the message is built, so the message
                        // carries the translated unlimited word and the screen shows what was
                        // sent.
                        txtTimeSpanStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtTimeSpanEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                        HasTimeSpan = false;
                    }

                    // Arguments are positional: user number as two hex digits, the span flag, the
                    // four field texts exactly as displayed, then the Days mask.
                    byte[] message = UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.SET_TIME_LIMIT_FOR_USER,
                            new Object[] {
                                    SelectedUser.getNumbAsTwoDigitsAndHex(),
                                    HasTimeSpan,
                                    txtTimeSpanStart.getText().toString(),
                                    txtTimeSpanEnd.getText().toString(),
                                    txtRecurringStart.getText().toString(),
                                    txtRecurringEnd.getText().toString(),
                                    Days
                            }
                    );

                    CommunicationManager.GetInstance().sendData(message);

                    // The sending dialog is closed after 1000 ms on a timer. No reply from the
                    // device is awaited for this operation.
                    ProgressDialogHelper.showSendingDialog(getActivity());

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.finishAlertView();
                        }
                    }, 1000);

                    // For OTP users, a code is generated by a simulated tap 1750 ms later. By then
                    // the set-time-limit message has been sent and the sending dialog has closed
                    // at 1000 ms.
                    if (SelectedUser.getType() == User.eOperationalType.OTP) {

                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lytGetAccessCode.performClick();
                            }
                        }, 1750);

                    }
                }else {

                    if (SelectedUser.getType() == User.eOperationalType.OTP) {

                        lytGetAccessCode.performClick();

                    }


                }




            }
        });

        // Deletion is a handshake. Yes sends GET_READY_FOR_DELETE_USER, a "DELS" reply makes
        // onDataReceived send DELETE_USER, and "DOK" removes the user locally, closes the sending
        // dialog and navigates back.
        btnDelete = (Button)getActivity().findViewById(R.id.btnDeleteUser);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String Title = TranslationManager.getInstance().getWord("actWarning");
                String Message = TranslationManager.getInstance().getWord("actDeleteUser");

                UIUtility.ShowYesNoDialog(getActivity(),Title ,Message , new UIUtility.ResultHandler() {

                    @Override
                    public void onYes() {

                        CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_READY_FOR_DELETE_USER));
                        ProgressDialogHelper.showSendingDialog(getActivity());
                    }

                    @Override
                    public void onNo() {

                    }
                });
            }
        });

        // lyt is the same view as lytUserName. Tapping it opens the rename screen, and for OTP
        // users it is hidden further down.
        LinearLayout lyt = (LinearLayout)getActivity().findViewById(R.id.lytUserName);

        lyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startUserNameChangeFragment();
            }
        });

        // The switch only shows or hides the details block and leaves the field values untouched.
        // They are replaced with the unlimited word only when Apply is pressed while the switch is
        // off.
        swTimeLimitedAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked)
                    lytAccessDetails.setVisibility(View.VISIBLE);
                else
                    lytAccessDetails.setVisibility(View.GONE);
            }
        });

        lytGetAccessCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Calculate the Message Data.
                String key = SelectedUser.getKey();
                // The code is derived from the user's key and counter. The counter is incremented
                // and stored below, so the next code is built from the next counter value.
                int counter = SelectedUser.getCounter();

                DebugUtility.log("counter:" + String.valueOf(counter));

                byte[] payload = UtopicApiMessageAdapter.createMobileTemproraryAccessCode(key, counter);

                // Overwrites byte 17 with a fixed value, so the payload from
                // createMobileTemproraryAccessCode must be at least 18 bytes long or this write
                // throws ArrayIndexOutOfBoundsException.
                payload[17]=(byte)(0x32);

                counter++;

                // Update User Counter.
                String counterstring = String.valueOf(counter);
                // The counter is stored as decimal text, keyed by the selected device's MAC id and
                // the user's id and number.
                Database.getInstance().updateDeviceUserCounter(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb(), counterstring);


                // The bytes are decoded with the platform default charset. The first and last
                // characters are then dropped, so a 20-character string yields an 18-character
                // code.
                String messageString = new String(payload);
                String messageSubstring = messageString.substring(1, messageString.length()-1);
                DebugUtility.log("Generated Message : "+messageSubstring);

                // ShowGeneratedAccessCode Dialog.
                showOtpCodeDialog(messageSubstring);

            }
        });


        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // LAYOUT
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        if (SelectedUser.getType() == User.eOperationalType.NORMAL) {
            lytGetAccessCode.setVisibility(View.GONE);

            if (!(CommunicationManager.GetInstance().isConnected()) || SelectedUser.getAdminity()) {
                lytTimeLimitedAccess.setVisibility(View.GONE);
                btnApply.setVisibility(View.GONE);
                vButtonsSeperator_2.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            }
        }else {
            // OTP users see only the time-limit block and Apply. With the recurring rows hidden,
            // only the date span is editable for them, and Apply also produces the code.
            if (SelectedUser.getType() == User.eOperationalType.OTP) {

                lyt.setVisibility(View.GONE);
                lytGetAccessCode.setVisibility(View.GONE);
                lytUserNumb.setVisibility(View.GONE);
                lytTimeLimitedAccess.setVisibility(View.VISIBLE);
                btnApply.setVisibility(View.VISIBLE);
                vButtonsSeperator_2.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);

                lytRecurringHeader.setVisibility(View.GONE);
                lytRecurringDays.setVisibility(View.GONE);
                lytRecurringStart.setVisibility(View.GONE);
                lytRecurringEnd.setVisibility(View.GONE);
            }
        }


    }

    void applyTranslations()
    {
        txtHdUserNumb.setText(TranslationManager.getInstance().getWord("actUserNumb"));
        txtHdUserName.setText(TranslationManager.getInstance().getWord("actUserTag"));

        btnDelete.setText(TranslationManager.getInstance().getWord("actDeleteUserButton"));

        // Any type other than NORMAL gets the generate-code label, matching the extra code
        // generation that Apply performs for OTP users.
        if (SelectedUser.getType() == User.eOperationalType.NORMAL) {

            btnApply.setText(TranslationManager.getInstance().getWord("actApply"));

        }else{

            btnApply.setText(TranslationManager.getInstance().getWord("actGenerateOtpCode"));
        }

    }

    /**
     * The validity text is read from the date span fields at the moment the dialog opens. After
     * Apply with the switch off, those fields hold the translated unlimited word.
     */
    public void showOtpCodeDialog(String Code){
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.lyt_otp_generated_new, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();


        TextView txtHeader = (TextView) dialogView.findViewById(R.id.txtHeader);
        txtHeader.setText(TranslationManager.getInstance().getWord("actOtpGeneratedCode"));

        final TextView txtCode = (TextView) dialogView.findViewById(R.id.txtCode);
        txtCode.setText(Code);

        final TextView txtInfo = (TextView) dialogView.findViewById(R.id.txtInfo);

        String TimeInterval = TranslationManager.getInstance().getWord("actOtpCodeValid");
        TimeInterval += "\r\n"+ TranslationManager.getInstance().getWord("actFrom")+" " + txtTimeSpanStart.getText().toString();
        TimeInterval += "\r\n"+ TranslationManager.getInstance().getWord("actTo")+" " + txtTimeSpanEnd.getText().toString();

        txtInfo.setText(TimeInterval);

        Button btn = (Button) dialogView.findViewById(R.id.btnClose);
        btn.setText(TranslationManager.getInstance().getWord("actCancel"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn2 = (Button) dialogView.findViewById(R.id.btnShare);
        btn2.setText(TranslationManager.getInstance().getWord("actShare"));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First Row.
                String ShareInfo = TranslationManager.getInstance().getWord("actOtpDearGuest")+" , ";
                ShareInfo += TranslationManager.getInstance().getWord("actOtpYouCanUseFollowing") + ": ";
                ShareInfo += txtCode.getText().toString();
                // End Row

                ShareInfo += "\r\n\r\n" + txtInfo.getText().toString();

                // Last Row.
                ShareInfo += "\r\n\r\n" + TranslationManager.getInstance().getWord("actYouCanOnlyUseOneTime");
                ShareInfo += "\r\n\r\n" + TranslationManager.getInstance().getWord("actYouCanCopyAllText");

                share(ShareInfo);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Used both by user taps and by ApplyUI. It always writes Days, so after ApplyUI the mask
     * matches the seven day bits of the device reply.
     */
    void setDayButton(View caller,int dayIndex,boolean value)
    {
        caller.setSelected(value);

        if (caller.isSelected())
            caller.setBackgroundResource(R.drawable.button_border_selected);
        else
            caller.setBackgroundResource(R.drawable.button_border_unselected);

        Days = MathUtility.setBit(Days,dayIndex,value);
    }


    public void share(String Message) {

        // Opens the system share sheet with the text as plain text and leaves the choice of target
        // app to the user.
        ShareCompat.IntentBuilder.from(getActivity())
                .setText(Message)
                .setType("text/plain")
                .setChooserTitle("TITLE")
                .startChooser();
    }

    /**
     * isIndefiniteShown also selects the target: true edits txtStart and shows the unlimited
     * button, false edits txtEnd. The dialog is shown first and the listeners are attached
     * afterwards, which works because clicks can only arrive later.
     */
    public void showTimeSpanDialog(Context context, final TextView txtStart, final TextView txtEnd, final Boolean isIndefiniteShown) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.lyt_time_span_start, null);

        Button time_indefinite = (Button) dialogView.findViewById(R.id.time_indefinite);
        time_indefinite.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        Button btn1 = (Button) dialogView.findViewById(R.id.btnApply);
        btn1.setText(TranslationManager.getInstance().getWord("actApply"));
        final DatePicker pkr = (DatePicker)dialogView.findViewById(R.id.date_picker);

        if (!isIndefiniteShown)
            time_indefinite.setVisibility(View.GONE);

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Clear the time span: set start and end to unlimited.
        time_indefinite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both ends of the span together, even though only the start dialog shows
                // this button.
                txtStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                dialog.dismiss();
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create Date Time String and set it to interested text view.
                TextView txtToBeChanged;
                if (isIndefiniteShown)
                    txtToBeChanged = txtStart;
                else
                    txtToBeChanged = txtEnd;

                // DatePicker months are 0-based, so 1 is added. For example, day 5, month index 2
                // and year 2024 give "05.03.2024". %02d does not shorten a four-digit year.
                String DateTime = String.format("%02d",pkr.getDayOfMonth()) +"."+ String.format("%02d",(pkr.getMonth()+1)) +"."+ String.format("%02d",pkr.getYear());
                txtToBeChanged.setText(DateTime);

                // If the start date is changed while the end date is unlimited, use the start date as end date.
                if (isIndefiniteShown && txtEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited")))
                    txtEnd.setText(DateTime);

                // Closing here means each dialog writes at most one value. Opening it again starts
                // from a fresh picker.
                dialog.dismiss();


            }
        });
    }

    /**
     * target receives the chosen time. isIndefiniteShown only controls whether the unlimited
     * button is shown, and that button clears both recurring fields whatever target is.
     */
    public void showRecurringTimeDialog(Context context, final TextView target, final Boolean isIndefiniteShown) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.lyt_recurring_time, null);

        Button btn1 = (Button) dialogView.findViewById(R.id.btnApply);
        btn1.setText(TranslationManager.getInstance().getWord("actApply"));

        Button btn2 = (Button) dialogView.findViewById(R.id.btn_indefinite_recurring);

        if (!isIndefiniteShown)
            btn2.setVisibility(View.GONE);

        btn2.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        final TimePicker tp = (TimePicker)dialogView.findViewById(R.id.tp_Recurring);
        // The 24-hour view keeps the hour in 0 to 23, which is formatted directly as the HH part
        // of HH:mm.
        tp.setIs24HourView(true);
        // Must run on the picker before the minute value is read below, because it turns the
        // minute column into a two-entry index.
        setMinutePickerInterval(tp);


        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
                dialog.dismiss();
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create Date Time String and set it to interested text view.

                // The minute picker holds an index: 0 -> 00, 1 -> 30.
                int minute =  tp.getCurrentMinute();

                // Index 0 is formatted from getCurrentMinute, which is then 0, giving "00". Index
                // 1 becomes 1*30. For example, hour 7 with index 1 gives "07:30".
                if(minute == 0)
                    target.setText(String.format("%02d",tp.getCurrentHour())+":"+String.format("%02d",tp.getCurrentMinute()));
                else
                    target.setText(String.format("%02d",tp.getCurrentHour())+":"+String.format("%02d",minute*30));

                // If the start time is changed while the end time is unlimited, use the start time as end time.
                if (target.equals(txtRecurringStart) && txtRecurringEnd.getText().toString().equals(TranslationManager.getInstance().getWord("actSetUnlimited")))
                    txtRecurringEnd.setText(txtRecurringStart.getText().toString());

                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up the platform's internal minute NumberPicker by its system id "minute". If the
     * TimePicker has no such NumberPicker child, the picker is left unchanged.
     */
    public void setMinutePickerInterval(TimePicker timePicker){
        List<String> minuteValues = new ArrayList<>();
        DecimalFormat decimalFormat = new DecimalFormat("00");
        // Minute values in 30 minute steps.
        for (int i=0;i<2;i++){
            minuteValues.add(decimalFormat.format(i*30));
        }
        View minute = timePicker
                .findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (minute != null && minute instanceof NumberPicker) {
            NumberPicker minutePicker = (NumberPicker) minute;
            // Limits the picker to index values 0 and 1 and shows "00" and "30" in their place, so
            // getCurrentMinute then returns an index rather than minutes.
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(minuteValues.size()-1);
            minutePicker.setDisplayedValues(minuteValues
                    .toArray(new String[minuteValues.size()]));
        }
    }

    /**
     * Dates from the device are day counts from 01.01.2000. For example, 1 gives "02.01.2000" and
     * 366 gives "01.01.2001", because 2000 is a leap year. The fixed base string always parses
     * with this pattern.
     */
    private String addDaysToDate(int daysToAdd){

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");

        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(df.parse("01.01.2000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DATE, daysToAdd);  // number of days to add

        return df.format(calendar.getTime());
    }

    void startUserNameChangeFragment()
    {
        UserNameChangeFragment unc = new UserNameChangeFragment();

        // The rename screen receives the user through a static field on UserNameChangeFragment,
        // set here just before it is shown.
        UserNameChangeFragment.SelectedUser = SelectedUser;

        SettingsNavigationActivity.instance.showFragment(unc, false);
    }

    /*
    -----------------------------------------------------------------------------------------------
    ##Data Traffic Methods
    -----------------------------------------------------------------------------------------------
     */

    void startUsersFragment()
    {
        // Called after a confirmed delete. It reuses the back navigation, so the list opens
        // filtered to the deleted user's type.
        onBackPressed();
    }

    /**
     * dd and ed are day offsets from 01.01.2000, with 0 meaning unlimited. The recurring values
     * are two-character codes from the device, and "00" for both means no daily window. It also
     * swaps the progress bar for the switch and sets the switch state.
     */
    void ApplyUI(int days, int dd, int ed, String recurringStart,String recurringEnd)
    {
        setDayButton(btnMonday,0, MathUtility.checkBit(days,0));
        setDayButton(btnTuesday,1, MathUtility.checkBit(days,1));
        setDayButton(btnWednesday,2, MathUtility.checkBit(days,2));
        setDayButton(btnThursday,3, MathUtility.checkBit(days,3));
        setDayButton(btnFriday,4, MathUtility.checkBit(days,4));
        setDayButton(btnSaturday,5, MathUtility.checkBit(days,5));
        setDayButton(btnSunday,6, MathUtility.checkBit(days,6));

        if (dd != 0)
            txtTimeSpanStart.setText(addDaysToDate(dd));
        else
            txtTimeSpanStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        if (ed != 0)
            txtTimeSpanEnd.setText(addDaysToDate(ed));
        else
            txtTimeSpanEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));

        // Only the pair "00","00" means unlimited. A start of "00" with any other end is shown as
        // 00:00.
        if(recurringStart.equals("00") && (recurringEnd.equals("00"))) {
            txtRecurringStart.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
            txtRecurringEnd.setText(TranslationManager.getInstance().getWord("actSetUnlimited"));
        }else {
            // A leading 8, 9 or A marks a half hour; the hour tens digit is then 0, 1 or 2.
            String RecurringStartHourText = recurringStart;
            String RecurringStartMinute = "00";
            if (recurringStart.substring(0, 1).equals("8")) {
                RecurringStartHourText = "0" + recurringStart.substring(1, 2);
                RecurringStartMinute = "30";
            }else  if (recurringStart.substring(0, 1).equals("9")) {
                RecurringStartHourText = "1" + recurringStart.substring(1, 2);
                RecurringStartMinute = "30";
            }else  if (recurringStart.substring(0, 1).equals("A")){
                RecurringStartHourText = "2" + recurringStart.substring(1, 2);
                RecurringStartMinute = "30";
            }
            // Worked cases: "93" gives hour text "13" and minute "30", shown as "13:30". "A1"
            // gives "21:30", and "07" gives "07:00". Any other leading character is parsed as
            // decimal, so a code holding a non-digit outside the 8, 9 and A prefixes throws
            // NumberFormatException.
            int recurringStartHour = Integer.parseInt(RecurringStartHourText);


            String RecurringEndHourText = recurringEnd;
            String RecurringEndMinute = "00";
            if (recurringEnd.substring(0, 1).equals("8")) {
                RecurringEndHourText = "0" + recurringEnd.substring(1, 2);
                RecurringEndMinute = "30";
            }else  if (recurringEnd.substring(0, 1).equals("9")) {
                RecurringEndHourText = "1" + recurringEnd.substring(1, 2);
                RecurringEndMinute = "30";
            }else  if (recurringEnd.substring(0, 1).equals("A")){
                RecurringEndHourText = "2" + recurringEnd.substring(1, 2);
                RecurringEndMinute = "30";
            }
            int recurringEndHour = Integer.parseInt(RecurringEndHourText);

            txtRecurringStart.setText(String.format("%02d",recurringStartHour)+":"+RecurringStartMinute);
            txtRecurringEnd.setText(String.format("%02d",recurringEndHour)+":"+RecurringEndMinute);

        }

        // Hides the progress indicator once the device reply has been shown, so the switch
        // replaces it.
        pbTimeLimetedAccess.setVisibility(View.GONE);
        swTimeLimitedAccess.setVisibility(View.VISIBLE);

        // If All of the durations are indefinite set the switch off.
        if (txtTimeSpanStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))
                && txtTimeSpanEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))
                && txtRecurringStart.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))
                && txtRecurringEnd.getText().equals(TranslationManager.getInstance().getWord("actSetUnlimited"))
                && MathUtility.checkBit(days,0) && MathUtility.checkBit(days,1) && MathUtility.checkBit(days,2) && MathUtility.checkBit(days,3) && MathUtility.checkBit(days,4) && MathUtility.checkBit(days,5) && MathUtility.checkBit(days,6)
                ) {
            // setChecked also fires the switch listener when the state changes. Setting the
            // visibility here as well covers the case where the switch already had this state.
            swTimeLimitedAccess.setChecked(false);
            lytAccessDetails.setVisibility(View.GONE);
        }else{
            swTimeLimitedAccess.setChecked(true);
            lytAccessDetails.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Decodes the reply with the platform default charset and dispatches on it. Exact matches are
     * checked first, then replies containing "S:".
     */
    @Override
    public void onDataReceived(byte[] data) {
        String msg = new String(data);

        if (msg.equals("DELS")) {
            // Second step of deletion: the device reported "DELS" after GET_READY_FOR_DELETE_USER,
            // so the actual delete for this user number is sent now.
            CommunicationManager.GetInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_USER, new Object[]{SelectedUser.getNumbAsTwoDigitsAndHex()}));
        }else {
            if (msg.equals("DOK")) {

                // Delete user from database.
                Database.getInstance().deleteUser(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb());
                UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actUserDeleted"));
                ProgressDialogHelper.finishAlertView();

                startUsersFragment();

            } else {
                if (msg.contains("S:")){

                    // Expects at least 14 characters after "S:", or substring throws. For example,
                    // "7F2C1A2D1A0812" gives d = 0x7F = 127 with all seven day bits set, dd =
                    // 0x1A2C = 6700, ed = 0x1A2D = 6701, a recurring start of "08" and an end of
                    // "12".
                    String s = msg.substring(2, msg.length());

                    // Day and end values are sent little-endian in hex.
                    int d = Integer.parseInt(s.substring(0,2),16);
                    int dd = Integer.parseInt(s.substring(4,6)+s.substring(2,4),16);
                    int ed = Integer.parseInt(s.substring(8,10)+s.substring(6,8),16);

                    String recurringStart = s.substring(10,12);
                    String recurringEnd = s.substring(12,14);

                    ApplyUI(d,dd,ed,recurringStart,recurringEnd);
                }
            }
        }
    }

    /**
     * Connection changes are ignored here. The connection-dependent visibility is decided once in
     * layout().
     */
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }


}
