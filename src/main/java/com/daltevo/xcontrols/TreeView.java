/*
 * Displays a tree of TreeViewItem objects as one custom view and handles its touch input. The view
 * holds only the root item and hands measuring, layout, drawing and hit testing down to it, each
 * call starting from the origin. init builds shared paints, icon bounds and pixel sizes that items
 * read back through the package-level getters. Touch runs a two-state machine: a down on an item
 * arms a delayed long-press check, movement past a slop distance disarms it, and an up delivers a
 * click unless the long press already fired. Selection is one item, which is expanded up to the
 * root, scrolled into view inside the nearest enclosing ScrollView and reported to a listener.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.daltevo.twoplayer2.R;

import java.util.HashMap;

public class TreeView extends ViewGroup {

    public TreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TreeView(Context context) {
        super(context);
        init();
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Saves the selection as a path of strings before the root rebuilds, then restores it by path,
     * so the selection survives even if item objects are replaced; with nothing selected the path
     * is null and is passed on as null.
     */
    public void refresh()
    {
        // If there is an existing item tree, apply the same pattern
        // of item selection after the data has been set.
        String[] selectionPath = getSelectionPath();
        if (rootItem != null) {
            rootItem.refresh();
        }
        setSelectionPath(selectionPath);
    }

    Paint selectedBrush;
    TextPaint selectedTextPaint;
    TextPaint textPaint;
    TextPaint disabledTextPaint;
    Paint seperatorPaint;
    int itemHeight = 24;
    /**
     * Icon edge in dp; init multiplies it by the density to get the square bounds shared by every
     * icon drawable.
     */
    int iconHeight = 32;
    int textHeight = 22;
    /**
     * Set in init to 48 dp rounded up, e.g. 96 pixels at density 2.0 or 72 at density 1.5.
     */
    int lineHeight;
    int itemPadding = 4;

    float densityScale;
    private float textDensityScale;

    /**
     * Scales by screen density, e.g. 32 dp at density 1.5 gives 48.0 pixels.
     */
    private float dpToPixels(int dp) {
        return dp * densityScale;
    }

    /**
     * Uses scaledDensity, which also carries the user's font scale setting.
     */
    private float spToPixels(float dp) {
        return dp * textDensityScale;
    }

    Drawable tvClosed;
    Drawable tvOpen;
    Drawable tvFolder;
    private Rect iconBounds;
    Point expandoSize;
    Point iconSize;

    int iconPadding;
    private int indent;

    int getIconPadding() {
        return iconPadding;
    }

    Point getExpandoSize() {    // Size of expando icon in pixels
        return expandoSize;
    }

    Point getIconSize() {       // Size of item icon in pixels.
        return iconSize;
    }

    int getIndent() {           // Indentation for each level
        return indent;
    }

    int getLineHeight() {       // Height of each item in pixels.
        return lineHeight;
    }

    /**
     * Caches one Drawable per resource id: the first request loads it and sets its bounds to
     * iconBounds, and later requests return that same instance, so all items using an id share one
     * drawable. iconBounds is set in init, so this needs init to have run.
     */
    public Drawable getIconDrawable(int iconResourceID) {

        Drawable result = iconDrawables.get(iconResourceID);
        if (result == null) {
            // Not in our cache - load it from resources
            result = getContext().getResources().getDrawable(iconResourceID);
            result.setBounds(iconBounds);
            iconDrawables.put(iconResourceID, result);
        }

        return result;
    }

    HashMap<Integer, Drawable> iconDrawables = new HashMap<Integer, Drawable>();

    /**
     * Reads the display densities first because every pixel size set below depends on them.
     */
    private void init() {
        // A ViewGroup skips onDraw unless told otherwise, and the items are painted there.
        setWillNotDraw(false);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        this.densityScale = displayMetrics.density;
        this.textDensityScale = displayMetrics.scaledDensity;

        selectedBrush = new Paint();
        selectedBrush.setColor(0x4080A0C0);
        selectedBrush.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);

        spToPixels(textHeight);
        // The text size used for all three paints comes from XControlUtilities; this local hides
        // the textHeight field for the rest of init.
        float textHeight = XControlUtilities.getLargeTextHeight(getContext());
        Typeface tf = Typeface.DEFAULT;

        textPaint.setTypeface(tf);
        textPaint.density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textHeight);

        disabledTextPaint = new TextPaint();
        disabledTextPaint.density = getResources().getDisplayMetrics().density;
        disabledTextPaint.setAntiAlias(true);
        disabledTextPaint.setColor(0xFF808080);

        disabledTextPaint.setTypeface(tf);
        disabledTextPaint.setTextSize(textHeight);

        selectedTextPaint = new TextPaint();
        selectedTextPaint.density = getResources().getDisplayMetrics().density;
        selectedTextPaint.setAntiAlias(true);
        selectedTextPaint.setColor(0xFF004080);
        selectedTextPaint.setTypeface(tf);
        selectedTextPaint.setTextSize(textHeight);

        // Square bounds from iconHeight, e.g. 64 by 64 pixels at density 2.0; every drawable below
        // and every cached icon is given these bounds.
        iconBounds = new Rect(0,0,
                                (int)dpToPixels(iconHeight), (int)dpToPixels(iconHeight));

        tvOpen = getContext().getResources().getDrawable(R.drawable.tv_open);
        tvOpen.setBounds(iconBounds);

        tvClosed = getContext().getResources().getDrawable(R.drawable.tv_closed);
        tvClosed.setBounds(iconBounds);

        tvFolder = getContext().getResources().getDrawable(R.drawable.tv_folder);
        tvFolder.setBounds(iconBounds);

        // expandoSize and iconSize are read back from bounds set to iconBounds, so both equal its
        // size, and indent equal to the icon width shifts each level by one icon.
        Rect rc = tvOpen.getBounds();
        expandoSize = new Point(rc.width(), rc.height());

        rc = tvFolder.getBounds();
        iconSize = new Point(rc.width(), rc.height());

        iconPadding = Math.round(dpToPixels(8));
        indent = iconSize.x;

        lineHeight = (int)Math.ceil(dpToPixels(48));

        seperatorPaint = new Paint();
        seperatorPaint.setColor(0x20000000);
    }

    // Update to match any changes in the view (other than layout, which
    // has already been updated or is in progress)
    void requestItemLayout() {
        // invalidate is needed as well because a layout pass alone may not repaint items whose
        // look changed but whose size did not.
        requestLayout();
        invalidate();
    }

    /**
     * Marks the item as root and expanded so its children show at once; selectedItem is left as it
     * was. A null item fails at the first call on it.
     */
    public void setRootItem(TreeViewItem item) {
        rootItem = item;
        item.setTreeView(this);
        rootItem.setIsExpanded(true);           // Always expanded...
        item.setTreeView(this);
        item.setIsRoot(true);
        requestLayout();
    }

    public TreeViewItem getRootItem() {
        return rootItem;
    }

    TreeViewItem rootItem;

    /**
     * Size is in pixels and goes to all three text paints so normal, selected and disabled text
     * stay the same height.
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        selectedTextPaint.setTextSize(textSize);
        disabledTextPaint.setTextSize(textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0, maxHeight = 0;

        TreeViewItem rootItem = this.rootItem;
        if (rootItem != null) {

            rootItem.onMeasure(this, 0, widthMeasureSpec, heightMeasureSpec);

            maxWidth = rootItem.getMeasureX();
            maxHeight = rootItem.getMeasureY();
        }

        int widthSize = clampMeasure(widthMeasureSpec, maxWidth);
        int heightSize = clampMeasure(heightMeasureSpec, maxHeight);

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Fits the content size to a spec: with AT_MOST 500, content 620 gives 500 and content 300
     * gives 300; EXACTLY returns the spec size; UNSPECIFIED returns the content size.
     */
    private static int clampMeasure(int measureSpec, int outSpec) {
        int widthMode = MeasureSpec.getMode(measureSpec);
        int widthSize = MeasureSpec.getSize(measureSpec);

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(outSpec, widthSize);
                break;

            case MeasureSpec.EXACTLY:
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                widthSize = outSpec;
                break;
        }

        return widthSize;
    }

    /**
     * Item to scroll to once layout finishes, set by bringIntoView when a layout is still pending
     * and item positions are stale.
     */
    private TreeViewItem delayedBringIntoViewItem;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingRight = getPaddingRight();
        if (rootItem != null) {
            // The width excludes the right padding, the same area onDraw clips away.
            rootItem.onLayout(this, 0, 0, r - l - paddingRight, b - t);
        }

        // Runs after the root has laid out so item bounds are current; the field is cleared before
        // the call so that, if layout is requested again, bringIntoView stores the item anew
        // rather than losing it.
        if (delayedBringIntoViewItem != null) {
            TreeViewItem tvi = delayedBringIntoViewItem;
            delayedBringIntoViewItem = null;
            bringIntoView(tvi);
        }
    }

    /**
     * Coordinates are truncated to int before the root hit-tests; null when there is no root or no
     * item at the point.
     */
    private TreeViewItem getItemAtPoint(PointF pt) {
        TreeViewItem result;
        TreeViewItem item = rootItem;
        result = item == null ? null : item.getItemAtPoint(this, (int) pt.x, (int) pt.y);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        int w = getWidth();
        int h = getHeight();

        int paddingRight = getPaddingRight();

        // The clip keeps items from painting into the right padding; save and restore undo it
        // afterwards.
        canvas.clipRect(new Rect(0, 0, w - paddingRight, h));

        if (rootItem != null) {
            rootItem.onDraw(canvas, this, 0, 0);
        }
        canvas.restore();
    }


    boolean mHasAttachedWindow;
    /**
     * Bumped on both attach and detach, so any change of attach state after a long-press check was
     * armed makes that check stale.
     */
    int mTreeViewAttachCount;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTreeViewAttachCount++;
        mHasAttachedWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTreeViewAttachCount++;
        mHasAttachedWindow = false;
    }


    CheckForTreeViewLongPress mOutstandingLongPress;

    /**
     * Posted with a delay when a touch goes down on an item; it acts only if the touch is still
     * down and the view has stayed attached since it was armed.
     */
    class CheckForTreeViewLongPress implements Runnable {

        private int mOriginalWindowAttachCount;

        PointF startPoint;      // Where the touch started..
        PointF mPosition;

        public CheckForTreeViewLongPress(PointF startPoint) {
            this.startPoint = startPoint;
            rememberWindowAttachCount();
        }

        @Override
        public void run() {
            if (touchState == DOWN_TOUCH_STATE
                    && mHasAttachedWindow
                    && mOriginalWindowAttachCount == mTreeViewAttachCount) {

                // The flag lets the following up event skip the normal click.
                if (performItemLongClick(startPoint)) {
                    mTreeViewHasPerformedLongPress = true;
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = mTreeViewAttachCount;
        }
    }


    @Override
    public void cancelLongPress() {
        // Removes the pending check and drops it, so startLongClickTimer always builds a fresh one
        // holding the new start point.
        if (mOutstandingLongPress != null) {
            removeCallbacks(mOutstandingLongPress);
            mOutstandingLongPress = null;
        }
    }


    private void startLongClickTimer(PointF startPoint) {
        cancelLongPress();          // If it is running, restart it.
        mTreeViewHasPerformedLongPress = false;
        if (mOutstandingLongPress == null) {
            mOutstandingLongPress = new CheckForTreeViewLongPress(startPoint);
        }
        mOutstandingLongPress.rememberWindowAttachCount();
        // Waits the platform long-press timeout before the check runs.
        postDelayed(mOutstandingLongPress, ViewConfiguration.getLongPressTimeout());
    }

    // Set when the delayed long-press check has performed a long click.
    boolean mTreeViewHasPerformedLongPress;

    /**
     * Hit-tests the point, converts it to item-local coordinates and lets the item decide; haptic
     * feedback is given only when the item reports it handled the long click.
     */
    public boolean performItemLongClick(PointF pt) {
        boolean result = false;
        TreeViewItem item = getItemAtPoint(pt);
        if (item != null) {
            PointF ptItem = translatePointToItem(item, pt);
            if (item.longClick(ptItem)) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                result = true;
            }
        }
        return result;
    }

    static final int IDLE_TOUCH_STATE = 0;
    static final int DOWN_TOUCH_STATE = 1;

    int touchState;                 // What's the current state?
    PointF touchStartPoint;         // Where did the pointer go down?

    /**
     * Raw pixels, not density-scaled, compared with straight-line distance: a move of (9, 12) is
     * exactly 15 and keeps the touch down, while (12, 12) is about 16.97 and cancels it.
     */
    static final int TOUCH_SLOP = 15;          // No drags less than this distance....


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Is there already an action in progress?
                if (touchState == IDLE_TOUCH_STATE) {
                    // Starting a new action
                    PointF pt = new PointF(ev.getX(0), ev.getY(0));
                    TreeViewItem item = getItemAtPoint(pt);
                    if (item != null) {
                        touchStartPoint = pt;
                        touchState = DOWN_TOUCH_STATE;

                        // Start the long click timer.
                        startLongClickTimer(pt);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == DOWN_TOUCH_STATE) {
                    // Tracking a touch...
                    PointF pt = new PointF(ev.getX(0), ev.getY(0));
                    PointF dx = new PointF(pt.x - touchStartPoint.x, pt.y - touchStartPoint.y);
                    if (dx.length() > TOUCH_SLOP) {
                        touchState = IDLE_TOUCH_STATE;
                        cancelLongPress();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // The click goes to the item under the release point, which can differ from the
                // item under the down point when the finger moved less than the slop.
                if (touchState == DOWN_TOUCH_STATE) {
                    cancelLongPress();
                    touchState = IDLE_TOUCH_STATE;
                    PointF pt = new PointF(ev.getX(0), ev.getY(0));
                    TreeViewItem item = getItemAtPoint(pt);
                    if (item != null) {
                        // Hit? Send it down!
                        if (!mTreeViewHasPerformedLongPress) {
                            PointF ptItem = translatePointToItem(item, pt);
                            item.click(ptItem);
                        }
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Returning to idle makes a pending long-press check do nothing, since run
                // requires the down state.
                touchState = IDLE_TOUCH_STATE;
                break;
        }
        return false;
    }

    /**
     * Item bounds are relative to this view, so subtracting its left and top gives a point
     * relative to the item.
     */
    private PointF translatePointToItem(TreeViewItem item, PointF pt) {
        return new PointF(pt.x - item.getLeft(), pt.y - item.getTop());
    }


    public String[] getSelectionPath() {
        return selectedItem == null ? null : selectedItem.getSelectionPath();
    }

    /**
     * Ignored when there is no root; the root walks the path to pick the item.
     */
    public void setSelectionPath(String[] selectionPath) {
        if (rootItem != null)
            rootItem.restoreSelectionPath(selectionPath);
    }

    TreeViewItem selectedItem;

    public TreeViewItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(TreeViewItem treeViewItem) {
        // Selecting the current item again does nothing, and the listener is not called.
        if (treeViewItem != selectedItem) {
            if (selectedItem != null)
                selectedItem.setIsSelected(false);
            selectedItem = treeViewItem;
            if (treeViewItem != null) {
                // We want to be sure that the parents are expanded such
                // that the selected item is visible, that way we are sure
                // it is in the same position when visible.
                TreeViewItem parent = treeViewItem.parent;
                while (parent != null) {
                    if (parent.canExpand()) parent.setIsExpanded(true);
                    parent = parent.getParent();
                }

                treeViewItem.setIsSelected(true);
            }
            // The listener runs after the selection flags and expansion are updated, then the item
            // is scrolled to.
            onSelectionChanged(treeViewItem);
            bringIntoView(treeViewItem);
        }
    }

    /**
     * Walks up the parents to the first ScrollView only; with none in the chain nothing happens.
     * If layout is pending, the request waits for onLayout, which knows the final item bounds.
     */
    public void bringIntoView(TreeViewItem currentItem) {
        if (currentItem != null) {
            ViewParent vp;
            vp = this;
            do {
                if (vp instanceof ScrollView) {
                    ScrollView ov = (ScrollView)vp;
                    if (isLayoutRequested()) {
                        delayedBringIntoViewItem = currentItem;
                    } else {
                        // Extends the rectangle below the item by two thirds of its height, e.g.
                        // top 200 and bottom 296 (height 96) become a bottom of 360.
                        Rect rc = new Rect(
                                currentItem.getLeft(), currentItem.getTop(),
                                currentItem.getRight(), currentItem.getBottom()
                        );
                        // Make sure the top line shows plus a little empty at the bottom...
                        rc.bottom += rc.height() * 2 / 3;
                        ov.requestChildRectangleOnScreen(this, rc, false);
                    }
                    break;
                }
                vp = vp.getParent();
            } while (vp != null);
        }
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public boolean onLongClick(TreeViewItem treeViewItem) {
        // Returns false when no listener is set, so the long click counts as unhandled.
        return onLongClickListener != null && onLongClickListener.onLongClick(treeViewItem);
    }

    private OnSelectionChangedListener onSelectionChangedListener;

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        onSelectionChangedListener = listener;
    }

    /**
     * Protected so a subclass can react to selection changes in place of, or as well as, the
     * listener.
     */
    protected void onSelectionChanged(TreeViewItem treeViewItem) {
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(treeViewItem);
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(TreeViewItem treeViewItem);
    }

    public interface OnLongClickListener {
        boolean onLongClick(TreeViewItem treeViewItem);
    }

    private OnLongClickListener onLongClickListener;
}
