/*
 * Holds one weighing's body-composition values and converts them between a HealthRecord, a list of
 * BodyItem displays and an overall health score. Values arrive in three ways: through a
 * constructor that computes BMI from weight and height, through applyMeasurement from a
 * BodyFatInfo, or through fromRecord. toRecord stores only the positive values. buildItems creates
 * one or two BodyItem objects for each positive value using the user's age and sex. evaluate walks
 * that list to derive a score with matching conclusion and description resources.
 */
package com.taltalia.everyday.body;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordItem;
import com.taltalia.coach.User;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

/**
 * 其中体脂肪、肌肉、BMR、水分、蛋白质、骨量、内脏脂肪、50k阻抗，从BodyFatInfo中取得
 */
public class BodyMetrics {

    /**
     * Record type passed unchanged into toRecord; fromRecord leaves it unset.
     */
    private String type;
    // 时间戳
    private Long time;
    // 体重
    private int weight;
    // 体质指数(十分位精度)
    private int bmi;
    // 体脂肪(千分位精度)
    private int fat;
    // 肌肉量(千分位精度)
    private int muscle;
    // 基代(浮点数)
    private float bmr;
    // 骨重(克)
    private int bone;
    // 水分(千分位精度)
    private int water;
    // 内脏脂肪
    private int visceralFat;
    // 阻抗50k
    private int impedance50k;
    // 蛋白质(千分位精度)
    private int protein;

    public BodyMetrics() {}

    /**
     * The formula treats weight as grams and height as centimetres: 70000 g at 175 cm gives 70 ×
     * 10 / 3.0625 = 228.57, stored as 228, meaning 22.8. The cast truncates rather than rounds.
     */
    public BodyMetrics(String type, int weight, int height) {
        this.type   = type;
        this.time   = AppUtils.getCurrentTimeMillis();
        this.weight = weight;
        this.bmi    = (int)(weight / 1000.0 * 10.0 / (height * height / 10000.0));
    }

    /**
     * Same BMI calculation as the three-argument constructor, plus fat and muscle in thousandths.
     */
    public BodyMetrics(String type, int weight, int height, int fat, int muscle) {
        this.type   = type;
        this.time   = AppUtils.getCurrentTimeMillis();
        this.weight = weight;
        this.bmi    = (int)(weight / 1000.0 * 10.0 / (height * height / 10000.0));
        this.fat    = fat;
        this.muscle = muscle;
    }

    /**
     * Copies each stored attribute and the timestamp into a new instance; type stays null. bmr
     * comes back as a whole number because toRecordItems stores it truncated.
     */
    public static BodyMetrics fromRecord(HealthRecord item) {
        BodyMetrics bodyMetrics = new BodyMetrics();
        bodyMetrics.weight      = item.getAttributeValue("weight");
        bodyMetrics.bmi         = item.getAttributeValue("bmi");
        bodyMetrics.bmr         = item.getAttributeValue("bmr");
        bodyMetrics.bone        = item.getAttributeValue("bone");
        bodyMetrics.fat         = item.getAttributeValue("fat");
        bodyMetrics.water       = item.getAttributeValue("water");
        bodyMetrics.muscle      = item.getAttributeValue("muscle");
        bodyMetrics.protein     = item.getAttributeValue("protein");
        bodyMetrics.visceralFat = item.getAttributeValue("visceralFat");
        bodyMetrics.impedance50k= item.getAttributeValue("impedance50k");
        bodyMetrics.time        = item.getTimestamp();
        return bodyMetrics;
    }

