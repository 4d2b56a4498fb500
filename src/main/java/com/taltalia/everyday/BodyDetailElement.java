/*
 * Builds one table row that shows a single body measurement: the row is inflated from a layout and
 * filled from a BodyItem with its icon, title, value text, range-start labels and conclusion. A
 * stage-specific marker is then placed along the range bar. The constructor runs bindViews before
 * bindPosition because bindPosition moves the positionIndicator view that bindViews looks up.
 * Callers take the finished row from getRow and attach it themselves.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taltalia.everyday.body.BodyItem;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

public class BodyDetailElement {

    private TableRow row;
    private BodyItem element;
    private ImageView itemIndicator;
    private TextView titleText;
    private TextView valueText;
    private TextView normalBeginText, highBeginText, veryHighBeginText;
    private ImageView positionIndicator;
    private TextView descriptionText;

    public BodyDetailElement(LayoutInflater inflater, BodyItem element, Context context) {
        // Inflated with no parent, so the row stays detached until the caller adds it to a table.
        row = (TableRow) inflater.inflate(R.layout.body_detail_element, null);
        this.element = element;

        bindViews(context);
        bindPosition(context);
    }

    private void bindViews(Context context) {
        itemIndicator = (ImageView) row.findViewById(R.id.body_detail_item_indicator);
        itemIndicator.setImageResource(element.getIconResId());

        titleText = (TextView) row.findViewById(R.id.body_detail_item_title);
        titleText.setText(element.getTitleResId());

        valueText = (TextView) row.findViewById(R.id.body_detail_item_value);
        valueText.setText(element.getValueText(context));

        normalBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_normal_begin);
        highBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_high_begin);
        veryHighBeginText = (TextView) row.findViewById(R.id.body_detail_element_range_very_high_begin);
        positionIndicator = (ImageView) row.findViewById(R.id.body_detail_element_indicator_position);
        // A null list hides the whole range area. Otherwise indexes 0, 1 and 2 must exist and
        // supply the starts of the normal, high and very high bands; the low band gets no label.
        ArrayList<String> range = element.getDetailTexts(context);
        if (range == null) {
            View indicatorArea = row.findViewById(R.id.body_detail_element_indicator_area);
            if (indicatorArea != null) {
                indicatorArea.setVisibility(View.GONE);
            }
        } else {
            normalBeginText.setText(range.get(0));
            highBeginText.setText(range.get(1));
            veryHighBeginText.setText(range.get(2));
        }

        descriptionText = row.findViewById(R.id.body_detail_element_description);
        descriptionText.setText(element.getConclusionResId());

    }

    /**
     * Picks the marker image and its start margin from the item's stage. The margin in dp grows
     * from 35 for low to 294 for very high, so the marker sits over the matching band of the bar.
     */
    private void bindPosition(Context context) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(positionIndicator.getLayoutParams());
        float dpMargin;
        switch (element.getStage()) {
            case RANGE_STAGE_LOW:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_low);
                dpMargin = 35;
                break;
            case RANGE_STAGE_NORMAL:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_normal);
                dpMargin = 120;
                break;
            case RANGE_STAGE_HIGH:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_high);
                dpMargin = 205;
                break;
            case RANGE_STAGE_VERY_HIGH:
                positionIndicator.setImageResource(R.mipmap.body_detail_position_indicator_very_high);
                dpMargin = 294;
                break;
            // Any other stage returns early, leaving the marker with the image and position it has
            // in the layout.
            default:
                return;
        }
        // The margin is given in dp and converted to pixels, so the marker lands on the same band
        // at any screen density.
        lp.setMarginStart((int) AppUtils.dpToPx(dpMargin, context));
        positionIndicator.setLayoutParams(lp);
    }

    public TableRow getRow() {
        return row;
    }
}
