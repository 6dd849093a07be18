/*
 * Turns a list of strings into list rows, one row per string. It reuses recycled row views, so
 * each row's TextView is looked up only once.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixravio.sqlite.contactapp.R;

import java.util.List;

/**
 * Shows each of a contact's properties as a card.
 */
public class ContactPropertyListAdapter extends ArrayAdapter<String> {

    /**
     * Kept so that getView can inflate rows with the layout given at construction.
     */
    private LayoutInflater mInflater;
    private int layoutResource;

    public ContactPropertyListAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its holder is stored as the tag. A recycled row already carries that holder.
        if(convertView == null){
            convertView = mInflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.property = (TextView) convertView.findViewById(R.id.property);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on both paths, so a reused row always shows the string for its new position.
        holder.property.setText(getItem(position));
        return convertView;
    }

    /**
     * Holds variables in a View
     */
    public static class ViewHolder{
        TextView property;
    }
}