    /**
     * Adds an item only for a value above zero, so zero means absent and is never stored. bmr is
     * cut to an int, so 1523.7 is stored as 1523.
     */
    private ArrayList<HealthRecordItem> toRecordItems() {
        ArrayList<HealthRecordItem> items = new ArrayList<HealthRecordItem>();
        if (weight > 0) {
            items.add(new HealthRecordItem("weight", weight));
        }
        if (bmi > 0) {
            items.add(new HealthRecordItem("bmi", bmi));
        }
        if (bmr > 0) {
            items.add(new HealthRecordItem("bmr", (int)bmr));
        }
        if (bone > 0) {
            items.add(new HealthRecordItem("bone", bone));
        }
        if (fat > 0) {
            items.add(new HealthRecordItem("fat", fat));
        }
        if (water > 0) {
            items.add(new HealthRecordItem("water", water));
        }
        if (muscle > 0) {
            items.add(new HealthRecordItem("muscle", muscle));
        }
        if (protein > 0) {
            items.add(new HealthRecordItem("protein", protein));
        }
        if (visceralFat > 0) {
            items.add(new HealthRecordItem("visceralFat", visceralFat));
        }
        if (impedance50k > 0) {
            items.add(new HealthRecordItem("impedance50k", impedance50k));
        }

        return items;
    }

    /**
     * Returns null instead of a record when every value is zero or below, so callers have to
     * handle that case.
     */
    public HealthRecord toRecord(int id) {
        ArrayList<HealthRecordItem> items = toRecordItems();
        if (items.size() == 0) {
            return null;
        }
        return new HealthRecord(id, type, time, items);
    }

    /**
     * Builds display items in a fixed order: weight, BMI, fat, muscle, visceral fat, water, bone,
     * BMR. Fat, muscle and BMR each add a second item. evaluate depends on this order, because
     * later matches overwrite earlier conclusions.
     */
    public ArrayList<BodyItem> buildItems(User user) {
        ArrayList<BodyItem> items = new ArrayList<BodyItem>();
        if (weight > 0) {
            BodyWeightIndex item = new BodyWeightIndex(weight, user.getHeight(), user.getAge(), user.isMale());
            items.add(item);
        }
        if (bmi > 0) {
            BmiItem item = new BmiItem(bmi, user.getAge(), user.isMale());
            items.add(item);
        }
        if (fat > 0) {
            BodyFatWeight item = new BodyFatWeight(fat, weight, user.getAge(), user.isMale());
            items.add(item);
            BodyFatIndex indexItem = new BodyFatIndex(fat, user.getAge(), user.isMale());
            items.add(indexItem);
        }
        if (muscle > 0) {
            MuscleWeight item = new MuscleWeight(muscle, weight, user.getAge(), user.isMale());
            items.add(item);
            MuscleIndex indexItem = new MuscleIndex(muscle, user.getAge(), user.isMale());
            items.add(indexItem);
        }
        if (visceralFat > 0) {
            VisceralFatIndex item = new VisceralFatIndex(visceralFat, user.getAge(), user.isMale());
            items.add(item);
        }
        if (water > 0) {
            WaterIndex item = new WaterIndex(water, user.getAge(), user.isMale());
            items.add(item);
        }
        if (bone > 0) {
            BoneWeightItem item = new BoneWeightItem(bone, user.getAge(), user.isMale());
            items.add(item);
        }
        if (bmr > 0.f) {
            BmrItem item = new BmrItem(bmr, weight, user.getAge(), user.isMale());
            items.add(item);
            BmrAgeItem ageItem = new BmrAgeItem(bmr, weight, user.getAge(), user.isMale());
            items.add(ageItem);
        }
        return items;
    }

    /**
     * Overwrites the body-composition fields from a measurement; weight, bmi, time and type keep
     * their values. Ratios become thousandths by truncation, so a fat ratio of 0.25 becomes 250.
     */
    public void applyMeasurement(BodyFatInfo measurements) {
        fat         = (int)(measurements.fatRatio * 1000);
        muscle      = (int)(measurements.muscleRatio * 1000);
        bmr         = measurements.bmr;
        water       = (int)(measurements.waterRatio * 1000);
        protein     = (int)(measurements.proteinRatio * 1000);
        // Bone weight is scaled by the WeightUnits factor in effect at call time before
        // truncation, so the stored number depends on that factor.
        bone        = (int)((double)measurements.boneWeight * WeightUnits.getInstance().getUnitFactor());
        visceralFat = measurements.visceralFat;
        impedance50k= measurements.impedance50k;
    }

