/*
 * Common view of one body measurement: icon, title, value text, threshold texts, stage and
 * conclusion resources.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import java.util.ArrayList;

public interface BodyItem {
    int getIconResId();
    String getValueText(Context context);
    int getTitleResId();
    ArrayList<String> getDetailTexts(Context context);
    RangeStage getStage();
    int getConclusionResId();
}
