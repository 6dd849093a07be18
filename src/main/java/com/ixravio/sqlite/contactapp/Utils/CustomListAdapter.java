/*
 * Fills list rows with a contact's name, bare number, round profile image and device-marker icon.
 * getView reuses rows through a ViewHolder in the view tag. It counts the same three markers as
 * ContactListAdapter to pick the icon. It asks Universal Image Loader for the picture at mAppend
 * followed by the contact's image path. It keeps the same snapshot copy of the list, but has no
 * filter.
 */
package com.ixravio.sqlite.contactapp.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixravio.sqlite.contactapp.R;
import com.ixravio.sqlite.contactapp.models.Contact;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CustomListAdapter extends ArrayAdapter<Contact> {

    private LayoutInflater mInflater;
    private List<Contact> mContacts = null;
    private int layoutResource;
    private Context mContext;
    /**
     * Prefix joined to each contact's image path to form the URI given to the image loader.
     */
    private String mAppend;
    private ArrayList<Contact> arrayList;

    public CustomListAdapter(Context context, int resource, List<Contact> objects, String append) {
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
            holder.contactImage = (CircleImageView) convertView.findViewById(R.id.contactImage);
            holder.show_device = (ImageView) convertView.findViewById(R.id.show_device);
            

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        String name = getItem(position).getName();
        String number = getItem(position).getPhonenumber();
        String imgURL = getItem(position).getProfileImage();
        String devices = getItem(position).getDevices();



        holder.name.setText(name);
        // Unlike ContactListAdapter, the number is shown without a country code.
        holder.number.setText(number);

        // The same three markers as ContactListAdapter. The count runs from 0 to 3, and 0 (or no
        // value) shows the refresh icon.
        int devices_count=0;
        if(devices!=null)
        {
            if(devices.toLowerCase().contains("max"))
                devices_count+=1;
            if(devices.contains("oiler"))
                devices_count+=1;
            if(devices.contains("sludo"))
                devices_count+=1;
            // Example: "max oiler sludo" counts 3 and shows btn_sqr3, while "MAX" alone counts 1
            // and shows btn_sqr1.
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


        //create the imageloader object
        ImageLoader imageLoader = ImageLoader.getInstance();

        // A null image path joins as the text "null". The listener only toggles the progress bar,
        // and only when the holder has one.
        imageLoader.displayImage(mAppend + imgURL, holder.contactImage, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if(holder.mProgressBar != null){
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(holder.mProgressBar != null){
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(holder.mProgressBar != null){
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if(holder.mProgressBar != null){
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }
        });




        return convertView;
    }


    /**
     * Holds variables in a View
     */
    private static class ViewHolder{
        /**
         * Filled at inflate time and reused for every contact later drawn into the same row view.
         */
        TextView name;
        TextView number;
        ProgressBar mProgressBar;
        CircleImageView contactImage;
        ImageView show_device;
    }

}
