/*
 * Lists store goods from StoreRepository and opens each item's link when its row is tapped.
 * onCreate sets the title, binds the list and empty image, starts with an empty goods list, then
 * requests all goods. The adapter is created and attached only when the first result arrives;
 * later results just notify it. On error the empty image is shown, and the adapter also toggles
 * that image each time the list asks for its count. A tap first reports the click with the current
 * gym id, then starts a view intent for the link.
 */
package com.taltalia.everyday;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.GymRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StoreGoods;
import com.taltalia.coach.StoreRepository;
import com.taltalia.coach.GoodsListCallback;
import com.taltalia.storage.ImageFiles;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class StoreActivity extends CommonActionBarActivity {

	private ListView goodsList;
	/**
	 * Replaced as a whole by each successful response. The adapter reads this field directly
	 * rather than holding its own copy.
	 */
	private ArrayList<StoreGoods> goods;
	private GoodsAdapter goodsAdapter;
	/**
	 * Shown when the request fails or the fetched list is empty.
	 */
	private ImageView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport_shop);
		initViews();
		loadGoods();
	}

	private void initViews() {
		initTitle();
		initGoodsList();
		bindEmptyView();

	}

	private void loadGoods() {
		initGoodsData();
		requestGoods();
	}

	private void initTitle() {
		setTitle(R.string.sport_shop);
		setBackText(R.string.my_per_day);
	}

	private void initGoodsList() {
		bindGoodsList();
	}

	private void bindEmptyView() {
		emptyView = findViewById(R.id.iv_not_data);

	}

	private void setEmptyVisibility(int visibility) {
		emptyView.setVisibility(visibility);
	}

	private void initGoodsData() {
		goods = new ArrayList<StoreGoods>();
	}

	private void requestGoods() {
		Context context = getBaseContext();
		StoreRepository.getInstance().fetchAllGoods(context,
				new GoodsListCallback() {

					@Override
					public void onGoodsList(
							ArrayList<StoreGoods> storeGoodses) {

						// Only the field reference changes, so notifying the adapter is enough for
						// it to pick up the new list.
						goods = storeGoodses;
						refreshGoodsAdapter();
					}

					@Override
					public void onError(ResultStatus status) {
						setEmptyVisibility(View.VISIBLE);
					}
				});
	}

	private void bindGoodsList() {
		goodsList = findViewById(R.id.lv_goods);
	}

	private void refreshGoodsAdapter() {
		// Until the first response arrives the list has no adapter, so nothing is drawn and
		// getCount is never called.
		if (goodsAdapter == null) {
			goodsAdapter = new GoodsAdapter();
			goodsList.setAdapter(goodsAdapter);
		} else {
			goodsAdapter.notifyDataSetChanged();
		}
	}

	private class GoodsViewHolder {

		private ImageView icon;
		private TextView nameView;
		private TextView priceView;

		GoodsViewHolder(View view) {
			icon = view.findViewById(R.id.iv_goods_icon);
			nameView = view.findViewById(R.id.tv_goods_name);
			priceView = view.findViewById(R.id.tv_goods_price);
		}
	}

	private class GoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Besides returning the size, this sets the empty image's visibility, so the image
			// follows the data on every refresh.
			if (goods.size() > 0) {
				setEmptyVisibility(View.GONE);
				return goods.size();
			}
			setEmptyVisibility(View.VISIBLE);
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// getView indexes goods directly, so the item and id are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final StoreGoods goodsItem = goods.get(position);
			GoodsViewHolder holder = null;
			// Recycled rows keep their holder in the view tag, so the lookups in GoodsViewHolder
			// run only once per inflated row.
			if (convertView == null) {
				convertView = View.inflate(getBaseContext(),
						R.layout.item_store_godds_lv, null);
				holder = new GoodsViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GoodsViewHolder) convertView.getTag();
			}
			// Rows are recycled, so when the URL is empty the image the reused row last showed is
			// cleared.
			if (goodsItem.getImageUrl().isEmpty() == false) {
                            ImageLoader.getInstance().displayDefault(ImageFiles.getImagePathForUri(getBaseContext(),
                                    goodsItem.getImageUrl()), goodsItem.getImageUrl(), getBaseContext(), holder.icon);
			} else {
				holder.icon.setImageDrawable(null);
			}
			holder.nameView.setText(goodsItem.getName());
			holder.priceView.setText(String.format(
					StoreActivity.this.getString(R.string.text_store_goods_price),
					Integer.toString(goodsItem.getPrice())));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// The click is reported before the link opens, whether or not an activity can
					// handle it.
					StoreRepository.getInstance().clickGoods(
							GymRepository.getInstance().getCurrentGymId(getBaseContext()),
							goodsItem.getId(), getBaseContext());

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(goodsItem.getLink());
						intent.setData(uri);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}
	}
}
