/*
 * Shows a list of text entries in a ListView, one row per string of Infos. The caller sets Infos
 * before the fragment is shown; onSaveInstanceState stores it and onCreate restores it when the
 * system recreates the fragment. onActivityCreated binds the list and wraps Infos in a private
 * adapter, and the back action replaces this screen with a new DeviceUpdateFragment.
 */
package com.velvevex.smartlock.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velvevex.smartlock.R;
import com.velvevex.smartlock.UserInterface.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpdateInfo extends BaseFragment {

    /**
     * Must be set before onActivityCreated. A null array makes the adapter constructor throw, so
     * it is kept in the saved state when the system recreates the fragment.
     */
    public String[] Infos;

    public static DeviceUpdateInfo newInstance() {
        DeviceUpdateInfo fragment = new DeviceUpdateInfo();
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if( savedInstanceState != null ) Infos = savedInstanceState.getStringArray( "Infos" );
    }

    @Override
    public void onSaveInstanceState( @NonNull Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putStringArray( "Infos", Infos );
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_device_update_info, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        isAlive = true;

        layout();
    }

    @Override
    public void onBackPressed()
    {
        DeviceUpdateFragment fragment = DeviceUpdateFragment.newInstance();
        SettingsNavigationActivity.instance.showFragment( fragment, true );
    }


    ListView lstInfos;
    UpdateInfosAdapter adpUpdateInfos;

    void layout() {
        lstInfos = getActivity().findViewById( R.id.lstInfos );
        // The list view is looked up in the activity's hierarchy, so this runs only after the
        // fragment's view is attached.
        adpUpdateInfos = new UpdateInfosAdapter( Infos );
        lstInfos.setAdapter( adpUpdateInfos );
    }

    private class UpdateInfosAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<String> mInfos;

        /**
         * The strings are copied into a new list, so later changes to the array do not reach the
         * adapter; an empty array gives an empty list.
         */
        public UpdateInfosAdapter( String[] strings ) {
            mInflater = getLayoutInflater();
            mInfos = new ArrayList<String>();
            for( int i = 0; i < strings.length; i++ ) {
                mInfos.add( strings[i] );
            }
            notifyDataSetChanged();
        }

        public void add( String info ) {
            mInfos.add( info );
            notifyDataSetChanged();
        }

        public void clear() {
            mInfos.clear();
            notifyDataSetChanged();
        }

        public int getCount() {
            return mInfos.size();
        }

        public String getItem( int i ) {
            return mInfos.get( i );
        }

        /**
         * Ids are simply the row positions.
         */
        public long getItemId( int position ) {
            return position;
        }

        /**
         * A new row is inflated on every call and convertView is not reused; each row shows the
         * string at its position.
         */
        public View getView( int position, View convertView, ViewGroup parent ) {
            String info = mInfos.get( position );

            convertView = mInflater.inflate( R.layout.row_info, null );

            TextView txtInfo = convertView.findViewById( R.id.txtInfo );
            txtInfo.setText( info );

            return convertView;
        }
    }
}