    /**
     * Starts at 100 with the good conclusion for the user's sex and adjusts per item title: BMI
     * costs 2, 5 or 10 points, low muscle 10, and fat 2, 20 or 41. Items are visited in buildItems
     * order, so a fat result overrides the BMI and muscle conclusions. Every item reporting a
     * matching title applies its change.
     */
    public Conclusion evaluate(User user) {
        ArrayList<BodyItem> items = buildItems(user);

        int score           = 100;
        int conclusionResId = user.isMale() ? R.string.body_conclusion_good_male : R.string.body_conclusion_good_female;
        int descriptionResId= R.string.body_health_description;
        for (BodyItem item : items) {
            if (item.getTitleResId() == R.string.body_bmi_title) {
                RangeStage stage = item.getStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 2;
                        conclusionResId = R.string.body_conclusion_low_weight;
                        descriptionResId= R.string.body_low_weight_description;
                        break;
                    case RANGE_STAGE_NORMAL:
                        break;
                    case RANGE_STAGE_HIGH:
                        score -= 5;
                        conclusionResId = R.string.body_conclusion_high_weight;
                        descriptionResId= R.string.body_high_weight_description;
                        break;
                    case RANGE_STAGE_VERY_HIGH:
                        score -= 10;
                        conclusionResId = R.string.body_conclusion_high_weight;
                        descriptionResId= R.string.body_high_weight_description;
                        break;
                }
            }
            if (item.getTitleResId() == R.string.body_muscle_title) {
                RangeStage stage = item.getStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 10;
                        // The low-muscle conclusion replaces an earlier one only if nothing else
                        // has cost points. After a normal BMI the score is 90 and it applies;
                        // after a low BMI it is 88 and the low-weight conclusion stays.
                        if (score >= 90) {
                            conclusionResId = R.string.body_conclusion_low_muscle;
                            descriptionResId= R.string.body_low_muscle_description;
                        }
                        break;
                    case RANGE_STAGE_NORMAL:
                        break;
                    case RANGE_STAGE_HIGH:
                    case RANGE_STAGE_VERY_HIGH:
                        // High muscle lifts any lower score back to 100, so a high BMI's 95
                        // becomes 100 and its conclusion is replaced. A fat result, visited later,
                        // can still lower the score again.
                        if (score < 100) {
                            score = 100;
                        }
                        conclusionResId = user.isMale() ? R.string.body_conclusion_high_muscle_male : R.string.body_conclusion_high_muscle_female;
                        descriptionResId= R.string.body_health_description;
                        break;
                }
            }
            if (item.getTitleResId() == R.string.body_fat_title) {
                RangeStage stage = item.getStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 2;
                        descriptionResId= R.string.body_low_fat_description;
                        conclusionResId = R.string.body_conclusion_low_fat;
                        break;
                    case RANGE_STAGE_NORMAL:
                        break;
                    case RANGE_STAGE_HIGH:
                        score -= 20;
                        descriptionResId= R.string.body_high_fat_description;
                        conclusionResId = R.string.body_conclusion_high_fat;
                        break;
                    case RANGE_STAGE_VERY_HIGH:
                        // With one item reporting each title, the lowest score is 100 - 10 - 10 -
                        // 41 = 39.
                        score -= 41;
                        descriptionResId= R.string.body_high_fat_description;
                        conclusionResId = R.string.body_conclusion_high_fat;
                        break;
                }
            }
        }
        // Arguments go in the order score, description, conclusion, matching Conclusion's
        // constructor.
        return new Conclusion(score, descriptionResId, conclusionResId);
    }

    /**
     * Inner, non-static class, so it can only be created through a BodyMetrics instance; it
     * carries the three results.
     */
    public class Conclusion {
        private int score;
        private int conclusion;
        private int description;
        public Conclusion(int s, int d, int c) {
            score       = s;
            description = d;
            conclusion  = c;
        }

        public int getScore() {
            return score;
        }

        public int getDescription() {
            return description;
        }

        public int getConclusion() {
            return conclusion;
        }
    }
}
