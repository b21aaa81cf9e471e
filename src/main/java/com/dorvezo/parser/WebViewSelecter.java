/*
 * Shows tab titles in a popup, six per page, and pages through them on vertical swipes. Clicks on
 * a title or its close icon are forwarded to the EventListener by index. The caller's title list
 * is shared, and closing an item removes its title from it. The constructor inflates the view and
 * fills the first page. show creates the popup once, and dismiss clears it so show works again.
 */
package com.dorvezo.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvezo.R;

import java.util.ArrayList;

public class WebViewSelecter implements View.OnTouchListener {


	/**
	 * updateItems addresses child views 0 to 5, so the inflated layout needs at least this many
	 * item children.
	 */
	private static final int ITEM_COUNT_PER_SCREEN = 6;
	private Context mContext;
	/**
	 * The list is kept without copying, so removals on close also change the caller's list.
	 */
	private ArrayList<String> mTitles;
	private ViewGroup mView;
	private EventListener mListener;
	private PopupWindow mPopup;
	private int mCurrentScreen;
	/**
	 * Holds the Y coordinate of the last touch-down.
	 */
	private float mStartPosX = 0.0f;

	public interface EventListener {
		void onItemClose(int index);
		void onItemSelect(int index);
		void onaddTab();
	}

	/* Create view */
	public WebViewSelecter(Context ctx, ArrayList<String> titles) {
		mContext = ctx;
		mTitles = titles;
		mCurrentScreen = 0;
		mView = createView();
		updateItems();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		// With six or fewer titles there is only one page, so touches are not consumed.
		if (mTitles.size() <= ITEM_COUNT_PER_SCREEN) {
			return false;
		}

		// Decide if we should move the screen
		boolean bMove = false;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mStartPosX = ev.getY();

		} else if (MotionEvent.ACTION_UP == ev.getAction()) {

			// A drag of more than 25 pixels downward goes back a page and more than 25 upward goes
			// forward; smaller moves change nothing.
			if (ev.getY() - mStartPosX > 25) {
				// Move to previous screen
				mCurrentScreen--;
				bMove = true;

			} else if (ev.getY() - mStartPosX < -25) {
				// Move to next screen
				mCurrentScreen++;
				bMove = true;
			}
		}

		// Calculate the actual page
		if (bMove) {
			// Index of the last screen, 0 means a single screen
			int maxScreen = 1;
			if (mTitles.size() > 0) {
				// Index of the last page, e.g. 13 titles give (13 - 1) / 6 = 2, so pages 0 to 2.
				maxScreen = (mTitles.size() - 1) / ITEM_COUNT_PER_SCREEN;
			}
			if (mCurrentScreen > maxScreen) {
				mCurrentScreen = maxScreen;
			}
			if (mCurrentScreen < 0) {
				mCurrentScreen = 0;
			}
			mStartPosX = 0.0f;
			updateItems();
			// Returning true consumes the touch-up that triggered the page change.
			return true;
		}
		return false;
	}

	public void setEventListener(EventListener listener) {
		mListener = listener;
	}


	public View getView() {
		return mView;
	}

	/* Create the view for the select tab PopupWindow */
	private ViewGroup createView() {
		// inflate view
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup webThumbContainer = (ViewGroup)inflater.inflate(R.layout.select_webview, null);
		webThumbContainer.getBackground().setAlpha(75);
		
		// prepare item view(s)
		for (int idxView=0; idxView<webThumbContainer.getChildCount(); idxView++) {
			final ViewGroup item = (ViewGroup)webThumbContainer.getChildAt(idxView);
			
			ImageView webImage = (ImageView)item.findViewById(R.id.close);
			webImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mListener == null) {
						return;
					}

					// The tag holds the title's absolute index set by updateItems, and the modulo
					// finds its slot on the page, e.g. index 8 is slot 2.
					int curIdx = (Integer)v.getTag();
					ViewGroup itemView = (ViewGroup)mView.getChildAt(curIdx % ITEM_COUNT_PER_SCREEN);
					itemView.setVisibility(View.INVISIBLE);
					// Later titles shift down by one index; the visible slots keep their current
					// tags until updateItems runs again.
					mTitles.remove(curIdx);
					mListener.onItemClose(curIdx);
				}

			});
			// Close icons also get the swipe listener so that drags starting on them still page.
			webImage.setOnTouchListener(this);
			
			final View webTitle = item.findViewById(R.id.selectwebviewitem_title);
			// The slot index is only the starting tag; updateItems replaces it with the absolute
			// title index.
			webTitle.setTag(idxView);
			webTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					mListener.onItemSelect((Integer) v.getTag());
				}

			});
		}
		
		webThumbContainer.setOnTouchListener(this);
		 
		return webThumbContainer;
	}

	private void setItemsVisibility(int visibility) {
		for (int idx=0; idx<mView.getChildCount(); idx++) {
			ViewGroup item = (ViewGroup)mView.getChildAt(idx);
			item.setVisibility(visibility);
		}
	}
 
	public void updateItems() {

		// Hiding every slot first leaves the slots past the last title hidden on a partial final
		// page.
		setItemsVisibility(View.INVISIBLE);

		// show the items of the current screen
		int startPos = mCurrentScreen * ITEM_COUNT_PER_SCREEN;
		// E.g. page 2 with 13 titles gives start 12 and end min(13, 18) = 13, so one slot is
		// shown.
		int endPos = Math.min(mTitles.size(), startPos + ITEM_COUNT_PER_SCREEN);
	
		for (int curPos=startPos; curPos<endPos; curPos++) {
			int index = curPos - startPos;
			ViewGroup item = (ViewGroup)mView.getChildAt(index);
			item.setVisibility(View.VISIBLE);
			TextView title = (TextView)item.findViewById(R.id.selectwebviewitem_title);
			title.setText(mTitles.get(curPos));
			title.setTag(curPos);

			ImageView webImage = (ImageView)item.findViewById(R.id.close);			
			webImage.setTag(curPos);
		}
	}

	public boolean isShow() {
		// Showing is tracked only by whether a popup exists; dismiss resets it to null.
		return (mPopup != null);
	}

	@SuppressLint("NewApi")
	public static Point screenSize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		//For old versions of Android
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return new Point(display.getWidth(), display.getHeight());
		}
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public void show(View anchor) {
		// Repeated calls while the popup is shown do nothing.
		if (mPopup != null) {
			return;
		}
		// Calculate pop-up view size
		Point screenSize = screenSize(mContext);

		// The popup takes half the screen width and the full screen height.
		mPopup = new PopupWindow(mView, screenSize.x / 2, screenSize.y);
		mPopup.setAnimationStyle(R.style.ltr);
		// Shifts the drop-down up by the root view's top offset.
		int offsetY = -anchor.getRootView().getTop();
		mPopup.showAsDropDown(anchor, 0, offsetY);
	}

	public void dismiss() {
		if (mPopup != null) {
			mPopup.dismiss();
			mPopup = null;
		}
	}

}
