/*
 * Binds a list of KBridge_CheckLIst items to checkbox rows that show each student's ID and name,
 * and flips an item's selected flag in place when its box is tapped. The item list is held in a
 * static field that each constructor call overwrites, so NextActivity scans the list of the
 * adapter built last for selected students. Each position gets its own view type, so a recycled
 * row only goes back to the position it was first built for.
 */
package com.draneren.schoolbusattendance.SendNoteBulk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draneren.schoolbusattendance.R;

import java.util.ArrayList;

public class KAdapter_CheckList extends BaseAdapter {


    private Context context;
    /**
     * Shared by all instances and read from outside the class; the selection state lives in these
     * item objects, not in the row views.
     */
    public static ArrayList<KBridge_CheckLIst> KBridgeCheckLIstArrayList;


    public KAdapter_CheckList(Context context, ArrayList<KBridge_CheckLIst> KBridgeCheckLIstArrayList) {
        this.context = context;
        this.KBridgeCheckLIstArrayList = KBridgeCheckLIstArrayList;
    }


    @Override
    public int getCount() {
        return KBridgeCheckLIstArrayList.size();
    }

    @Override
    public Object getItem(int pos) {
        return KBridgeCheckLIstArrayList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView==null){

            holder=new ViewHolder();
            LayoutInflater inflater =(LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.klist_layout_checklist, null, true);

            holder.idCheck = (CheckBox) convertView.findViewById(R.id.idCheck);
            holder.stID = (TextView) convertView.findViewById(R.id.stID);
            holder.stName = (TextView) convertView.findViewById(R.id.stName);

            // The holder is stored on the row's tag so a recycled row reuses its looked-up views
            // instead of calling findViewById again.
            convertView.setTag(holder);

        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        holder.stID.setText(KBridgeCheckLIstArrayList.get(position).getStudentID());
        holder.stName.setText(KBridgeCheckLIstArrayList.get(position).getStudentName());

        // The box is set from the item on every bind and tagged with its position; the click
        // listener reads that tag back to find which item to flip.
        holder.idCheck.setChecked(KBridgeCheckLIstArrayList.get(position).getSelected());
        holder.idCheck.setTag(position);


        holder.idCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer getPosition = (Integer) holder.idCheck.getTag();

                // toggle the selection of the row this checkbox belongs to
                if(KBridgeCheckLIstArrayList.get(getPosition).getSelected()){
                    KBridgeCheckLIstArrayList.get(getPosition).setSelected(false);

                }else{
                    KBridgeCheckLIstArrayList.get(getPosition).setSelected(true);

                }
            }
        });


        return convertView;

    }




    private class ViewHolder {
        protected CheckBox idCheck;
        private TextView stID,stName;
    }

    /**
     * Uses one view type per item, so 25 students give 25 types, matching getItemViewType
     * returning the position. An empty list falls back to the base count of 1, because a ListView
     * needs at least one view type.
     */
    @Override
    public int getViewTypeCount() {
        if (getCount()>0) {
            return getCount();
        }else{
            return super.getViewTypeCount();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
