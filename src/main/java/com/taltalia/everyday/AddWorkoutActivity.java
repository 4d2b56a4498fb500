/*
 * Shows a form for logging a workout for today or, when launched with mode 2, for editing or
 * deleting an existing one. onCreate fills default selection state, binds the views, configures
 * them from the launch intent and then attaches listeners. Clicks in the type and name lists write
 * the shared typeId, workoutNameId, unit and calories fields, and applyUnit shows only the inputs
 * that the unit string needs. The add button checks the inputs for that unit and joins them into a
 * "*"-separated string. It then either adds a new record through WorkoutRecordRepository or
 * updates the record named by recordId, with sport types, sports and unit descriptions read from
 * SportsFoodDao.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taltalia.coach.WorkoutRecordListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.WorkoutRecordRepository;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportType;
import com.taltalia.network.food.SportsFoodDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddWorkoutActivity extends CommonActionBarActivity {
    /**
     * Hold the lists most recently loaded from SportsFoodDao; both loadWorkoutNames and
     * getWorkoutName replace workoutNames, so it reflects whichever ran last.
     */
    private ArrayList<SportType> workoutTypes;
    private ArrayList<Sport> workoutNames;

    private RelativeLayout typeLayout;
    private ImageView typeIndicator;
    private TextView typeText;
    private ListView typeList;
    private RelativeLayout nameLayout;
    private ImageView nameIndicator;
    private TextView nameText;
    private ListView nameList;
    private RelativeLayout weightLayout;
    private TextView weightLabel;
    private EditText weightInput;
    private RelativeLayout repsLayout;
    private EditText repsInput;
    private RelativeLayout groupLayout;
    private EditText groupInput;
    /**
     * Selected type id: set to 2 in add mode by configureViews and overwritten by each click in
     * the type list.
     */
    private int typeId;
    /**
     * Unit string that drives both applyUnit and the add button's checks; only "分钟", "公斤*次/组*组"
     * and "次/组*组" are recognised, and any other value leaves the layouts as they are.
     */
    private String unit;
    private int workoutNameId;
    private int calories;
    /**
     * Assigned only in mode 2 from the passed item; in add mode it keeps its default of 0 and is
     * still passed into the new WorkoutItem.
     */
    private int recordId;
    /**
     * Launch mode read from the intent extra; 2 selects edit behaviour everywhere it is tested,
     * and any other value means adding.
     */
    private int startMode;
    private Button addButton;
    private Button deleteButton;
    private Double totalCalories;
    /**
     * Non-null only in mode 2, which is the only case in which applyUnit reads it.
     */
    private CalorieConsumeFragment.WorkoutItem workoutItem;

    /**
     * Must run before initViews: configureViews overwrites unit in mode 2, and running these
     * defaults afterwards would reset it to "公斤*次/组*组".
     */
    private void initDefaults() {
        calories = 330;
        workoutNameId = 20004;
        unit = "公斤*次/组*组";
        workoutTypes = new ArrayList<SportType>();
        workoutNames = new ArrayList<Sport>();
    }

    private void setupTitle() {
        setTitle(R.string.add_workout);
    }

    /**
     * The sport's description doubles as its unit string; this expects the DAO to return a sport
     * for the id.
     */
    private String getUnit(int sportId) {
        SportsFoodDao sportsFoodDao = SportsFoodDao.getInstance();

        Sport sport = sportsFoodDao.getSportById(sportId, getBaseContext());

        return sport.getDescription();
    }

    /**
     * Converts each SportType into a map keyed "id" and "typename" for SimpleAdapter; the type
     * item click reads the same keys back, so renaming a key here breaks that listener.
     */
    private List<Map<String, Object>> loadWorkoutTypes() {
        List<Map<String, Object>> workoutTypesList = new ArrayList<Map<String, Object>>();
        SportsFoodDao sportsFoodDao = SportsFoodDao.getInstance();

        workoutTypes = sportsFoodDao.getSportTypes(getBaseContext());

        for (SportType type : workoutTypes) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", type.getTypeId());
            item.put("typename", type.getTypeName());
            workoutTypesList.add(item);
        }

        return workoutTypesList;
    }

    /**
     * Builds one map per sport with keys "id", "name", "type", "unit" and "calories"; the adapter
     * shows only "name", and the name item click reads "id", "unit" and "calories" back.
     */
    private List<Map<String, Object>> loadWorkoutNames(int workoutTypeId) {
        List<Map<String, Object>> workoutNameList = new ArrayList<Map<String, Object>>();
        SportsFoodDao sportsFoodDao = SportsFoodDao.getInstance();

        workoutNames = sportsFoodDao.getSportsByType(workoutTypeId, getBaseContext());

        for (Sport sport : workoutNames) {
            Map<String, Object> item = new HashMap<String, Object>();

            item.put("id", sport.getSportId());
            item.put("name", sport.getSportName());
            item.put("type", sport.getSportType());
            item.put("unit", sport.getDescription());
            item.put("calories", sport.getCalories());
            workoutNameList.add(item);
        }

        return workoutNameList;
    }

    /**
     * Returns the first sport of the type, so the type must have at least one sport for get(0) to
     * succeed.
     */
    private Sport getWorkoutName(int workoutTypeId) {
        SportsFoodDao sportsFoodDao = SportsFoodDao.getInstance();

        workoutNames = sportsFoodDao.getSportsByType(workoutTypeId, getBaseContext());

        return workoutNames.get(0);
    }

    /**
     * Linear search over a freshly loaded type list, which also replaces the workoutTypes field;
     * returns null when no type has the id.
     */
    private String getTypeName(int id) {
        List<Map<String, Object>> workoutTypes = loadWorkoutTypes();

        for (int i = 0; i < workoutTypes.size(); i++) {
            if (id == ((Integer) workoutTypes.get(i).get("id")).intValue()) {
                return (String) workoutTypes.get(i).get("typename");
            }
        }

        return null;
    }

    private void findTypeViews() {
        typeLayout = (RelativeLayout) findViewById(R.id.rl_workout_type);
        typeText = (TextView) findViewById(R.id.tv_workout_type);
        typeList = (ListView) findViewById(R.id.lv_workout_type);
        typeIndicator = (ImageView) findViewById(R.id.workout_type_indicator);
    }

    private void findNameViews() {
        nameLayout = (RelativeLayout) findViewById(R.id.rl_workout_name);
        nameText = (TextView) findViewById(R.id.tv_workout_name);
        nameList = (ListView) findViewById(R.id.lv_workout_name);
        nameIndicator = (ImageView) findViewById(R.id.workout_name_indicator);
    }

    private void findWeightViews() {
        weightLayout = (RelativeLayout) findViewById(R.id.rl_workout_gui_ge);
        weightLabel = (TextView) findViewById(R.id.tv_gui_ge_name);
        weightInput = (EditText) findViewById(R.id.et_gui_ge);
    }

    private void findRepsViews() {
        repsLayout = (RelativeLayout) findViewById(R.id.rl_workout_ci_zu);
        repsInput = (EditText) findViewById(R.id.et_ci_zu);
    }

    private void findGroupViews() {
        groupLayout = (RelativeLayout) findViewById(R.id.rl_workout_zu);
        groupInput = (EditText) findViewById(R.id.et_zu);
    }

    private void findAddButton() {
        addButton = (Button) findViewById(R.id.add_workout_button);
    }

    private void findDeleteButton() {
        deleteButton = (Button) findViewById(R.id.delete_workout_button);
    }

    private void initInputViews() {
        findTypeViews();
        findNameViews();
        findWeightViews();
        findRepsViews();
        findGroupViews();
    }

    private void initButtons() {
        findAddButton();
        findDeleteButton();
    }

    /**
     * Views must be found before configureViews reads or changes them, so the find calls come
     * first.
     */
    private void initViews() {
        setupTitle();
        initInputViews();
        initButtons();
        configureViews();
    }

    /**
     * Clicking the type row flips its list between GONE and VISIBLE; a list in any other state,
     * such as INVISIBLE, is left unchanged.
     */
    private void setupTypeToggle() {
        typeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (typeList.getVisibility() == ListView.GONE) {
                    typeList.setVisibility(ListView.VISIBLE);
                } else if (typeList.getVisibility() == ListView.VISIBLE) {
                    typeList.setVisibility(ListView.GONE);
                }
                // Opening the type list closes the name list, so at most one of the two lists is
                // open at a time.
                if (typeList.getVisibility() == ListView.VISIBLE) {
                    nameList.setVisibility(ListView.GONE);
                }
            }
        });
    }

    private void setupNameToggle() {
        nameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (nameList.getVisibility() == ListView.GONE) {
                    nameList.setVisibility(ListView.VISIBLE);
                } else if (nameList.getVisibility() == ListView.VISIBLE) {
                    nameList.setVisibility(ListView.GONE);
                }
                // Mirrors the type toggle: showing names hides types.
                if (nameList.getVisibility() == ListView.VISIBLE) {
                    typeList.setVisibility(ListView.GONE);
                }
            }
        });
    }

    /**
     * Shared by the weight, reps and group rows so that a tap anywhere on a row focuses its
     * EditText and raises the soft keyboard.
     */
    View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled rows are ignored so their inputs cannot be focused.
            if (!view.isEnabled()) {
                return;
            }

            int id = view.getId();
            // Group input is the fallback, so a view id that matches no case still focuses a
            // field.
            EditText inputEdit = groupInput;

            switch (id) {
                case R.id.rl_workout_gui_ge:
                    inputEdit = weightInput;
                    break;

                case R.id.rl_workout_ci_zu:
                    inputEdit = repsInput;
                    break;

                case R.id.rl_workout_zu:
                    inputEdit = groupInput;
                    break;

                default:
                    break;
            }

            // The keyboard is only requested when focus was actually granted.
            if (inputEdit.requestFocus()) {
                Log.d("AddWorkoutActivity:", "focus gotten");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
            }

            // Puts the caret after the existing text; for "12" it lands at index 2.
            inputEdit.setSelection(inputEdit.length());
        }
    };

    private void setInputFocusListeners() {
        weightLayout.setOnClickListener(focusListener);
        repsLayout.setOnClickListener(focusListener);
        groupLayout.setOnClickListener(focusListener);
    }

    private void setupNameItemClick() {
        nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is a map built by loadWorkoutNames, so these casts depend on the key
                // names and value types set there.
                HashMap<String, Object> item = (HashMap<String, Object>) nameList.getItemAtPosition(position);
                String nameString = (String) item.get("name");
                unit = (String) item.get("unit");
                workoutNameId = ((Integer) item.get("id")).intValue();
                calories = (Integer) item.get("calories");
                nameText.setText(nameString);
                nameList.setVisibility(ListView.GONE);
                // Adjusts the visible inputs to the unit of the newly picked sport.
                applyUnit(unit);
            }
        });
    }

    /**
     * Shows the inputs a unit needs: "分钟" shows one field labelled "时间", "公斤*次/组*组" shows all
     * three, and "次/组*组" hides weight. In mode 2 each branch also prefills its visible fields from
     * workoutItem's first, second or third count.
     */
    private void applyUnit(String candidateUnit) {
        if (candidateUnit.equals("分钟")) {
            weightLayout.setVisibility(View.VISIBLE);
            weightLabel.setText("时间");
            repsLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);

            if (startMode == 2) {
                weightInput.setText(Integer.toString(workoutItem.getThirdCount()));
            }
        } else if (candidateUnit.equals("公斤*次/组*组")) {
            weightLayout.setVisibility(View.VISIBLE);
            weightLabel.setText("公斤");
            repsLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);

            if (startMode == 2) {
                weightInput.setText(Integer.toString(workoutItem.getFirstCount()));
                repsInput.setText(Integer.toString(workoutItem.getSecondCount()));
                groupInput.setText(Integer.toString(workoutItem.getThirdCount()));
            }
        } else if (candidateUnit.equals("次/组*组")) {
            weightLayout.setVisibility(View.GONE);
            repsLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);

            if (startMode == 2) {
                repsInput.setText(Integer.toString(workoutItem.getSecondCount()));
                groupInput.setText(Integer.toString(workoutItem.getThirdCount()));
            }
        }
    }

    private void setupTypeItemClick() {
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item is a map from loadWorkoutTypes; "id" and "typename" are read back from
                // it.
                HashMap<String, Object> item = (HashMap<String, Object>) typeList.getItemAtPosition(position);
                typeId = ((Integer) item.get("id")).intValue();
                String typeString = (String) item.get("typename");
                typeText.setText(typeString);
                typeList.setVisibility(ListView.GONE);

                // Looks up the type's first sport, whose name stands in until the user picks from
                // the name list.
                String workoutName = getWorkoutName(typeId).getSportName();

                // Only a first sport named "标准俯卧撑" gets the reps and group layout; every other
                // type is set to the "分钟" layout.
                if (workoutName.equals("标准俯卧撑")) {
                    weightLabel.setText("公斤");
                    weightLayout.setVisibility(View.GONE);
                    repsLayout.setVisibility(View.VISIBLE);
                    groupLayout.setVisibility(View.VISIBLE);
                    unit = "次/组*组";
                } else {
                    weightLayout.setVisibility(View.VISIBLE);
                    weightLabel.setText("分钟");
                    repsLayout.setVisibility(View.GONE);
                    groupLayout.setVisibility(View.GONE);
                    unit = "分钟";
                }

                // The id set below is computed rather than read from a sport: typeId 3 gives
                // 30001. Calories are not updated here and keep the value from the previous
                // selection.
                nameText.setText(workoutName);
                // default to the first workout of the selected type
                workoutNameId = 10000 * typeId + 1;

                // Rebuilds the name list for the new type; loadWorkoutNames queries the DAO again
                // and replaces workoutNames once more.
                SimpleAdapter nameListAdapter = new SimpleAdapter(
                        getBaseContext(),
                        loadWorkoutNames(typeId),
                        R.layout.activity_workout_item,
                        new String[]{"name"},
                        new int[]{R.id.workout_type_name});

                nameList.setAdapter(nameListAdapter);
            }
        });
    }

    private void setAddClickListener() {
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Checks run in order and stop at the first empty field. For "分钟" only the weight
                // field is checked. For "公斤*次/组*组" weight is checked first, then reps and groups,
                // and for other units only reps and groups are checked.
                if (unit.equals("分钟")) {
                    if (weightInput.getText().toString().isEmpty()) {
                        AppUtils.showToast(AddWorkoutActivity.this, R.string.show_guige);
                        return;
                    }
                } else if (unit.equals("公斤*次/组*组") && weightInput.getText().toString().isEmpty()) {
                    AppUtils.showToast(AddWorkoutActivity.this, R.string.show_guige_kg);
                    return;
                } else if (repsInput.getText().toString().isEmpty()) {
                    AppUtils.showToast(AddWorkoutActivity.this, R.string.show_cizu);
                    return;
                } else if (groupInput.getText().toString().isEmpty()) {
                    AppUtils.showToast(AddWorkoutActivity.this, R.string.show_zu);
                    return;
                } else {

                    // Reached only when reps and groups are both filled. For example, calories 330
                    // with reps 12 and groups 3 gives 330 / 100.0 * 12 * 3 = 118.8.
                    totalCalories = calories / 100.0 * Integer.parseInt(repsInput.getText().toString()) * Integer.parseInt(groupInput.getText().toString());
                }

                // Mode 2 edits the existing record; any other mode adds a new one.
                if (startMode == 2) {
                    updateWorkout(getBaseContext());
                } else {
                    submitWorkout(getBaseContext());
                }
            }
        });
    }

    private void setDeleteClickListener() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Deletes the record named by recordId and closes the screen after either outcome,
                // showing a toast for success or failure.
                WorkoutRecordRepository.getInstance().deleteRecord(recordId, getBaseContext(), new WorkoutRecordListCallback() {
                    @Override
                    public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) {
                        Log.d("TAG", "delete_workout_success");
                        AppUtils.showToast(getBaseContext(), R.string.delete_workout_success);
                        finish();
                    }

                    @Override
                    public void onError(ResultStatus status) {
                        Log.d("TAG", "delete_workout_fail");
                        AppUtils.showToast(getBaseContext(), R.string.delete_workout_fail);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Joins the inputs with "*". Weight 20, reps 12 and groups 3 give "20*12*3"; an empty weight
     * gives "12*3", and empty reps and groups give just the weight, such as "45".
     */
    private void submitWorkout(final Context context) {
        String weightString = weightInput.getText().toString();
        String repsString = repsInput.getText().toString();
        String groupString = groupInput.getText().toString();

        String items = weightString + "*" + repsString + "*" + groupString;

        if (weightString.equals("")) {
            items = repsString + "*" + groupString;
        }
        // Applied after the weight check, so if all three fields are empty the result is the empty
        // weight string.
        if (repsString.equals("") && groupString.equals("")) {
            items = weightString;
        }

        // recordId is 0 here unless mode 2 set it.
        WorkoutItem item = new WorkoutItem(recordId, workoutNameId, items);
        // The record is keyed by the cached user's id and the start of today.
        int uid = RunningDataCache.getInstance(context, null).getUserInfo(context).getUid();

        WorkoutRecord record = new WorkoutRecord(uid, AppUtils.getTodayStartMillis(), item);

        // The screen finishes only on success; on failure it stays open so the user can retry.
        WorkoutRecordRepository.getInstance().addRecord(record, context, new WorkoutRecordListCallback() {
            @Override
            public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) {
                Log.d("AddWorkoutActivity:", "SuccessHandler: add workout success");
                AppUtils.showToast(context, R.string.add_workout_success);
                AddWorkoutActivity.this.finish();
            }

            @Override
            public void onError(ResultStatus status) {
                Log.d("AddWorkoutActivity:", "FailureHandler: add workout fail");
                AppUtils.showToast(context, R.string.add_workout_fail);
            }
        });
    }

    private void configureViews() {
        Intent intent = getIntent();
        // A missing extra yields 0, which is treated as add mode.
        startMode = intent.getIntExtra("start_add_workout_activity", 0);

        // mode 2: opened to modify an existing workout
        if (startMode == 2) {
            // Mode 2 requires this serializable extra; every line below dereferences workoutItem.
            workoutItem = (CalorieConsumeFragment.WorkoutItem) intent.getSerializableExtra("modify_workout_item");
            recordId = workoutItem.getRecordId();
            nameIndicator.setVisibility(ImageView.GONE);
            typeIndicator.setVisibility(ImageView.GONE);
            setTitle(R.string.modify_workout);

            addButton.setText(R.string.confirm_modify_workout);

            deleteButton.setVisibility(Button.VISIBLE);

            int sportId = workoutItem.getSportId();
            // The type id is taken from the sport record so its name can be shown in the type row.
            int workoutTypeId = SportsFoodDao.getInstance().getSportById(sportId, getBaseContext()).getSportType();
            String workoutUnit = getUnit(sportId);
            String workoutNameString = workoutItem.getName();
            String workoutTypeString = getTypeName(workoutTypeId);
            typeText.setText(workoutTypeString);
            nameText.setText(workoutNameString);
            // Disabled rows do not fire their click listeners, so type and sport cannot be changed
            // while editing.
            typeLayout.setEnabled(false);
            nameLayout.setEnabled(false);
            unit = workoutUnit;
            // Runs after workoutItem is set, which applyUnit needs in order to prefill the counts.
            applyUnit(unit);
        } else {
            // Add mode fills both lists up front; edit mode gives them no adapters.
            SimpleAdapter typeListAdapter = new SimpleAdapter(
                    this,
                    loadWorkoutTypes(),
                    R.layout.activity_workout_item,
                    new String[]{"typename"},
                    new int[]{R.id.workout_type_name});

            typeList.setAdapter(typeListAdapter);

            // The name list is preloaded for type 2 before any type is chosen; the name row text
            // is not set here.
            typeId = 2;
            SimpleAdapter nameListAdapter = new SimpleAdapter(
                    getBaseContext(),
                    loadWorkoutNames(typeId),
                    R.layout.activity_workout_item,
                    new String[]{"name"},
                    new int[]{R.id.workout_type_name});

            nameList.setAdapter(nameListAdapter);
        }
    }

    /**
     * Must run after initViews, since every listener is attached to a field that initViews finds.
     */
    private void setupListeners() {
        setupTypeToggle();
        setupNameToggle();
        setInputFocusListeners();
        setupNameItemClick();
        setupTypeItemClick();
        setupAddButton();
        setupDeleteButton();
    }

    private void setupAddButton() {
        setAddClickListener();
    }

    private void setupDeleteButton() {
        setDeleteClickListener();
    }

    /**
     * Builds the items string the same way as submitWorkout; only the items of record recordId are
     * sent, and sport and date are left unchanged.
     */
    private void updateWorkout(final Context context) {
        String weightString = weightInput.getText().toString();
        String repsString = repsInput.getText().toString();
        String groupString = groupInput.getText().toString();

        String items = weightString + "*" + repsString + "*" + groupString;

        if (weightString.equals("")) {
            items = repsString + "*" + groupString;
        }
        if (repsString.equals("") && groupString.equals("")) {
            items = weightString;
        }

        // On success the screen closes; on failure it stays open with a toast.
        WorkoutRecordRepository.getInstance().updateRecordItems(recordId, items, context, new WorkoutRecordListCallback() {
            @Override
            public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) {
                Log.d("AddWorkoutActivity:", "update workout success");
                AppUtils.showToast(context, R.string.update_workout_success);
                finish();
            }

            @Override
            public void onError(ResultStatus status) {
                Log.d("AddWorkoutActivity:", "update workout fail");
                AppUtils.showToast(context, R.string.update_workout_fail);
            }
        });
    }

    /**
     * Order matters: the layout must be set before views are found, defaults must precede
     * configureViews, and listeners need the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_workout);

        initDefaults();
        initViews();
        setupListeners();
    }
}
