/*
 * Fills list rows with a contact's name, number with country code, and an icon for how many device
 * markers its devices text holds. getView reuses rows through a ViewHolder kept in the view tag.
 * filter rebuilds the list passed in, which is also the adapter's data, from a copy taken at
 * construction, then redraws the list.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixravio.sqlite.contactapp.R;
import com.ixravio.sqlite.contactapp.models.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends ArrayAdapter<Contact> {

    private LayoutInflater mInflater;
    /**
     * The same list object is given to super, so changing it here changes what the adapter shows.
     */
    private List<Contact> mContacts = null;
    private int layoutResource;
    private Context mContext;
    private String mAppend;
    /**
     * Snapshot taken at construction; filter always draws from it, so contacts added to the list
     * later are dropped at the next filter.
     */
    private ArrayList<Contact> arrayList;

    public ContactListAdapter(Context context, int resource, List<Contact> objects, String append) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = resource;
        mContext = context;
        mAppend = append;
        mContacts = objects;
        arrayList = new ArrayList<>();
        arrayList.addAll(mContacts);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /*
        ViewHolder build pattern
         */

        final ViewHolder holder;

        // Views are looked up once per new row; recycled rows reuse the holder stored in the tag.
        if(convertView == null){
            convertView = mInflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.contactName);
            holder.number = (TextView) convertView.findViewById(R.id.contactNumber);
            holder.show_device = (ImageView) convertView.findViewById(R.id.show_device);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        String name = getItem(position).getName();
        String number = getItem(position).getPhonenumber();
        String devices = getItem(position).getDevices();
        String country_code = getItem(position).getCountryCode();

        holder.name.setText(name);
        // Example: country code "1" and number "5550" show as "+1 5550".
        holder.number.setText("+"+country_code+" "+number);

        int devices_count=0;
        if(devices!=null)
        {
            // Only this marker is matched case-insensitively. Each marker counts once however
            // often it appears, so the count runs from 0 to 3, and 0 (or no value) shows the
            // refresh icon.
            if(devices.toLowerCase().contains("max"))
                devices_count+=1;
            if(devices.contains("oiler"))
                devices_count+=1;
            if(devices.contains("sludo"))
                devices_count+=1;
            // Example: "Max,Sludo" counts 1, because "max" matches after lower-casing but the
            // "sludo" test is case-sensitive, so the row shows btn_sqr1.
            if(devices_count==1)
                holder.show_device.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_sqr1));
            else if(devices_count==2)
                holder.show_device.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_sqr2));
            else if(devices_count==3)
                holder.show_device.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_sqr3));
            else
                holder.show_device.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_refresh));
        }
        else
            holder.show_device.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_refresh));




        return convertView;
    }


    /**
     * Holds variables in a View
     */
    private static class ViewHolder{
        TextView name;
        TextView number;
        ImageView show_device;
    }

    // Filters the shown contacts by name
    public void filter(String characterText) {
        // Both the text and each name are lowered with the default locale, so matching ignores
        // case.
        characterText = characterText.toLowerCase(Locale.getDefault());
        mContacts.clear();
        if (characterText.length() == 0) {
            // Empty text restores every contact from the snapshot.
            mContacts.addAll(arrayList);
        } else {
            mContacts.clear();
            for (Contact wp : arrayList) {
                // Substring match: "an" keeps both "Anna" and "Dan".
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(characterText)) {
                    mContacts.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

}
