/*
 * Builds a horizontally scrolling strip of banner images from the cached page-banner data, once,
 * in the constructor. Each banner becomes one screen-wide ImageView of fixed height that shows the
 * default image until AdImageLoader calls back with the bitmap. Tapping a banner opens the game
 * details screen with that banner's game, image and packet ids. The view has no refresh method, so
 * it shows whatever the cache held at construction.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.mibetia.gamecenter.activity.GameDetailsActivity;
import cn.mibetia.gamecenter.api2.AdImageLoader;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.model.BannerItem;
import cn.mibetia.gamecenter.response.PageBannerResponse;
import cn.mibetia.gamecenter.util.DensityUtil;

/**
 * 广告轮播：缓存中的轮播图横向排列，点击打开对应游戏的详情
 */
public class SlideshowView extends HorizontalScrollView {

	/**
	 * Banner height in dp, turned into pixels for this device in the constructor.
	 */
	public static final int HEIGHT_DP = 140;

	public SlideshowView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
		// A HorizontalScrollView takes a single direct child, so every banner goes into this one
		// horizontal row.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
		PageBannerResponse banners = DataCache.getInstance().getPageBanner(context);
		// With no response or no list, the empty row stays attached and the view shows nothing.
		if (banners == null || banners.getBannerList() == null) {
			return;
		}
		// Each banner is as wide as the screen, so on a 1080-pixel screen every image is 1080
		// pixels wide and one banner fills the view.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = DensityUtil.dip2px(context, HEIGHT_DP);
		for (final BannerItem item : banners.getBannerList()) {
			final ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Placeholder stays if the loader never calls back.
			image.setImageDrawable(GameCenterSdk.getDefaultImage(context));
			row.addView(image, new LinearLayout.LayoutParams(width, height));
			// The game id is turned into the String tag by concatenation with an empty string;
			// image and item are final so the callbacks below can use them.
			AdImageLoader.getInstance().loadImage(context, "" + item.getGameid(), item.getImageUrl(),
					new AdImageLoader.ImageLoadCallback() {
						@Override
						public void onImageLoaded(String tag, String url, Bitmap bitmap) {
							image.setImageBitmap(bitmap);
						}
					});
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GameDetailsActivity.start(getContext(), item.getGameid(), item.getImageId(), item.getPacketid());
				}
			});
		}
	}
}
