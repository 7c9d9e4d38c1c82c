/*
 * A frame that stacks three full-size image views: the content image stretched with FIT_XY, a
 * highlight layer, and a nine-patch border on top. As a touch listener it swaps the highlight
 * layer's background between a pressed and a released image. That happens only once this object is
 * set as some view's touch listener.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.mibetia.gamecenter.util.ImageLoader;

public class TouchImageLayout extends FrameLayout implements View.OnTouchListener {

	private ImageView imageView;
	private ImageView highlightView;
	/**
	 * The context is kept so onTouch can load the highlight drawables.
	 */
	private Context context;

	public TouchImageLayout(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}

	public ImageView getImageView() {
		return imageView;
	}

	@SuppressWarnings("deprecation")
	private void initViews(Context context) {
		// One params object is shared by all three children and by the frame itself.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// image
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(params);
		addView(imageView);
		// high light image
		highlightView = new ImageView(context);
		highlightView.setLayoutParams(params);
		// The highlight layer starts with no background, so nothing covers the image until the
		// first press.
		addView(highlightView);
		// frame above the image
		ImageView frameView = new ImageView(context);
		frameView.setLayoutParams(params);
		frameView.setBackgroundDrawable(ImageLoader.getDrawable(context,"ewangamecentersdk/ewan_gamelist_above.9.png"));
		addView(frameView);
		setLayoutParams(params);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN shows the overlay, UP or CANCEL clears it. Any other action leaves it as it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			highlightView.setBackgroundDrawable(ImageLoader.getDrawable(
					context,"ewangamecentersdk/ewan_halftranslate.9.png"));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			highlightView.setBackgroundDrawable(ImageLoader.getDrawable(
					context, "ewangamecentersdk/ewan_fulltranslate.9.png"));
		}
		// Returning false leaves the event unconsumed, so the touched view's own click handling
		// still runs.
		return false;
	}
}
