/*
 * Shows today's step ranking for the current user's gym. On start it reads the user's step record
 * for today and uploads it if one exists, then fetches the gym's top list; the list is fetched
 * whether the upload succeeds or fails. The fetched list is kept in topUsers and drawn by
 * TopUserAdapter. The adapter's first row is built from the cached user info and selfRecord, and
 * the other rows are the ranked users. The progress bar is hidden once the ranking request ends,
 * on success or on error.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.StepRankListCallback;
import com.taltalia.coach.Gym;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.StepRecordListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StepRankUser;
import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.User;
import com.taltalia.storage.ImageFiles;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class StepTopActivity  extends CommonActionBarActivity {
	
	/**
	 * Null until the ranking arrives. While it is null the adapter reports zero rows, so not even
	 * the self row is drawn before the first successful fetch.
	 */
	private ArrayList<StepRankUser> topUsers;
	
	/**
	 * Today's record for the current user, or null when the repository has none. The self row then
	 * shows a count of 0, and no upload is attempted.
	 */
	StepRecord selfRecord;
	
	private ListView userList; 
	
	private void loadRanking() {
		final Context context = getBaseContext();
		// The start of today in milliseconds selects which day's record is read, so only today's
		// steps are uploaded and shown.
		selfRecord = StepRepository.getInstance().getCurrentStepRecord(
			AppUtils.getTodayStartMillis(), context);
		if (selfRecord != null) {
			StepRepository.getInstance().uploadStepRecord(selfRecord, context, new StepRecordListCallback() {
				@Override
				public void onStepRecordList(ArrayList<StepRecord> stepRecordList) {
					loadTopUsers();
				}
				@Override
				public void onError(ResultStatus status) {
					// On upload failure the ranking is still fetched, without today's latest own
					// count.
					AppUtils.showToast(getBaseContext(), R.string.str_err_network_failure);				
					loadTopUsers();
				}
			});
		} else {
			loadTopUsers();
		}
	}
	
	/**
	 * Uses the gym id from the cached gym info. On success the whole list is replaced and the
	 * adapter is notified, so every row is rebuilt from the new data.
	 */
	private void loadTopUsers() {
		final Context context = getBaseContext();
		Gym gym = RunningDataCache.getInstance(context, null).getGymInfo(context);
		StepRepository.getInstance().fetchStepTops(gym.getId(), context, new StepRankListCallback() {

			@Override
			public void onStepRankList(ArrayList<StepRankUser> users) {
				topUsers = users;
				topAdapter.notifyDataSetChanged();
				hideProgress();
			}
			
			@Override
			public void onError(ResultStatus status) {
				hideProgress();
				AppUtils.showToast(getBaseContext(), R.string.str_err_network_failure);						
			}
		});
	}
	
	private void hideProgress() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.step_top_progress);
		progress.setVisibility(View.GONE);		
	}
	
	/**
	 * Appends a width query to the avatar URL so the image is requested at the 38dp row size in
	 * pixels. For example, at a density of 3 this gives "?imageView2/0/w/114". The cast truncates
	 * any fractional pixel.
	 */
	private String buildAvatarSuffix() { 
		int avatarWidth = (int)AppUtils.dpToPx(38f, getBaseContext());
		return "?imageView2/0/w/" + avatarWidth;		
	}
	
	/**
	 * Compares the id with the uid of the cached user info. The adapter uses this to highlight the
	 * user's own entry inside the ranked list.
	 */
	private boolean isCurrentUser(int userId) {     
		RunningDataCache cache = RunningDataCache.getInstance(this, null);
        int uid = cache.getUserInfo(this).getUid();
		return (uid == userId);
	}
	
	/**
	 * With an active member card at the current time, this returns the formatted rank when userId
	 * is found in topUsers, or the not-top text when it is not. Without an active card it returns
	 * the not-in text whatever the rank. It relies on topUsers being non-null, which holds because
	 * the self row that calls it is only drawn after the list arrives.
	 */
	public String getOrderText(int userId) {
		RunningDataCache cache = RunningDataCache.getInstance(getBaseContext(), null);
		if (MemberCardModule.findActiveCard(cache.getMemberCards(getBaseContext()),
				AppUtils.getCurrentTimeMillis()) != null) {
			for (StepRankUser user : topUsers) {
				if (user.getUserId() == userId) {
					return String.format(
						getString(R.string.top_user_order_cn), Integer.toString(user.getOrder()));
				}
			}
			return getString(R.string.top_user_not_top);
		} else {
			return getString(R.string.top_user_order_not_in);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_step_top);
		setBackText(R.string.per_day);
		setTitle(R.string.today_step);
		userList =(ListView)findViewById(R.id.step_top_user_list);
		// The adapter is attached before loadRanking starts, so the fetch callback can always
		// notify it.
		topAdapter =  new TopUserAdapter();
		userList.setAdapter(topAdapter);

		loadRanking();
	}
	
	private TopUserAdapter topAdapter;

	// Row 0 shows the current user; the ranked users follow.
	private class TopUserAdapter extends BaseAdapter {
		/**
		 * Inflates a fresh view on every call and never reuses a recycled one. The avatar and name
		 * come from the cached user rather than from the ranked list.
		 */
		private View buildSelfView(ViewGroup parent) {
			final Context context = getBaseContext();
			LayoutInflater inflater = LayoutInflater.from(context);		
			View view = inflater.inflate(R.layout.step_top_user_element_self, parent, false);
			RunningDataCache cache = RunningDataCache.getInstance(context, null);
			ImageLoader imageLoader = ImageLoader.getInstance();
			CircularImageView headView = (CircularImageView) view.findViewById(R.id.step_top_self_head);
                        User user = cache.getUserInfo(context);
                        imageLoader.display(user.getImagePath(), user.getImg() , context, headView);
			TextView nickView = (TextView) view.findViewById(R.id.step_top_self_nickname);
			nickView.setText(user.getNickname());
			TextView orderView = (TextView) view.findViewById(R.id.step_top_self_order);
			orderView.setText(getOrderText(user.getUid()));
			TextView stepCount = (TextView) view.findViewById(R.id.step_top_self_count);
			stepCount.setText(Integer.toString((selfRecord != null) ? selfRecord.getCount() : 0));
			return view;			
		}
		
		private View buildUserView(ViewGroup parent, StepRankUser user) {
			final Context context = getBaseContext();
			LayoutInflater inflater = LayoutInflater.from(context);		
			View view = inflater.inflate(R.layout.step_top_user_element, parent, false);
			TextView orderView = (TextView) view.findViewById(R.id.step_top_order);
			orderView.setText(Integer.toString(user.getOrder()));
			ImageLoader imageLoader = ImageLoader.getInstance();
			CircularImageView headView = (CircularImageView) view.findViewById(R.id.step_top_head);
			String imageUrl = user.getImageUrl();
                        // A missing or blank URL falls back to the bundled placeholder image
                        // instead of starting a download.
                        if (imageUrl == null || imageUrl.trim().isEmpty()) {
				headView.setImageResource(R.mipmap.mei_login);
			} else {
                                // The same suffixed URL is used for both the local cache path and
                                // the download, so the cached file matches the requested avatar
                                // size.
                                imageLoader.displayDefault(ImageFiles.getImagePathForUri(context, user.getImageUrl() + buildAvatarSuffix()), 
                                    user.getImageUrl() + buildAvatarSuffix(), context, headView);
			}
			TextView nickView = (TextView) view.findViewById(R.id.step_top_nickname);
			nickView.setText(user.getName());
			TextView stepCount = (TextView) view.findViewById(R.id.step_top_count);
			stepCount.setText(Integer.toString(user.getCount()));
			int countColor;
			if (isCurrentUser(user.getUserId())) {
				countColor = AppUtils.getColor(R.color.per_day_body_problem, StepTopActivity.this);
				orderView.setTextColor(countColor);
				nickView.setTextColor(countColor);
			} else {
				countColor = AppUtils.getColor(R.color.sign_top_user_detail_text, StepTopActivity.this);
				orderView.setTextColor(countColor);
				nickView.setTextColor(countColor);
				countColor = AppUtils.getColor(R.color.main_color, StepTopActivity.this);
			}
			stepCount.setTextColor(countColor);
			return view;	
		}
				
		@Override
		public int getCount() {
			// The extra row is the current user's own row at position 0.
			return (topUsers == null) ? 0 : topUsers.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The self row has no StepRankUser, so ranked users are shifted by one. Position 3,
			// for example, maps to topUsers index 2.
			if (position == 0) return null;
			return topUsers.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			if (position == 0) return 0;
			// The rank order serves as the row id.
			return topUsers.get(position - 1).getOrder();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return buildSelfView(parent);
			}
			return buildUserView(parent, (StepRankUser)getItem(position));
		}

	}

}
