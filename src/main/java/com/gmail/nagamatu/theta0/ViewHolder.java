/*
 * Holds a row's subviews, found once at inflation, so getView can reuse a recycled row without
 * calling findViewById again.
 */
package com.gmail.nagamatu.theta0;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder
{
     TextView nameView;
    TextView dateView;
    ImageView imageView;
    LinearLayout frameView;
}
