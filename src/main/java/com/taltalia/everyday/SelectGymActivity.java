/*
 * Lists gyms so the user can pick one. The user's own gyms are fetched first and put at the top,
 * then the other gyms are fetched and appended. Tapping a row stores that gym as this user's
 * selection and redraws the list. Confirm needs a positive current gym id, loads its member cards
 * and returns RESULT_OK; back returns RESULT_CANCELED. gyms backs the adapter, and the size of
 * myGyms tells how many leading rows get the member badge. Entries with a blank name, image or
 * location are dropped.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.Gym;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.GymListCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.coach.MemberCard;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class SelectGymActivity extends CommonActionBarActivity {

  private ListView gymListView;
  private ImageView defaultBackground;
  /**
   * List the adapter shows: own gyms at index 0 onward, then the other gyms.
   */
  private ArrayList<Gym> gyms;
  /**
   * Its size is how many leading rows of gyms get the member badge.
   */
  private ArrayList<Gym> myGyms;
  private ArrayList<Gym> allGyms;
  /**
   * Id of the current user, read once in onCreate; used to store the selection and to mark the
   * selected row.
   */
  private int userId;

  private GymListAdapter adapter;
  private ImageView loadingView;
  private AnimationDrawable loadingAnimation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_gym);
    // Order matters: the loading view must exist before loadMyGyms starts it, and gyms must exist
    // before loadGyms, whose adapter update filters it.
    initLoadingView();
    initMode();
    loadUserId();
    initGymList();
    loadGyms();
    loadGymLists();
  }

  private void initLoadingView() {
    loadingView = findViewById(R.id.iv_animation_loading);
    loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
  }
  private void initMode() {
    // The "mine_gym" extra defaults to 0; only the value 2 switches to the my-gym titles.
    boolean edit = getIntent().getIntExtra("mine_gym", 0) == 2;
    if (edit) {
      showMyGymTitle();
    } else {
      showSelectGymTitle();
    }
  }

  private void loadUserId() {
    User user = UserService.getInstance().getCurrentUser(getBaseContext());
    userId = user.getUid();
  }

  private void initGymList() {
    gyms = new ArrayList<>();
  }

  private void loadGyms() {
    initDefaultBackground();
    initListView();
  }

  private void setSubtitleRes(int resId) {
    setBackText(resId);
  }
  private void showMyGymTitle() {
    setTitleRes(R.string.text_title_mine_gym);
    setSubtitleRes(R.string.my_per_day);
  }

  private void setConfirmTextRes(int resId) {
    setConfirmText(resId);
  }
  private void showSelectGymTitle() {
    setTitle(R.string.text_title_select_gym);
    // Only this mode sets the confirm text; my-gym mode sets the back text instead.
    setConfirmTextRes(R.string.text_try_confirm);

  }

  private void setTitleRes(int resId) {
    setTitle(resId);
  }

  private void loadGymLists() {
    loadMyGyms();
  }
  private void initListView() {
    gymListView = findViewById(R.id.lv_select_gym);
    // updateAdapter shows the empty-state background for the still-empty list; showGymList then
    // hides it, so the placeholder does not appear while loading.
    showGymList();
  }

  private void initDefaultBackground() {
    defaultBackground = findViewById(R.id.iv_default_background);
    setBackgroundVisibility(View.GONE);
  }

  private void setBackgroundVisibility(int visibility) {
    defaultBackground.setVisibility(visibility);
  }

  private void loadMyGyms() {
    showLoading();
    // Reset first, so if the fetch fails the badge count is 0 and no row is marked as a member.
    myGyms = new ArrayList<>();
    GymRepository.getInstance().fetchMyGyms(this, new GymListCallback() {
      @Override
      public void onError(ResultStatus result) {
        AppUtils.showError(SelectGymActivity.this, result);
        // A failed own-gym fetch still loads the other gyms.
        loadAllGyms();
      }

      @Override
      public void onGymList(ArrayList<Gym> ownGyms) {
        myGyms = filterValidGyms(ownGyms);
        gyms.addAll(0, myGyms);

        // the other gyms are fetched after the user's own gyms
        loadAllGyms();
      }
    });
  }

  /**
   * Second fetch. On error the spinner stops and the list keeps whatever own gyms it has. On
   * success the other gyms are appended after them; for example, with 2 own gyms and 3 others,
   * rows 0 and 1 get the badge and rows 2 to 4 do not.
   */
  private void loadAllGyms() {
    allGyms = new ArrayList<>();
    GymRepository.getInstance().fetchOtherGyms(getBaseContext(), new GymListCallback() {
      @Override
      public void onError(ResultStatus result) {
        hideLoading();
        updateAdapter();
        AppUtils.showError(SelectGymActivity.this, result);
      }

      @Override
      public void onGymList(ArrayList<Gym> otherGyms) {
        allGyms = otherGyms;
        gyms.addAll(allGyms);
        hideLoading();
        updateAdapter();
      }
    });
  }

  private void showLoading() {
    loadingAnimation.start();
    loadingView.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    loadingView.setVisibility(View.GONE);
    loadingAnimation.stop();
  }

  private void showGymList() {
    updateAdapter();
    setBackgroundVisibility(View.GONE);
  }

  private void updateAdapter() {
    // Filtering removes entries from the shared list in place; own gyms were filtered before they
    // were added, so the membership badge's count by myGyms size still holds.
    gyms = filterValidGyms(gyms);
    if (adapter == null) {
      adapter = new GymListAdapter();
      gymListView.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
    // The placeholder shows only when no gym is left after filtering.
    setBackgroundVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onBack(View view) {
    // The sign-up screen only acts on RESULT_OK for this request, so backing out leaves the user
    // there.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public void onConfirm(View view) {
    // An id of 0 or less means nothing is chosen, and a toast asks for a choice. Otherwise member
    // cards are fetched and both outcomes return RESULT_OK, since the card list is not used here.
    int currentGymId = GymRepository.getInstance().getCurrentGymId(getBaseContext());
    if (currentGymId > 0) {
      MemberCardModule.getInstance().fetchMemberCards(currentGymId, this,
              new PlanListCallback() {
        @Override
        public void onError(ResultStatus result) {
          setResult(Activity.RESULT_OK);
          finish();
        }

        @Override
        public void onPlanList(ArrayList<MemberCard> planList) {
          setResult(Activity.RESULT_OK);
          finish();
        }
      });
    } else {
      AppUtils.showToast(getBaseContext(), R.string.text_please_select_gym);
    }
  }

  private class GymListAdapter extends BaseAdapter {
    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
      int countGym = 0;
      if (gyms != null) {
        countGym = gyms.size();
      }
      return countGym;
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
      final Gym gym = gyms.get(position);
      GymViewHolder holder;
      if (convertView == null) {
        convertView = View.inflate(getBaseContext(), R.layout.item_select_gym_lv, null);
        holder = new GymViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (GymViewHolder) convertView.getTag();
      }
      holder.gymImage.setTag(gym.getImg());
      String imgPath = gym.getImgPath();
      String imgUrl = gym.getImg();

      if ((holder.gymImage.getTag() != null) && holder.gymImage.getTag().equals(gym.getImg())) {
        // Loads the image from its stored path or from the URL with a width suffix added.
        ImageLoader.getInstance().displayDefault(imgPath, imgUrl + getImageSuffix(),
                getBaseContext(), holder.gymImage);
      }

      // Falls back to the English name when the main name is empty.
      if (!gym.getName().isEmpty()) {
        holder.nameView.setText(gym.getName());
      } else {
        holder.nameView.setText(gym.getNameEn());
      }
      holder.locationView.setText(gym.getLocation());

      // the user's own gyms are at the start of the list
      int numMyGyms = myGyms.size();
      if (position < numMyGyms) {
        holder.memberBadge.setVisibility(View.VISIBLE);
      } else {
        holder.memberBadge.setVisibility(View.GONE);
      }

      // The row of the gym this user selected gets the selected mark.
      if (gym.getId() == GymRepository.getInstance().getSelectedGymId(userId, getBaseContext())) {
        holder.selectMark.setBackgroundResource(R.mipmap.selected_mark);
      } else {
        holder.selectMark.setBackgroundResource(R.drawable.gray_circle_1px);
      }

      // Saves this gym as the user's selection, then redraws so the selected mark moves to this
      // row.
      holder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          GymRepository.getInstance().setSelectedGymId(userId, gym.getId(), getBaseContext());
          updateAdapter();
        }
      });
      return convertView;
    }
  }

  class GymViewHolder {
    ImageView gymImage;
    TextView nameView;
    TextView locationView;
    TextView memberBadge;
    ImageView selectMark;
    RelativeLayout itemLayout;

    GymViewHolder(View convertView) {
    itemLayout = convertView.findViewById(R.id.rl_select_gym_item);
    gymImage = convertView.findViewById(R.id.iv_gym_image);
    nameView = convertView.findViewById(R.id.tv_gym_name);
    locationView = convertView.findViewById(R.id.tv_gym_location);
    memberBadge = convertView.findViewById(R.id.tv_gym_is_member);
    selectMark = convertView.findViewById(R.id.iv_gym_is_select);
    }
  }

  /**
   * Removes bad entries in place from the list passed in and returns that same list. A gym is
   * dropped when both names are blank after trimming, or its image or location is blank. i steps
   * back after each removal so the element that shifts into that index is checked. For example, in
   * [A, bad, B] the bad entry is removed, i goes back to 0 and the next pass checks B at index 1.
   */
  private ArrayList<Gym> filterValidGyms(ArrayList<Gym> list) {
    Gym thisGym = null;
    for(int i = 0; i < list.size(); i++) {
       thisGym = list.get(i);
       if (((TextUtils.isEmpty(thisGym.getName().trim())) && (TextUtils.isEmpty(thisGym.getNameEn()
       .trim()))) || TextUtils.isEmpty(thisGym.getImg().trim()) || TextUtils.isEmpty(thisGym
       .getLocation().trim())) {
         list.remove(i);
         i--;
       }
    }
    return list;
  }



  /**
   * Builds a width suffix from the pixel size of 100dp, for example "?imageView2/0/w/300" when
   * 100dp maps to 300 pixels.
   */
  private String getImageSuffix() {
    int maxSize = (int) AppUtils.dpToPx(100, getBaseContext());
    return "?imageView2/0/w/" + maxSize;
  }
}
