/*
 * A callback that is told which page position became selected.
 */
package com.gmail.nagamatu.theta0;

public interface PageSelectListener {
    void onPageSelected(int position);
}
