package com.velvevex.smartlock.UserInterface.Control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevex.smartlock.Communication.CommunicationManager;
import com.velvevex.smartlock.Communication.ICommunicationObserver;
import com.velvevex.smartlock.Data.UtopicDevice;
import com.velvevex.smartlock.Database.Database;
import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;
import com.velvevex.smartlock.Utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the OTP records stored for the currently selected device and lets the user delete one with
 * a long press. Records come from Database.getOtpRecords as maps keyed "otp_code", "user_tag",
 * "user_start", "user_end" and "creation_date". Confirming the dialog deletes the record from the
 * database by its OTP code, then drops the same row from the adapter's list and refreshes it. The
 * fragment registers as a communication observer, but all of its callbacks do nothing.
 */
public class OtpRecords extends BaseFragment implements ICommunicationObserver {

    ListView records;
    OtpRecordsAdapter adapterOtpRecords;

    public static OtpRecords newInstance(){ return new OtpRecords();}

    @Override
    public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {   return inflater.inflate(R.layout.otp_records_fragment, container,false);    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
        CommunicationManager.GetInstance().addObserver(this);
        layout();
    }

    void layout()
    {
        records  = (ListView) getActivity().findViewById(R.id.listOtpRecord);
        // Records are loaded once, when the layout is built. Later database changes appear only
        // through the delete path below, which edits the adapter's list by hand.
        adapterOtpRecords = new OtpRecordsAdapter(Database.getInstance().getOtpRecords(UtopicDevice.SelectedUtopicDevice.getMacId()));
        records.setAdapter(adapterOtpRecords);

        records.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                pos = position;
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(TranslationManager.getInstance().getWord("actWarning"))
                        .setMessage( TranslationManager.getInstance().getWord("actDialogRecordDelete"))

                        // the negative button deletes the record
                        .setNegativeButton(TranslationManager.getInstance().getWord("actQSLocked"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletion is keyed by the OTP code, since getItem returns the
                                // "otp_code" value rather than the whole map. The database row
                                // goes first, then the list entry at the same position.
                                Database.getInstance().deleteOtpRecord(adapterOtpRecords.getItem(position));
                                // Removing from the list does not notify by itself, hence the
                                // explicit notifyDataSetChanged on the next line.
                                adapterOtpRecords.delete(position);
                                adapterOtpRecords.notifyDataSetChanged();
                            }
                        })
                        .setPositiveButton(TranslationManager.getInstance().getWord("actQSNotLocked"),null).show();
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                dialog.show();
                return true;
            }
        });
    }

    /**
     * Wraps the list returned by the database rather than a copy. clear, delete and the
     * placeholder writes in getView therefore all change that same list.
     */
    private class OtpRecordsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = getLayoutInflater();
        ArrayList<HashMap<String, String>> mRecordList;

        /**
         * One holder slot is shared by the adapter. getView refills it from a new row or from the
         * tag of a recycled row before it uses any field.
         */
        private ViewHolder holder;

        public OtpRecordsAdapter(ArrayList<HashMap<String, String>> recordList){
            mRecordList=recordList;
        }

        public void clear() {
            mRecordList.clear();
            notifyDataSetChanged();
        }

        /**
         * Leaves notifying to the caller, unlike clear.
         */
        public void delete(int position){
            mRecordList.remove(position);
        }

        @Override
        public int getCount() {
            return  mRecordList.size();
        }

        @Override
        public String getItem(int position) { return mRecordList.get(position).get("otp_code"); }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Standard view-holder reuse. A new row looks up its five TextViews once and stores
            // them in the tag, and a recycled row reads them back from the tag.
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.row_otp_records,null);
                holder = new ViewHolder();
                holder.txtLabel = (TextView) convertView.findViewById(R.id.txtLabel);
                holder.txtCode = (TextView) convertView.findViewById(R.id.txtCode);
                holder.txtStartDate = (TextView) convertView.findViewById(R.id.txtStartDate);
                holder.txtEndDate = (TextView) convertView.findViewById(R.id.txtEndDate);
                holder.txtCreationDate = (TextView) convertView.findViewById(R.id.txtCreationDate);
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // An empty start value is replaced inside the record map itself with the translated
            // "unlimited" text. Later renders of the row then see that text instead of an empty
            // string.
            if(mRecordList.get(position).get("user_start") == "" || mRecordList.get(position).get("user_start").equals("")) {
                mRecordList.get(position).put("user_start", TranslationManager.getInstance().getWord("actSetUnlimited"));
            }
            if(mRecordList.get(position).get("user_end") == "" || mRecordList.get(position).get("user_end").equals("")) {
                mRecordList.get(position).put("user_end", TranslationManager.getInstance().getWord("actSetUnlimited"));
            }

            // "user_tag" holds a translation key, so the label is translated, while the code and
            // creation date are shown as stored.
            holder.txtLabel.setText(TranslationManager.getInstance().getWord(mRecordList.get(position).get("user_tag")));
            holder.txtCode.setText(mRecordList.get(position).get("otp_code"));
            holder.txtStartDate.setText(TranslationManager.getInstance().getWord("actTimeStart")+ ": "+ mRecordList.get(position).get("user_start"));
            holder.txtEndDate.setText(TranslationManager.getInstance().getWord("actTimeEnd")+ ": "+ mRecordList.get(position).get("user_end"));
            holder.txtCreationDate.setText(mRecordList.get(position).get("creation_date"));

            return convertView;
        }

    }

    private static class ViewHolder {
        TextView txtLabel;
        TextView txtCode;
        TextView txtStartDate;
        TextView txtEndDate;
        TextView txtCreationDate;
    }

    int pos = 0;

    @Override
    public void onBackPressed() {
        SettingsNavigationActivity.instance.showUsersMain();
    }

    @Override
    public void onDataReceived(byte[] data) { }

    @Override
    public void onConnected() { }

    @Override
    public void onDisconnected() { }
}
