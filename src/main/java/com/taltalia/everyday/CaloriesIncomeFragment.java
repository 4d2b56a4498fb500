/*
 * Shows today's food-intake screen. It has four meal sections (breakfast, lunch, snack and
 * dinner), each with a food list and a photo list, plus a summary of calories eaten, basal burn,
 * exercise burn and what remains. onCreateView builds the sections, loads today's diet record for
 * each meal from DietRecordManager and fills the summary. onResume repeats the load and redraws
 * lists and totals, which is how foods added in AddFoodActivity appear. Meals are identified by
 * type codes 1 breakfast, 2 lunch, 3 dinner and 4 snack, which the record fields, adapters and
 * manager calls all share. Food edits, deletions and photo uploads finish in asynchronous
 * callbacks that replace a meal's record field and redraw through updateRecord or refreshAdapters.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.DietPhoto;
import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.DietRecordAddedCallback;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.HistoryCallback;
import com.taltalia.coach.ItemCount;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.everyday.components.AddFoodDialog;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The state lives in fields: one DietRecord per meal, which both adapter types read directly.
 * These fields are replaced whenever a load or callback returns a newer record, so redraws must
 * follow every replacement.
 */
public class CaloriesIncomeFragment extends Fragment {

    /**
     * Expanded state of each section, indexed 0 breakfast, 1 lunch, 2 snack, 3 dinner. This order
     * differs from the meal type codes, where snack is 4 and dinner is 3. refreshAdapters reads it
     * to decide whether a section's food divider line2 is shown.
     */
    private boolean[] itemExpanded = {false, false, false, false};
    private ViewGroup rootView;
    private LinearLayout itemContainer;
    private LinearLayout breakfastSection;
    private FoodAdapter breakfastFoodAdapter;
    private PhotoAdapter breakfastPhotoAdapter;
    private DietRecord breakfastRecord;
    private RelativeLayout breakfastTotal;
    private TextView breakfastCaloriesText;
    private ListView breakfastFoodList;
    private ListView breakfastPhotoList;
    private LinearLayout lunchSection;
    private RelativeLayout lunchTotal;
    private TextView lunchCaloriesText;
    private ListView lunchFoodList;
    private ListView lunchPhotoList;
    private LinearLayout snackSection;
    private RelativeLayout snackTotal;
    private TextView snackCaloriesText;
    private ListView snackFoodList;
    private ListView snackPhotoList;
    private LinearLayout dinnerSection;
    private RelativeLayout dinnerTotal;
    private TextView dinnerCaloriesText;
    private ListView dinnerFoodList;
    private ListView dinnerPhotoList;
    private TextView canIntakeText;
    private TextView intakeText;
    private TextView baseConsumeText;
    private TextView sportConsumeText;
    /**
     * Dialog currently open for editing a food. Each food-row click replaces it with a new dialog,
     * and CalorieTextWatcher writes its preview into whichever dialog this field holds when the
     * text changes.
     */
    private AddFoodDialog calorieDialog;
    private FoodAdapter lunchFoodAdapter;
    private PhotoAdapter lunchPhotoAdapter;
    private FoodAdapter snackFoodAdapter;
    private PhotoAdapter snackPhotoAdapter;
    private FoodAdapter dinnerFoodAdapter;
    private PhotoAdapter dinnerPhotoAdapter;

    /**
     * Request code for the image chooser. onActivityResult answers it by launching the crop screen
     * under REQUEST_CROP_PHOTO, so a photo always passes through cropping before it is uploaded.
     */
    private static final int REQUEST_CAPTURE_PHOTO = 200;
    /**
     * Request code passed with the crop intent in onActivityResult. Its result carries the cropped
     * image that uploadPhoto sends.
     */
    private static final int REQUEST_CROP_PHOTO = 203;

