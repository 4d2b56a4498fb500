/*
 * A GridView that, when its height is wrap_content, measures tall enough to hold every row instead
 * of a scrolling viewport; other heights measure normally.
 */
package com.taltalia.everyday.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class WrappingGridView extends GridView {


    public WrappingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT){
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds, since its top two
            // bits store the mode; AT_MOST with it lets GridView count all rows.
            int  expandSpec = View.MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec,expandSpec);
        }else{
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }
}
