/*
 * Adapts KBridge items to rows of k_layout_devices for a ListView, showing getA in the name view
 * and getB in the address view. Items go in through add, which also records them in a separate
 * list, and getCount and getItem read only that list. Rows are recycled, with a holder kept in the
 * row tag so the views are not looked up again.
 */
package com.draneren.schoolbusattendance.BluetoothShare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draneren.schoolbusattendance.R;

import java.util.ArrayList;
import java.util.List;

public class KAdapterDevices extends ArrayAdapter {

    /**
     * Backs getCount and getItem, so it holds only items added through add(KBridge).
     */
    List list=new ArrayList();

    public KAdapterDevices(Context context, int resource) {
        super(context, resource);
    }

    public void add(KBridge object){
        super.add(object);
        list.add(object);
    }

    static class KHolder {
        TextView deviceName;
        TextView deviceAddress;
    }



    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        KHolder kholder=null;

        // A null convertView means there is no recycled row, so one is inflated and its holder is
        // stored as the tag. Otherwise the holder from the earlier inflation is reused.
        if(row==null){
            LayoutInflater layoutInflater=(LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row=layoutInflater.inflate(R.layout.k_layout_devices,parent,false);
            kholder=new KHolder();
            kholder.deviceName=(TextView)row.findViewById(R.id.deviceName);
            kholder.deviceAddress=(TextView)row.findViewById(R.id.deviceAddress);
            row.setTag(kholder);
        }else{
            kholder=(KHolder)row.getTag();
        }

        KBridge kBridge = (KBridge)this.getItem(position);
        kholder.deviceName.setText(kBridge.getA());
        kholder.deviceAddress.setText(kBridge.getB());

        return row;
    }
}
