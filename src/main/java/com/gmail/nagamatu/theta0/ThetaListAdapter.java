/*
 * Fills list rows from ObjectBitmapLoader entries with a file name, a capture time and a bitmap.
 * Each row's subviews are looked up once at inflation and kept in a ViewHolder stored as the
 * view's tag, so recycled rows skip the lookups. The capture date is reparsed from the file format
 * into a shorter display format.
 */
package com.gmail.nagamatu.theta0;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ThetaListAdapter extends ArrayAdapter<ObjectBitmapLoader> {
    private int layout;
    private Context context;
    /**
     * Same list as passed to the superclass; getView reads entries from it by position.
     */
    private ArrayList<ObjectBitmapLoader> items = new ArrayList<>();
    /**
     * These formatters are shared by every getView call, so they must not be used from more than
     * one thread at a time.
     */
    private DateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    private DateFormat displayDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    public ThetaListAdapter(Context context,
                            int resource, ArrayList<ObjectBitmapLoader> objects) {
        super(context, resource, objects);

        this.layout = resource;
        this.context = context;
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        ViewHolder holder;
        if (view == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity
            // context or this throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            view = inflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.filename);
            holder.dateView = (TextView) view.findViewById(R.id.datetime);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.frameView = (LinearLayout) view.findViewById(R.id.frame);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ObjectBitmapLoader entry = items.get(position);
        // Text and background colors swap on whether title is set: titled rows get light text on
        // dark, untitled rows dark text on light.
        holder.nameView.setTextColor((entry.title != null) ? 0xfff3f3f3 : 0xff444444);
        holder.nameView.setBackgroundColor((entry.title == null) ? 0xfff3f3f3 : 0xff444444);
        holder.nameView.setText(entry.info.filename);
        try {
            Date date = fileDateFormat.parse(entry.info.captureDate);
            holder.dateView.setText(displayDateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that does not match the file format is shown as the raw string.
            holder.dateView.setText(entry.info.captureDate);
        }
        holder.imageView.setImageBitmap(entry.getBitmap());

        return view;
    }

}