    /**
     * Meal type code set by startPhotoPicker. It must outlive both the pick and crop round trips,
     * because uploadPhoto and its callback read it to decide which meal receives the photo and
     * which record field is replaced.
     */
    private int photoType;
    private DietRecord lunchRecord;
    private DietRecord dinnerRecord;
    private DietRecord snackRecord;
    private RelativeLayout caloriesArea;
    /**
     * Summary values, all whole calories. remainingCalories is base plus recorded exercise plus
     * steps minus intake. Each part is kept as a field so updateRecord can recompute the remainder
     * after a food change without reloading health, workout or step data.
     */
    private int baseCalories;
    private int recordedExerciseCalories;
    private int intakeCalories;
    private int remainingCalories;
    private int stepCalories;
    private User userInfo;
    private ScrollView scrollView;
    private RelativeLayout uploadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_income, container, false);
        itemContainer = (LinearLayout) rootView.findViewById(R.id.calories_income_detail_item_area);
        caloriesArea = (RelativeLayout) rootView.findViewById(R.id.calories_calories_area);
        uploadProgress = (RelativeLayout) rootView.findViewById(R.id.pb_income);
        canIntakeText = (TextView) rootView.findViewById(R.id.tv_calories_income_can_intake);
        intakeText = (TextView) rootView.findViewById(R.id.tv_calories_income_intake);
        baseConsumeText = (TextView) rootView.findViewById(R.id.tv_calories_income_base_consume);
        sportConsumeText = (TextView) rootView.findViewById(R.id.tv_calories_income_sport_consume);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_calories_income);
        // Resets the scroll position to the top each time the view is created.
        scrollView.smoothScrollTo(0,0);

        // User info is read once here and kept. Every later uid in this fragment, for loads,
        // edits, deletes and uploads, comes from this object.
        RunningDataCache dataCache = RunningDataCache.getInstance(getContext(), null);
        userInfo = dataCache.getUserInfo(getContext());
        // Sections are built before the records are loaded, so their adapters start with empty
        // data. onResume runs after this and calls refreshAdapters, which makes the lists pick up
        // the loaded records.
        buildSections();
        loadRecords();
        refreshAll();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up foods added in AddFoodActivity, which writes through
        // its own screen. The adapters are notified only after the record fields change, because
        // both adapter types read those fields.
        loadRecords();
        refreshAll();
        refreshAdapters();
        updateBreakfastTotal();
        updateLunchTotal();
        updateSnackTotal();
        updateDinnerTotal();
    }

    private void refreshAll() {
        // The order of steps matters. Intake is summed first, then the base value. stepCalories is
        // loaded before showSportCalories prints exercise plus steps, and updateRemainingCalories
        // runs last because it reads all four values.
        int uid = userInfo.getUid();
        Context ctx = getContext();
        updateIntakeTotal();
        showBaseCalories(uid, ctx);
        loadSportCalories();
        showSportCalories(ctx);
        updateRemainingCalories();
    }

    private void showBaseCalories(int uid, Context ctx) {
        // The last entry of the list is treated as the latest record, and its bmr attribute
        // becomes the base value.
        ArrayList<HealthRecord> healthRecords = HealthRecordRepository.getInstance().getLocalRecords(uid,ctx);
        if (healthRecords != null && healthRecords.size() > 0) {
            HealthRecord latest = healthRecords.get(healthRecords.size() - 1);
            baseCalories = latest.getAttributeValue("bmr");
        }
        // baseCalories is not cleared before this method runs, so without a record it keeps the
        // value from an earlier call. The estimate below runs only while the value is still zero,
        // which also covers a stored bmr of zero.
        if (baseCalories == 0) {
            int height = UserService.getInstance().getCurrentUser(ctx).getHeight();
            int age = UserService.getInstance().getCurrentUser(ctx).getAge();
            // Estimate the basal metabolic rate from height, age and gender
            if (UserService.getInstance().getCurrentUser(ctx).getGender() == 1) {
                // Example: height 170 and age 30 give 850 + 931.6 - 204 + 66 = 1643.6, which the
                // int cast truncates to 1643.
                baseCalories = (int) ((height * 5.0 + 931.5999999999999 - age * 6.8) + 66.0);
            } else {
                // Example: height 160 and age 40 give 288 + 460.8 - 188 + 655 = 1215.8, which the
                // int cast truncates to 1215.
                baseCalories = (int) ((height * 1.8 + 460.79999999999995 - age * 4.7) + 655.0);
            }
        }
        baseConsumeText.setText(String.format(getResources().getString(R.string.base_consume_calories), Integer.toString(baseCalories)));
    }

    private void showSportCalories(Context ctx) {
        RunningDataCache dataCache = RunningDataCache.getInstance(ctx, null);
        ArrayList<WorkoutRecord> workoutRecords;
        // The total is reset on every call and rebuilt from all cached workout records, so
        // repeated refreshes do not add up.
        recordedExerciseCalories = 0;
        workoutRecords = dataCache.getWorkoutRecords(ctx);
        // With no workouts the text still shows stepCalories, which refreshAll has loaded just
        // before this call.
        if (workoutRecords == null || workoutRecords.size() == 0) {
            sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(recordedExerciseCalories + stepCalories)));
        } else {
            // Null entries in the cached list are skipped. Each remaining record is split by
            // parseItems into items, and each item's sport is looked up by its tid.
            for (WorkoutRecord workoutRecord : workoutRecords) {
                if (workoutRecord != null) {
                    for (WorkoutItem wrapperItem : workoutRecord.parseItems()) {
                        Sport sport = SportsFoodDao.getInstance().getSportById(wrapperItem.getTid(), getContext());
                        CalorieConsumeFragment.WorkoutItem item = new CalorieConsumeFragment.WorkoutItem(sport.getSportName(), sport.getDescription(),
                                wrapperItem.getCount(), Integer.toString(sport.getCalories()), wrapperItem.getTid(), wrapperItem.getId());
                        // The calories string of the CalorieConsumeFragment.WorkoutItem is parsed
                        // back to an int and added to the running exercise total.
                        recordedExerciseCalories += Integer.parseInt(item.getCaloriesText());
                    }
                }
            }
            sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(recordedExerciseCalories + stepCalories)));
        }
    }

    private void startPhotoPicker(int tid) {
        // The meal is stored before leaving the fragment so the later crop result can still be
        // tied to it.
        photoType = tid;
        Intent captureIntent = CropImage.getPickImageChooserIntent(getContext());
        // The chooser is created with an empty title. Its result returns to onActivityResult under
        // REQUEST_CAPTURE_PHOTO.
        startActivityForResult(Intent.createChooser(captureIntent, ""), REQUEST_CAPTURE_PHOTO);
    }

    private void submitFoodAmount(int fid, final int tid, final AddFoodDialog calorieDialog, final int count) {
        // Sends one food with its new amount for the given meal. The record holds a single
        // ItemCount, so the call carries only the edited food. The calorieDialog parameter is the
        // dialog that opened the edit, and either callback closes it.
        ArrayList<ItemCount> items = new ArrayList<>();
        items.add(new ItemCount(fid, count));
        // Records are keyed by the start of today, the same timestamp that loadRecords and the
        // delete call use, so the edit lands on the record this screen shows.
        long timeCursor = AppUtils.getTodayStartMillis();
        final DietRecord dietRecord = new DietRecord(userInfo.getUid(), tid, timeCursor, items);
        DietRecordManager.getInstance().addDietRecordItems(
                dietRecord,
                getContext(),
                new DietRecordAddedCallback() {
                    @Override
                    public void onError(ResultStatus error) {
                        // On failure the dialog closes and the meal's record field is left
                        // unchanged.
                        AppUtils.showToast(getContext(), R.string.fail_modify_diet);
                        hideKeyboard();
                        calorieDialog.dismiss();
                    }

                    @Override
                    public void onDietRecordAdded(DietRecord result, int count) {
                        AppUtils.showToast(getContext(), R.string.success_modify_diet);
                        hideKeyboard();
                        calorieDialog.dismiss();
                        // The single returned record is wrapped in a list because updateRecord
                        // takes a list and uses its first element.
                        ArrayList<DietRecord> records = new ArrayList<>();
                        records.add(result);
                        updateRecord(records, tid);
                    }
                }
        );
    }

    /**
     * Live preview of a food's calories in the edit dialog while the amount is typed. It writes to
     * the dialog held in the calorieDialog field. calories and unitName must be set from the
     * tapped item before it is attached to the input.
     */
    private final class CalorieTextWatcher implements TextWatcher {

        /**
         * Calorie value used by the preview. It counts per unit when unitName is non-empty and per
         * 100 g otherwise.
         */
        int calories;
        private String unitName;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        private void setCalories(int calories) {
            this.calories = calories;
        }

        private void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every non-digit character is removed, so '1.5' becomes '15' and '12g' becomes '12'.
            // The preview is computed from that digit string, not from the raw text.
            String digits = s.toString().replaceAll("\\D+", "");
            Log.d("[CaloriesIncome:]", "onTextChanged: text:" + s.toString());
            // Empty input, or input with no digits at all, shows 0.0.
            if (digits.equals("")) {
                calorieDialog.getCaloriesText()
                        .setText(String.format(getResources().getString(R.string.food_double_calories), 0.0));
            } else {
                // Parsing as double lets long digit strings produce a value instead of throwing,
                // unlike the Integer.parseInt used when the edit is confirmed.
                double value = Double.parseDouble(digits);
                double result;
                // Without a unit name the value is given per 100 g
                if (unitName != null && !unitName.isEmpty()) {
                    // Example: 2 units with calories 80 give 2 * 80 = 160.0.
                    result = value * calories;
                } else {
                    // Example: 250 with calories 120 gives 250 * 120 / 100 = 300.0.
                    result = value * calories / 100.0;
                }
                calorieDialog.getCaloriesText().setText(String.format(getResources().getString(R.string.food_double_calories), result));
            }
        }
    }

    /**
     * Lists the foods of one meal's record. getCount re-reads the record field for its meal type
     * on every call and stores the list in foods, which getView then indexes. The adapter
     * therefore follows record replacements without a reset of its own, but getView depends on
     * getCount having run for the current record.
     */
    private class FoodAdapter extends BaseAdapter {
        int mealType;
        ArrayList<ItemCount> foods;
        private CalorieTextWatcher calorieWatcher;

        FoodAdapter(int mealType) {
            setMealType(mealType);
        }

        void setMealType(int mealType) {
            this.mealType = mealType;
        }

        @Override
        public int getCount() {
            // foods starts as a fresh empty list, so a missing record or an unknown meal code
            // gives zero rows.
            foods = new ArrayList<ItemCount>();
            switch (mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return 0;
                    }
                    foods = breakfastRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    return foods.size();
                case 2:
                    if (lunchRecord == null) {
                        return 0;
                    }
                    foods = lunchRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    return foods.size();
                case 3:
                    if (dinnerRecord == null) {
                        return 0;
                    }
                    foods = dinnerRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    return foods.size();
                case 4:
                    if (snackRecord == null) {
                        return 0;
                    }
                    foods = snackRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    return foods.size();
                default:
                    return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from foods inside getView, so getItem and getItemId return fixed
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("[CaloriesIncome:]", "get view on food list " + position + " " + convertView);
            View view;
            final ItemCount item = foods.get(position);
            String count = Integer.toString(item.getCount());
            final Context context = getContext();
            String name = item.getName(context);
            // Row calories come from getPriceForCount, the same value the meal and intake totals
            // sum, so the rows of a section add up to its total.
            final int calories = item.getPriceForCount(context);
            String amount;
            // Without a description the amount is shown in grams, so a count of 150 shows as
            // '150g'. Otherwise the description is appended to the count.
            if (item.getDescription(context) == null || item.getDescription(context).isEmpty()) {
                amount = count + "g";
            } else {
                amount = count + item.getDescription(context);
            }
            ItemViewHolder holder;
            // Recycled rows reuse the ItemViewHolder stored in their tag, so only new rows inflate
            // the layout and look up the three text views.
            if (convertView == null) {
                holder = new ItemViewHolder();
                view = View.inflate(getContext(), R.layout.item_breakfast_lv, null);
                holder.nameView = (TextView) view.findViewById(R.id.tv_breakfast_item_name);
                holder.amountView = (TextView) view.findViewById(R.id.tv_breakfast_item_value);
                holder.caloriesView = (TextView) view.findViewById(R.id.tv_breakfast_item_unit_count);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.nameView.setText(name);
            holder.amountView.setText(amount);
            holder.caloriesView.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
            // A click listener is set on every bind, replacing any earlier one, so a recycled row
            // edits the item it now shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is created on each click and stored in the field, which is
                    // where CalorieTextWatcher writes its preview.
                    calorieDialog = new AddFoodDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        calorieDialog.create();
                    calorieDialog.show();
                    calorieDialog.setTitle(getResources().getString(R.string.add_diet));
                    // Category 99 maps to the last icon slot
                    int iconIndex = item.getCategoryId(context) == 99 ? 20 : item.getCategoryId(context) - 1;
                    // Example: category 5 uses icon index 4, and category 99 uses index 20.
                    calorieDialog.setIconResource(AddFoodActivity.foodIcons[iconIndex]);
                    calorieDialog.setNameText(item.getName(context));
                    // The count input is filled before the watcher is attached. The prefill
                    // therefore triggers no preview, and the calories text keeps the stored value
                    // until the user types.
                    calorieDialog.getCountInput().setText(Integer.toString(item.getCount()));
                    if (item.getDescription(context) == null || item.getDescription(context).isEmpty()) {
                        // The unit label follows the same rule as the row amount. An empty
                        // description shows the gram label, and the watcher then computes per 100
                        // g.
                        calorieDialog.getUnitText().setText(getResources().getString(R.string.ke));
                    } else {
                        calorieDialog.getUnitText().setText(item.getDescription(context));
                    }
                    calorieDialog.setCaloriesText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
                    calorieDialog.setDeleteButtonVisibility(View.VISIBLE);
                    // The watcher gets the item's unit value and description. Together these
                    // choose between per-unit and per-100 g calculation in afterTextChanged.
                    calorieWatcher = new CalorieTextWatcher();
                    calorieWatcher.setCalories(item.getUnitValue(context));
                    calorieWatcher.setUnitName(item.getDescription(context));
                    calorieDialog.getCountInput().addTextChangedListener(calorieWatcher);
                    calorieDialog.getCancelText().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            calorieDialog.dismiss();
                        }
                    });
                    calorieDialog.getConfirmText().setText(R.string.text_dialog_modify);
                    calorieDialog.getConfirmText().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String digits = calorieDialog.getCountInput().getText().toString();
                            // An amount that is not a whole number, empty or with a decimal
                            // point, gets a toast. Integer.parseInt still throws on values above
                            // int range.
                            if (!digits.matches("\\d+")) {
                                AppUtils.showToast(context, R.string.please_input_count);
                            } else {
                                final int count = Integer.parseInt(digits);
                                // The food keeps its fid and the adapter's meal type; only the
                                // count changes, and the update goes through submitFoodAmount.
                                submitFoodAmount(item.getFid(), mealType, calorieDialog, count);
                            }
                        }
                    });
                    calorieDialog.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int uid = userInfo.getUid();
                            // Deletes this food from today's record of the adapter's meal. On
                            // success the callback receives the updated records, and updateRecord
                            // takes the first one as the meal's new record. On error the record
                            // field is not touched.
                            DietRecordManager.getInstance().deleteDietRecordItem(
                                    AppUtils.getTodayStartMillis(),
                                    uid,
                                    mealType,
                                    item.getFid(),
                                    getContext(),
                                    new HistoryCallback() {
                                        @Override
                                        public void onError(ResultStatus error) {
                                            AppUtils.showToast(getContext(), R.string.fail_delete_diet_item);
                                            calorieDialog.dismiss();
                                        }

                                        @Override
                                        public void onHistory(ArrayList<DietRecord> results) {
                                            AppUtils.showToast(getContext(), R.string.success_delete_diet_item);
                                            calorieDialog.dismiss();
                                            updateRecord(results, mealType);
                                        }
                                    }
                            );
                        }
                    });
                }
            });
            return view;
        }
    }

    /**
     * Lists the photos of one meal's record. Unlike FoodAdapter, it copies the photo list and
     * record timestamp in setMealType. A replaced record shows only after notifyDataSetChanged,
     * which is overridden to read the record field again.
     */
    private class PhotoAdapter extends BaseAdapter {

        int mealType;
        ArrayList<DietPhoto> photos;
        /**
         * Timestamp of the record the photos came from, passed to DietPhotoDetail. When the record
         * is null, photos is cleared but recordId keeps its previous value.
         */
        Long recordId;

        PhotoAdapter(int mealType) {
            setMealType(mealType);
        }

        void setMealType(int mealType) {
            this.mealType = mealType;
            // photos is cleared first, so a missing record or an unknown meal code returns early
            // with zero rows.
            photos = null;
            DietRecord record;
            switch (this.mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return;
                    }
                    photos = breakfastRecord.getPhotos();
                    record = breakfastRecord;
                    break;
                case 3:
                    if (dinnerRecord == null) {
                        return;
                    }
                    photos = dinnerRecord.getPhotos();
                    record = dinnerRecord;
                    break;
                case 2:
                    if (lunchRecord == null) {
                        return;
                    }
                    photos = lunchRecord.getPhotos();
                    record = lunchRecord;
                    break;
                case 4:
                    if (snackRecord == null) {
                        return;
                    }
                    photos = snackRecord.getPhotos();
                    record = snackRecord;
                    break;
                default:
                    return;
            }
            recordId = record.getTimestamp();
        }

        @Override
        public int getCount() {
            return photos == null ? 0 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("[CaloriesIncome:]", "get view on photo list " + position + " " + convertView);
            View view;
            final DietPhoto photo = photos.get(position);
            // Each call inflates a new row; convertView is not reused here.
            view = View.inflate(getContext(), R.layout.item_breakfast_photo_lv, null);
            ImageView dietPhotoView = (ImageView) view.findViewById(R.id.iv_breakfast_item_photo);
            ImageLoader.getInstance().displayDefault(photo.getImagePath(), photo.getImageName(), getContext(), dietPhotoView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen receives the photo's path and name, the record timestamp
                    // and the meal type, which together locate the photo in that meal's record for
                    // the day.
                    Intent intent = new Intent(getContext(), DietPhotoDetail.class);
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_PATH, photo.getImagePath());
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_URI, photo.getImageName());
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TIMESTAMP, recordId);
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TID, mealType);
                    startActivity(intent);
                }
            });
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // Re-reading the record before the base notification is what lets refreshAdapters show
            // the photos of a record replaced after this adapter was built.
            setMealType(mealType);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Caches the three text views of a food row in the row's tag.
     */
    class ItemViewHolder {
        TextView nameView;
        TextView amountView;
        TextView caloriesView;
    }

    private void hideKeyboard() {
        // peekDecorView returns null when the window has no decor view yet, and in that case
        // nothing is hidden.
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void refreshAdapters() {
        // Redraws all eight lists after records change. Each list's height is passed to
        // AppUtils.setListViewHeightByChildren only after notifyDataSetChanged, so the new rows
        // are counted. The food divider line2 is shown only when the section is expanded and its
        // record has at least one food.
        breakfastFoodAdapter.notifyDataSetChanged();
        breakfastPhotoAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightByChildren(breakfastFoodList);
        AppUtils.setListViewHeightByChildren(breakfastPhotoList);
        // itemExpanded index 0 is breakfast. The blocks below use 1 for lunch, 2 for snack and 3
        // for dinner.
        if (breakfastRecord != null && breakfastRecord.getItems().size() > 0 && itemExpanded[0]) {
            breakfastSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            breakfastSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }

        lunchFoodAdapter.notifyDataSetChanged();
        lunchPhotoAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightByChildren(lunchFoodList);
        AppUtils.setListViewHeightByChildren(lunchPhotoList);
        if (lunchRecord != null && lunchRecord.getItems().size() > 0 && itemExpanded[1]) {
            lunchSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            lunchSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }

        snackFoodAdapter.notifyDataSetChanged();
        snackPhotoAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightByChildren(snackFoodList);
        AppUtils.setListViewHeightByChildren(snackPhotoList);
        if (snackRecord != null && snackRecord.getItems().size() > 0 && itemExpanded[2]) {
            snackSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            snackSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }

        dinnerFoodAdapter.notifyDataSetChanged();
        dinnerPhotoAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightByChildren(dinnerFoodList);
        AppUtils.setListViewHeightByChildren(dinnerPhotoList);
        if (dinnerRecord != null && dinnerRecord.getItems().size() > 0 && itemExpanded[3]) {
            dinnerSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            dinnerSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends the chain here, so nothing is uploaded and photoType stays
        // as it was set.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE_PHOTO:
                // Gets the URI of the chosen image from the chooser result and hands it to the
                // crop screen.
                Uri pickedUri = CropImage.getPickImageResultUri(getContext(), data);
                // Crop the picked image to a square before uploading
                startActivityForResult(CropImage.activity(pickedUri)
                        .setAspectRatio(1, 1)
                        .setFixAspectRatio(true)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .getIntent(getContext()), REQUEST_CROP_PHOTO);
                break;
            case REQUEST_CROP_PHOTO:
                // The cropped image's URI is uploaded for the meal stored in photoType.
                uploadPhoto(CropImage.getActivityResult(data).getUri());
                break;
        }
    }

    private void uploadPhoto(Uri uri) {
        // The file is compressed in place before the File object is made from the same path, so
        // the upload sends the scaled JPEG. If compression throws, the exception is printed and
        // the file at that path is sent unchanged.
        compressPhoto(uri);
        File upload = new File(uri.getPath());
        int uid = userInfo.getUid();
        // The progress overlay stays visible until one of the two callbacks hides it.
        uploadProgress.setVisibility(View.VISIBLE);
        DietRecordManager.getInstance().addDietRecordPhoto(
                uid,
                photoType,
                AppUtils.getTodayStartMillis(),
                upload,
                getContext(),
                new HistoryCallback() {
                    @Override
                    public void onError(ResultStatus error) {
                        AppUtils.showToast(getContext(), R.string.fail_uploading_photo);
                        uploadProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onHistory(ArrayList<DietRecord> results) {
                        // Only the photo lists are refreshed. Meal and intake totals are left
                        // alone because they are summed from foods, not photos.
                        switch (photoType) {
                            case 4:
                                snackRecord = results.get(0);
                                break;
                            case 1:
                                breakfastRecord = results.get(0);
                                break;
                            case 3:
                                dinnerRecord = results.get(0);
                                break;
                            case 2:
                                lunchRecord = results.get(0);
                                break;
                        }
                        refreshAdapters();
                        AppUtils.showToast(getContext(), R.string.success_uploading_photo);
                        uploadProgress.setVisibility(View.GONE);
                    }
                }
        );
    }

    private void compressPhoto(Uri uri) {
        FileOutputStream fos = null;
        try {
            Context ctx = getContext();
            // Loads the full bitmap through the content resolver. It is then scaled to a square
            // whose side is 360dp converted by AppUtils.dpToPx. The crop fixed the aspect ratio at
            // 1:1, so equal sides keep the picture's proportions.
            Bitmap srcBitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), uri);
            int size = (int) AppUtils.dpToPx(360f, ctx);
            Bitmap bitmap = Bitmap.createScaledBitmap(srcBitmap, size, size, false);
            // The output overwrites the file at the URI's path, so the crop result must point to a
            // writable file for the compressed image to replace it.
            fos = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when compress or writing
            // throws. If the bitmap load fails, no stream was opened and fos stays null.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void scrollToView(final View view) {
        // Posted so it runs after the pending layout pass, when the section's bottom already
        // reflects its newly shown or hidden lists.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Example: section bottom 900, calories area bottom 400 and 75dp as 150 px give an
                // offset of 1450. On a 1280 px screen with a 1100 px scroll view, the view scrolls
                // to 350.
                int offset = (int) (view.getBottom() + caloriesArea.getBottom() + AppUtils.dpToPx(75f, getContext()));
                int scrollY = offset - scrollView.getHeight();
                // The view scrolls only when the offset passes the screen height; otherwise the
                // current position is kept.
                if (offset > AppUtils.getScreenHeight(getContext())) {
                    scrollView.scrollTo(0, scrollY);
                }
            }
        });
    }

    /**
     * Replaces the record of one meal with the first result. All adapters, meal totals and the
     * day's intake and remaining calories are refreshed.
     */
    private void updateRecord(ArrayList<DietRecord> results, int mealType) {
        // Only the first result is used. An unknown meal code replaces no record but still
        // triggers the full redraw below.
        switch (mealType) {
            case 4:
                snackRecord = results.get(0);
                break;
            case 1:
                breakfastRecord = results.get(0);
                break;
            case 3:
                dinnerRecord = results.get(0);
                break;
            case 2:
                lunchRecord = results.get(0);
                break;
        }
        refreshAdapters();
        updateBreakfastTotal();
        updateLunchTotal();
        updateSnackTotal();
        updateDinnerTotal();
        updateIntakeTotal();
        updateRemainingCalories();
    }

    private void buildSections() {
        // Sections are added to itemContainer in this order: breakfast, lunch, snack, dinner. This
        // matches the itemExpanded index order.
        createBreakfastSection();
        createLunchSection();
        createSnackSection();
        createDinnerSection();
    }

    private void openAddFood(int mealType) {
        // AddFoodActivity receives the meal under the extra key 'type'. No result comes back here;
        // the new food appears when onResume reloads the records.
        Intent intent = new Intent(getContext(), AddFoodActivity.class);
        intent.putExtra("type", mealType);
        startActivity(intent);
    }

    private void loadRecords() {
        // Each meal's record for today's start timestamp is fetched by its code. A null result
        // means the meal has no record yet, and every reader in this fragment treats that as
        // empty.
        int uid = userInfo.getUid();
        breakfastRecord = DietRecordManager.getInstance().getDietRecord(uid, 1, AppUtils.getTodayStartMillis(), getContext());
        lunchRecord = DietRecordManager.getInstance().getDietRecord(uid, 2, AppUtils.getTodayStartMillis(), getContext());
        snackRecord = DietRecordManager.getInstance().getDietRecord(uid, 4, AppUtils.getTodayStartMillis(), getContext());
        dinnerRecord = DietRecordManager.getInstance().getDietRecord(uid, 3, AppUtils.getTodayStartMillis(), getContext());
    }

    /**
     * Shows or hides the breakfast section's parts for a visibility of VISIBLE or GONE. line2 and
     * line3 are first set to GONE, then given the requested visibility only when the record has
     * foods or photos. Collapsing therefore hides both dividers, and expanding shows each only
     * above a non-empty list.
     */
    private void setBreakfastExpanded(int visibility) {
        breakfastSection.findViewById(R.id.line1).setVisibility(visibility);
        breakfastSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (breakfastRecord != null && breakfastRecord.getItems().size() > 0) {
            breakfastSection.findViewById(R.id.line2).setVisibility(visibility);
        }
        // The total is recomputed on every toggle, so it matches the current record when the
        // section opens.
        updateBreakfastTotal();
        breakfastSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (breakfastRecord != null && breakfastRecord.getPhotos().size() > 0) {
            breakfastSection.findViewById(R.id.line3).setVisibility(visibility);
        }
        breakfastTotal.setVisibility(visibility);
        breakfastFoodList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(breakfastFoodList);
        breakfastPhotoList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(breakfastPhotoList);
        // scrollToView comes last, so its posted scroll measures the section after the visibility
        // changes above.
        scrollToView(breakfastSection);
    }

    private void createBreakfastSection() {
        // Inflates the shared section layout and binds both lists to meal code 1 adapters.
        // Breakfast keeps the layout's own icon and labels, while the other sections replace them.
        breakfastSection = (LinearLayout) ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        breakfastTotal = (RelativeLayout) breakfastSection.findViewById(R.id.rl_breakfast_total);
        breakfastCaloriesText = (TextView) breakfastSection.findViewById(R.id.tv_breakfast_calories);
        breakfastFoodList = (ListView) breakfastSection.findViewById(R.id.lv_breakfast_food);
        breakfastPhotoList = (ListView) breakfastSection.findViewById(R.id.lv_breakfast_food_photo);
        breakfastFoodAdapter = new FoodAdapter(1);
        breakfastFoodList.setAdapter(breakfastFoodAdapter);
        breakfastPhotoAdapter = new PhotoAdapter(1);
        breakfastPhotoAdapter.setMealType(1);
        breakfastPhotoList.setAdapter(breakfastPhotoAdapter);
        itemContainer.addView(breakfastSection);
        breakfastSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header's selected state acts as the toggle: unselected expands and selected
                // collapses. itemExpanded[0] mirrors the state for refreshAdapters.
                if (!v.isSelected()) {
                    setBreakfastExpanded(View.VISIBLE);
                    v.setSelected(true);
                    itemExpanded[0] = true;
                } else {
                    setBreakfastExpanded(View.GONE);
                    v.setSelected(false);
                    itemExpanded[0] = false;
                }
            }
        });
        breakfastSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon forces the section open and marks the header selected, but
                // leaves itemExpanded[0] as it was before picking the photo for meal code 1.
                breakfastSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setBreakfastExpanded(View.VISIBLE);
                startPhotoPicker(1);
            }
        });
        breakfastSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add icon also sets itemExpanded[0], so refreshAdapters keeps the food
                // divider visible when the screen returns from AddFoodActivity.
                breakfastSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setBreakfastExpanded(View.VISIBLE);
                itemExpanded[0] = true;
                openAddFood(1);
            }
        });
    }

    /**
     * Same steps as setBreakfastExpanded, applied to the lunch record and views.
     */
    private void setLunchExpanded(int visibility) {
        lunchSection.findViewById(R.id.line1).setVisibility(visibility);
        lunchSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (lunchRecord != null && lunchRecord.getItems().size() > 0) {
            lunchSection.findViewById(R.id.line2).setVisibility(visibility);
        }
        updateLunchTotal();
        lunchSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (lunchRecord != null && lunchRecord.getPhotos().size() > 0) {
            lunchSection.findViewById(R.id.line3).setVisibility(visibility);
        }
        lunchTotal.setVisibility(visibility);
        lunchFoodList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(lunchFoodList);
        lunchPhotoList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(lunchPhotoList);
        scrollToView(lunchSection);
    }

    private void createLunchSection() {
        // Reuses the section layout and its ids, replacing the icon, title, title color and total
        // label. This section binds meal code 2 and itemExpanded index 1.
        lunchSection = (LinearLayout) ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView) lunchSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_lunch);
        ((TextView) lunchSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.lunch_intake);
        ((TextView) lunchSection.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.main_color_yellow, getContext()));
        ((TextView) lunchSection.findViewById(R.id.tv_breakfast)).setText(R.string.lunch_total);
        lunchTotal = (RelativeLayout) lunchSection.findViewById(R.id.rl_breakfast_total);
        lunchCaloriesText = (TextView) lunchSection.findViewById(R.id.tv_breakfast_calories);
        lunchFoodList = (ListView) lunchSection.findViewById(R.id.lv_breakfast_food);
        lunchPhotoList = (ListView) lunchSection.findViewById(R.id.lv_breakfast_food_photo);
        lunchFoodAdapter = new FoodAdapter(2);
        lunchFoodList.setAdapter(lunchFoodAdapter);
        lunchPhotoAdapter = new PhotoAdapter(2);
        lunchPhotoList.setAdapter(lunchPhotoAdapter);
        itemContainer.addView(lunchSection);
        lunchSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    setLunchExpanded(View.VISIBLE);
                    v.setSelected(true);
                    itemExpanded[1] = true;
                } else {
                    setLunchExpanded(View.GONE);
                    v.setSelected(false);
                    itemExpanded[1] = false;
                }
            }
        });
        lunchSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the lunch section open before picking a photo for meal code 2;
                // itemExpanded[1] is not changed.
                lunchSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setLunchExpanded(View.VISIBLE);
                startPhotoPicker(2);
            }
        });
        lunchSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens lunch and records it in itemExpanded[1] before adding a food for meal code
                // 2.
                lunchSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setLunchExpanded(View.VISIBLE);
                itemExpanded[1] = true;
                openAddFood(2);
            }
        });
    }

    /**
     * Same steps as setBreakfastExpanded, applied to the snack record and views.
     */
    private void setSnackExpanded(int visibility) {
        snackSection.findViewById(R.id.line1).setVisibility(visibility);
        snackSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (snackRecord != null && snackRecord.getItems().size() > 0) {
            snackSection.findViewById(R.id.line2).setVisibility(visibility);
        }
        updateSnackTotal();
        snackSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (snackRecord != null && snackRecord.getPhotos().size() > 0) {
            snackSection.findViewById(R.id.line3).setVisibility(visibility);
        }
        snackTotal.setVisibility(visibility);
        snackFoodList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(snackFoodList);
        snackPhotoList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(snackPhotoList);
        scrollToView(snackSection);
    }

    private void createSnackSection() {
        // Reuses the section layout with snack labels and colors. This section binds meal code 4
        // but itemExpanded index 2.
        snackSection = (LinearLayout) ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView) snackSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_snack);
        ((TextView) snackSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.add_food_intake);
        ((TextView) snackSection.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.per_day_water_count, getContext()));
        ((TextView) snackSection.findViewById(R.id.tv_breakfast)).setText(R.string.snack_total);
        snackTotal = (RelativeLayout) snackSection.findViewById(R.id.rl_breakfast_total);
        snackCaloriesText = (TextView) snackSection.findViewById(R.id.tv_breakfast_calories);
        snackFoodList = (ListView) snackSection.findViewById(R.id.lv_breakfast_food);
        snackPhotoList = (ListView) snackSection.findViewById(R.id.lv_breakfast_food_photo);
        snackFoodAdapter = new FoodAdapter(4);
        snackFoodList.setAdapter(snackFoodAdapter);
        snackPhotoAdapter = new PhotoAdapter(4);
        snackPhotoList.setAdapter(snackPhotoAdapter);
        itemContainer.addView(snackSection);
        snackSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    setSnackExpanded(View.VISIBLE);
                    v.setSelected(true);
                    itemExpanded[2] = true;
                } else {
                    setSnackExpanded(View.GONE);
                    v.setSelected(false);
                    itemExpanded[2] = false;
                }
            }
        });
        snackSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the snack section open before picking a photo for meal code 4;
                // itemExpanded[2] is not changed.
                snackSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setSnackExpanded(View.VISIBLE);
                startPhotoPicker(4);
            }
        });
        snackSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens snack and records it in itemExpanded[2] before adding a food for meal code
                // 4.
                snackSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setSnackExpanded(View.VISIBLE);
                itemExpanded[2] = true;
                openAddFood(4);
            }
        });
    }

    /**
     * Same steps as setBreakfastExpanded, applied to the dinner record and views.
     */
    private void setDinnerExpanded(int visibility) {
        dinnerSection.findViewById(R.id.line1).setVisibility(visibility);
        dinnerSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (dinnerRecord != null && dinnerRecord.getItems().size() > 0) {
            dinnerSection.findViewById(R.id.line2).setVisibility(visibility);
        }
        updateDinnerTotal();
        dinnerSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (dinnerRecord != null && dinnerRecord.getPhotos().size() > 0) {
            dinnerSection.findViewById(R.id.line3).setVisibility(visibility);
        }
        dinnerTotal.setVisibility(visibility);
        dinnerFoodList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(dinnerFoodList);
        dinnerPhotoList.setVisibility(visibility);
        AppUtils.setListViewHeightByChildren(dinnerPhotoList);
        scrollToView(dinnerSection);
    }

    private void createDinnerSection() {
        // Reuses the section layout with dinner labels and colors. This section binds meal code 3
        // and itemExpanded index 3.
        dinnerSection = (LinearLayout) ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView) dinnerSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_dinner);
        ((TextView) dinnerSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.dinner_intake);
        ((TextView) dinnerSection.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.per_day_step_count, getContext()));
        ((TextView) dinnerSection.findViewById(R.id.tv_breakfast)).setText(R.string.dinner_total);
        dinnerTotal = (RelativeLayout) dinnerSection.findViewById(R.id.rl_breakfast_total);
        dinnerCaloriesText = (TextView) dinnerSection.findViewById(R.id.tv_breakfast_calories);
        dinnerFoodList = (ListView) dinnerSection.findViewById(R.id.lv_breakfast_food);
        dinnerPhotoList = (ListView) dinnerSection.findViewById(R.id.lv_breakfast_food_photo);
        dinnerFoodAdapter = new FoodAdapter(3);
        dinnerFoodList.setAdapter(dinnerFoodAdapter);
        dinnerPhotoAdapter = new PhotoAdapter(3);
        dinnerPhotoList.setAdapter(dinnerPhotoAdapter);
        itemContainer.addView(dinnerSection);
        dinnerSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    setDinnerExpanded(View.VISIBLE);
                    v.setSelected(true);
                    itemExpanded[3] = true;
                } else {
                    setDinnerExpanded(View.GONE);
                    v.setSelected(false);
                    itemExpanded[3] = false;
                }
            }
        });
        dinnerSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the dinner section open before picking a photo for meal code 3;
                // itemExpanded[3] is not changed.
                dinnerSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setDinnerExpanded(View.VISIBLE);
                startPhotoPicker(3);
            }
        });
        dinnerSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens dinner and records it in itemExpanded[3] before adding a food for meal
                // code 3.
                dinnerSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                setDinnerExpanded(View.VISIBLE);
                itemExpanded[3] = true;
                openAddFood(3);
            }
        });
    }

    private void updateBreakfastTotal() {
        // Sums getPriceForCount over the breakfast foods; a missing or empty record shows 0.
        // Example: foods of 120 and 300 give 420.
        int breakfastCalories = 0;
        if (breakfastRecord != null && breakfastRecord.getItems().size() > 0) {
            for (ItemCount item : breakfastRecord.getItems()) {
                breakfastCalories += item.getPriceForCount(getContext());
            }
        }
        breakfastCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(breakfastCalories)));
    }

    private void updateLunchTotal() {
        // Same sum for lunch, from the same per-food value the rows display.
        int lunchCalories = 0;
        if (lunchRecord != null && lunchRecord.getItems().size() > 0) {
            for (ItemCount item : lunchRecord.getItems()) {
                lunchCalories += item.getPriceForCount(getContext());
            }
        }
        lunchCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(lunchCalories)));
    }

    private void updateSnackTotal() {
        // Same sum for snack, meal code 4.
        int snackCalories = 0;
        if (snackRecord != null && snackRecord.getItems().size() > 0) {
            for (ItemCount item : snackRecord.getItems()) {
                snackCalories += item.getPriceForCount(getContext());
            }
        }
        snackCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(snackCalories)));
    }

    private void updateDinnerTotal() {
        // Same sum for dinner, meal code 3.
        int dinnerCalories = 0;
        if (dinnerRecord != null && dinnerRecord.getItems().size() > 0) {
            for (ItemCount item : dinnerRecord.getItems()) {
                dinnerCalories += item.getPriceForCount(getContext());
            }
        }
        dinnerCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(dinnerCalories)));
    }

    private void updateRemainingCalories() {
        // Example: base 1643, exercise 200, steps 85 and intake 1500 give 428. The result goes
        // negative when intake exceeds the total burn.
        remainingCalories = baseCalories + recordedExerciseCalories + stepCalories - intakeCalories;
        canIntakeText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(remainingCalories)));
    }

    private void loadSportCalories() {
        StepRecord todayStepRecord = StepRepository.getInstance().getCurrentStepRecord(AppUtils.getTodayStartMillis(), getContext());
        // stepCalories is set only when today's step record exists; otherwise it keeps its
        // previous value, which is zero until first set. Integer division truncates, so 20 minutes
        // give 85 and 1 minute gives 4.
        if (todayStepRecord != null) {
            // 255 calories per 60 minutes of walking
            stepCalories = todayStepRecord.getMinutes() * 255 / 60;
        }
    }

    private void updateIntakeTotal() {
        // intakeCalories is reset and summed over all four meals, with a missing record counting
        // as an empty list. The result equals the sum of the four section totals.
        intakeCalories = 0;
        ArrayList<ItemCount> breakfastItems = new ArrayList<>();
        ArrayList<ItemCount> lunchItems = new ArrayList<>();
        ArrayList<ItemCount> snackItems = new ArrayList<>();
        ArrayList<ItemCount> dinnerItems = new ArrayList<>();
        if (breakfastRecord != null) {
            breakfastItems = breakfastRecord.getItems();
        }
        if (lunchRecord != null) {
            lunchItems = lunchRecord.getItems();
        }
        if (snackRecord != null) {
            snackItems = snackRecord.getItems();
        }
        if (dinnerRecord != null) {
            dinnerItems = dinnerRecord.getItems();
        }
        if (breakfastItems.size() > 0) {
            for (ItemCount item : breakfastItems) {
                intakeCalories += item.getPriceForCount(getContext());
            }
        }
        if (lunchItems.size() > 0) {
            for (ItemCount item : lunchItems) {
                intakeCalories += item.getPriceForCount(getContext());
            }
        }
        if (snackItems.size() > 0) {
            for (ItemCount item : snackItems) {
                intakeCalories += item.getPriceForCount(getContext());
            }
        }
        if (dinnerItems.size() > 0) {
            for (ItemCount item : dinnerItems) {
                intakeCalories += item.getPriceForCount(getContext());
            }
        }
        intakeText.setText(String.format(getResources().getString(R.string.intake_calories), Integer.toString(intakeCalories)));
    }
}
