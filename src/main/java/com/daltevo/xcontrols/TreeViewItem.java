/*
 * Models one node of a lazily loaded tree that a TreeView measures, lays out, draws and hit-tests.
 * Children sit in a vector that is filled once, on first access, through onDelayLoadChildren.
 * Later, refresh calls onRefresh and compares the old and new children by reference to decide
 * whether to lay out again. Layout runs in two passes, onMeasure then onLayout, and each pass
 * recurses only into expanded children. onDraw reads the right and bottom edges that onLayout
 * stored, and getItemAtPoint walks the heights that onMeasure stored. Changes reach the view
 * through requestLayout and invalidate, which do nothing while no TreeView is attached, and reach
 * one optional listener through onDataChanged.
 */
package com.daltevo.xcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Vector;

public abstract class TreeViewItem {
	Context context;
	
	public interface OnChangedListener {
		public void onChanged(TreeViewItem item);
	}
	
	/**
	 * Counts this item and each ancestor, so an item with no parent returns 1, while getLevel
	 * returns 0 for it.
	 */
	public int getDepth() {
		int n = 0;
		TreeViewItem item = this;
		while (item != null) {
			item = item.getParent();
			n++;
		}
		return n;
	}
	
	public String toString() {
		return getText();
	}
	
	public TreeViewItem getParent() { return parent; }
	TreeViewItem parent;
	OnChangedListener onChangedListener;
	
	public void setOnChangedListener(OnChangedListener listener) {
		onChangedListener = listener;
	}

	private Vector<TreeViewItem> children = new Vector<TreeViewItem>();
	
	
	boolean isSelected;
	private boolean disabled;
	String text = "";
	TreeView treeView;
	
	
	
	public TreeViewItem() { 
		init();
	}
	
	/**
	 * Pushes the view down the whole subtree so every descendant can request layout and repaint;
	 * passing null detaches them all.
	 */
	void setTreeView(TreeView treeView) {
		this.treeView = treeView;
		for (TreeViewItem child : children) {
			child.setTreeView(treeView);
		}
	}
	
	private void init() {
	}
	
	
	protected void clearChildren() {
		children.clear();
	}
	
	/**
	 * Set before onDelayLoadChildren runs, so the hook runs at most once per item even if it reads
	 * the children itself; clearChildren does not reset it.
	 */
	boolean childrenLoaded;
	
	protected final void loadChildren() {
		if (!childrenLoaded) {
			childrenLoaded = true;
			onDelayLoadChildren();
		}
	}
	
	public void refresh()
	{
		// Items whose children were never loaded have nothing to compare, and they load fresh on
		// first access.
		if (!childrenLoaded) {
			return;
		}
		// Snapshots are taken before onRefresh so that changes can be found by reference
		// afterwards.
		TreeViewItem[] oldChildren = children.toArray(new TreeViewItem[children.size()]);
		TreeViewItem[] oldListViewChildren = getListViewChildren();
		onRefresh();
		TreeViewItem[] newChildren = children.toArray(new TreeViewItem[children.size()]);
		TreeViewItem[] newListViewChildren = getListViewChildren();
		// Only children that onRefresh kept are refreshed recursively; new ones load on first
		// access.
		for (TreeViewItem item : newChildren) {
			boolean present = false;
			for (TreeViewItem test : oldChildren) {
				if (test == item) {
					present = true;
					break;
				}
			}
			if (present) {
				item.refresh();
			}
		}
		// An item that lost all its children is collapsed, except the root, which canExpand always
		// reports as not expandable.
		if (getIsExpanded() && !canExpand()) {
			if (!getIsRoot()) {
				setIsExpanded(false);
			}
		}
		boolean refreshRequired = false;
		// Compares by reference and position, so reordering the same children also counts as a
		// change.
		if (oldChildren.length != newChildren.length) {
			refreshRequired = true;
		} else {
			for(int i = 0; i < oldChildren.length; i++) {
				if (oldChildren[i] != newChildren[i]) {
					refreshRequired = true;
					break;
				}
			}
		}
		if (oldListViewChildren.length != newListViewChildren.length) {
			refreshRequired = true;
		} else {
			for(int i = 0; i < oldListViewChildren.length; i++) {
				if (oldListViewChildren[i] != newListViewChildren[i]) {
					refreshRequired = true;
					break;
				}
			}
		}
		if (refreshRequired) {
			requestLayout();
			onDataChanged();
		}
	}
	
	protected void onRefresh() {
	}
	
	protected void onDelayLoadChildren() {
	}
	
	private int top;
	
	private int left;
	public int getTop() { return top; }
	public int getLeft() { return left; }
	
	private int right;
	public int getRight() { return right; }
	
	private int bottom;
	public int getBottom() { return bottom; }
	
	public abstract boolean isContainer();
	public abstract String getNodeID();
	public abstract String getPath();
	public abstract String getContentType();
	public abstract String getServiceUrl();
	public abstract int getIconResourceID();
	
	
	/**
	 * Triggers the one-time load before copying, so callers get an array they can keep while the
	 * vector changes.
	 */
	public TreeViewItem[] getChildren() {
		loadChildren();
		return getChildrenNoLoad();
	}
	
	public int getChildCount() {
		loadChildren();
		return children.size();
	}
	
	protected TreeViewItem[] getChildrenNoLoad() {
		return children.toArray(new TreeViewItem[children.size()]);
	}
	
	public TreeViewItem[] getListViewChildren() {
		return getChildren();
	}
	
	/**
	 * Loads the children first; the root reports false even when it has children, and onDraw
	 * likewise gives it no expando.
	 */
	public boolean canExpand() {
		loadChildren();
		return children.size() != 0 && !isRoot;
	}
	
	public void addChild(TreeViewItem child) {
		// Read before adding so that the first child of an expanded item can trigger a repaint;
		// canExpand also loads the children, so adding to an unloaded item runs
		// onDelayLoadChildren first.
		boolean wasExpandable = canExpand();
		children.add(child);
		child.setParent(this);
		child.setTreeView(treeView);
		if (getIsExpanded()) {
			requestLayout();
		}
		if (getIsExpanded() && !wasExpandable) {
			invalidate();
		}
	}
	
	public TreeViewItem getChild(int i) {
		return children.get(i);
	}

	public void removeChild(int i) {
		TreeViewItem item = getChild(i);
		// Detaches the child and its subtree before removal so they stop reaching this view.
		item.setParent(null);
		item.setTreeView(null);
		children.remove(i);
		requestLayout();
		onDataChanged();
	}
	
	public void clear() {
		children.clear();
		requestLayout();
		onDataChanged();
	}
	
	public void addChild(TreeViewItem child, int position) {
		boolean wasExpandable = canExpand();
		children.insertElementAt(child, position);
		child.setParent(this);
		child.setTreeView(treeView);
		if (getIsExpanded()) {
			requestLayout();
		}
		if (getIsExpanded() && !wasExpandable) {
			invalidate();
		}
		// Unlike the other addChild, this overload also notifies the listener.
		onDataChanged();
	}
	
	public void invalidate() {
		if (treeView != null) {
			treeView.invalidate();
		}
	}
	
	public void notifyDataChanged() {
		onDataChanged();
	}
	
	private void onDataChanged() {
		invalidate();
		if (onChangedListener != null) {
			onChangedListener.onChanged(this);
		}
	}
	
	protected void setParent(TreeViewItem item) {
		parent = item;
	}
	
	private boolean isExpanded;
	
	public boolean getIsExpanded() { return isExpanded; }
	/**
	 * Only a real change does work: onExpanded runs only when opening, and layout is requested
	 * either way because the item's height changes.
	 */
	public void setIsExpanded(boolean value) {
		if (value != isExpanded) {
			isExpanded = value;
			if (isExpanded) {
				onExpanded();
			}
			requestLayout();
		}
	}
	
	protected void onExpanded() {
		
	}
	
	public boolean getIsSelected() { return isSelected; }
	public void setIsSelected(boolean value) {
		if (isSelected != value) {
			isSelected = value;
			invalidate();
		}
	}
	
	private void requestLayout() {
		if (treeView != null) {
			treeView.requestItemLayout();
		}
	}
	
	public String getText() { return text; }
	
	/**
	 * Null is stored as empty text, and the listener hears only of real changes.
	 */
	public void setText(String text) {
		if (text == null) {
			text = "";
		}
		if (!text.equals(this.text)) {
			this.text = text;
			onDataChanged();
		}
	}

	private int measureX;
	private int measureY;
	
	protected void setMeasure(int x, int y) {
		measureX = x;
		measureY = y;
	}
	
	public int getMeasureX() { return measureX; }
	public int getMeasureY() { return measureY; }
	
	
	/**
	 * Width covers the indent, expando, icon, four paddings and the text, then grows to the widest
	 * expanded child; height is one line plus the heights of the expanded children. With indent 0,
	 * expando 20, icon 32, padding 4 and text 100 wide, width is 0+20+32+16+100 = 168.
	 */
	public void onMeasure(TreeView treeView, int indentX, int parentWidth, int parentHeight) {
		loadChildren();
		int myWidth;
		int myHeight;
		myHeight = treeView.getLineHeight();
		myWidth = indentX + 
			treeView.getExpandoSize().x +
			treeView.getIconSize().x +
				4 * treeView.getIconPadding();
		String text = getText();
		
		Rect rcText = new Rect();
		treeView.textPaint.getTextBounds(text, 0, text.length(), rcText);
		myWidth += rcText.right;
		// Children are measured one indent step further right.
		int x = indentX + treeView.getIndent();
		if (getIsExpanded()) {
			for (int i = 0; i < children.size(); i++) {
				TreeViewItem child = children.get(i);
				child.onMeasure(treeView, x, parentWidth, parentHeight);
				myWidth = Math.max(myWidth, child.getMeasureX());
				myHeight += child.getMeasureY();
			}	
		}
		setMeasure(myWidth, myHeight);
	}

	public void setIsDisabled(boolean value) {
		if (disabled != value) {
			disabled = value;
			invalidate();
		}
	}
	
	public boolean getIsDisabled() { return disabled; }
	
	/**
	 * Uses the right and bottom edges stored by onLayout, so layout must run before drawing.
	 */
	public void onDraw(Canvas canvas, TreeView treeView, int top, int indent) {
		int x = indent;
		
		int lineHeight = treeView.getLineHeight();
		
		
		x += treeView.getIconPadding();
		
		if (children.size() != 0 && !getIsRoot()) {
			if (getIsExpanded()) {
				drawDrawable(canvas, treeView.tvOpen, x, top, lineHeight);
			} else {
				drawDrawable(canvas, treeView.tvClosed, x, top, lineHeight);
			}
		}
		// Advances by the expando width even when none is drawn, so icons at the same depth line
		// up.
		x += treeView.tvOpen.getBounds().width();
		
		int separatorX = x;
		Drawable drawable = treeView.getIconDrawable(getIconResourceID());
		drawDrawable(canvas, drawable, x, top, lineHeight);
		x += treeView.getIconSize().x;
		x += treeView.getIconPadding();
		
		float textHeight;
		float textDescent;
		textHeight = -treeView.textPaint.ascent();
		textDescent = treeView.textPaint.descent();
		
		float textY = 0;
		// Centres the text in the line: with line height 48, ascent 30 and descent 8, the baseline
		// is top + 30 + (48 - 38) / 2 = top + 35.
		textY = top + textHeight + (lineHeight - (textHeight + textDescent)) / 2;
		
		Paint textPaint;
		// Disabled takes precedence over selected.
		if (getIsDisabled()) {
			textPaint = treeView.disabledTextPaint;
		} else if (getIsSelected()) {
			textPaint = treeView.selectedTextPaint;
		} else {
			textPaint = treeView.textPaint;
		}
		canvas.drawText(getText(), x, textY, textPaint);
		
		
		if (!getIsSelected()) {
			Rect rcEnd = new Rect(right - 1, top, right, top + lineHeight);
			canvas.drawRect(rcEnd, treeView.seperatorPaint);
		}
		
		// The separator starts at the icon, leaving the indent and expando area without a line.
		Rect rcSeperator = new Rect(separatorX, top + lineHeight - 1, right, top + lineHeight);
		canvas.drawRect(rcSeperator, treeView.seperatorPaint);
		
		int y = top + treeView.getLineHeight();
		if (getIsExpanded()) {
			int childIndent = indent + treeView.getIndent();
			for(TreeViewItem child : children) {
				child.onDraw(canvas, treeView, y, childIndent);
				y += child.getMeasureY();
			}
		}
		// Extends the right edge line over any space between the drawn rows and the laid-out
		// bottom.
		if (y < getBottom()) {
			Rect rcEnd = new Rect(right - 1, y, right, getBottom());
			canvas.drawRect(rcEnd, treeView.seperatorPaint);
		}
	}
	
	private void drawDrawable(Canvas canvas, Drawable drawable, int x, int top, int lineHeight) {
		canvas.save();
		
		// Centres the drawable vertically in the line; save and restore keep the translation from
		// affecting later drawing.
		canvas.translate(x, top + (lineHeight - drawable.getBounds().height()) / 2);
		drawable.draw(canvas);
		
		canvas.restore();
	}
	
	public String getSelectionID() {
		return getText();
	}
	
	/**
	 * Builds the IDs from the root down to this item, the form that restoreSelectionPath reads
	 * back.
	 */
	public String[] getSelectionPath() {
		ArrayList<String> temp = new ArrayList<String>();
		TreeViewItem item = this;
		while (item != null) {
			temp.add(0, item.getSelectionID());
			item = item.parent;
		}
		String[] result = new String[temp.size()];
		return temp.toArray(result);
	}
	
	// Walks the path from this item, expanding matching children, and selects the deepest match.
	public void restoreSelectionPath(String[] path) {
		if (treeView == null) {
			return;
		}
		if (path.length == 0) {
			treeView.setSelectedItem(this);
			return;
		}
		TreeViewItem item = this;
		int pathIndex = 0;
		
		// The first entry must name this item, or nothing is selected. With path root, A, B and no
		// child B under A, A is expanded and selected.
		String ID = path[pathIndex++];
		if (!ID.equals(getSelectionID())) {
			return;
		}
		while (item != null && pathIndex < path.length) {
			ID = path[pathIndex++];
			TreeViewItem child = null;
			// getChildren loads the children before they are read.
			for (TreeViewItem itemTest : item.getChildren()) {
				if (itemTest.getSelectionID().equals(ID)) {
					if (itemTest.canExpand()) {
						itemTest.setIsExpanded(true);
					}
					child = itemTest;
					break;
				}
			}
			if (child == null) {
				treeView.setSelectedItem(item);
				return;
			}
			item = child;
			if (pathIndex >= path.length) {
				break;
			}
		}	
		treeView.setSelectedItem(item);
	}
	
	public String getIconUrl() {
		return null;
	}
	
	/**
	 * ly is measured from this item's top. A point in the first line hits this item. Below that
	 * line, each child's height is subtracted in turn until the point falls inside one, which is
	 * then searched with its own offset. With line height 40, ly 95 and children 40 and 80 high:
	 * 95-40 = 55, then 55-40 = 15, so the second child is searched at 15.
	 */
	public TreeViewItem getItemAtPoint(TreeView treeView, int lx, int ly) {
		if (ly < 0 || ly >= treeView.lineHeight) {
			if (ly > getMeasureY()) {
				return null;
			}
			ly -= treeView.lineHeight;
			for (int i = 0; i < children.size(); i++) {
				TreeViewItem item = children.get(i);
				if (ly >= 0 && ly < item.getMeasureY()) {
					return item.getItemAtPoint(treeView, lx, ly);
				} else {
					ly -= item.getMeasureY();
				}
			}
			return null;
		}
		return this; 
	}
	
	/**
	 * Children are stacked from one line below this item, one indent step in, and share its right
	 * edge; collapsed items leave their children's bounds as they were.
	 */
	public void onLayout(TreeView treeView, int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		if (getIsExpanded()) {
			int y = this.top + treeView.getLineHeight();
			int childLeft = left + treeView.getIndent();
			for (int i = 0; i < children.size(); i++) {
				TreeViewItem child = children.get(i);
				child.onLayout(treeView, childLeft, y, right, y + child.getMeasureY());
				y += child.getMeasureY();
			}
		}
	}

	public void click(PointF ptItem) {
		if (treeView != null) {
			int code = getHitCode(ptItem);
			// Expando and icon hits toggle expansion; a text hit expands the item when possible
			// and selects it.
			switch (code) {
			case HIT_EXPANDO:
			case HIT_ICON:
				setIsExpanded(!getIsExpanded());
				break;
			case HIT_TEXT:
				if (treeView != null) {
					if (canExpand()) {
						setIsExpanded(true);
					}
					treeView.setSelectedItem(this);
				}
				break;
			}
		}
	}
	
	private static final int HIT_NONE = 0;
	private static final int HIT_EXPANDO = 1;
	private static final int HIT_ICON = 2;
	private static final int HIT_TEXT = 3;
	/**
	 * Zones start at x = 0 with no indentation: padding plus expando width, then icon width, then
	 * text to the right. Points above the item, below its measured height or left of 0 hit
	 * nothing.
	 */
	private int getHitCode(PointF ptItem) {
		if (treeView == null) {
			return HIT_NONE;
		}
		if (ptItem.y < 0 || ptItem.y > getMeasureY()) {
			return HIT_NONE;
		}
		if (ptItem.x < 0) {
			return HIT_NONE;
		}
		if (ptItem.x < treeView.iconPadding + treeView.getExpandoSize().x) { 
			return HIT_EXPANDO;
		} 
		if (ptItem.x < treeView.iconPadding + 
				treeView.getExpandoSize().x + treeView.getIconSize().x) {
			return HIT_ICON;
		} 
		return HIT_TEXT;
	}
	
	
	
	boolean isRoot;
	
	public boolean getIsRoot() { return isRoot; }
	void setIsRoot(boolean value) { isRoot = value; }
	
	public boolean onLongClick(Context context) {
		return false;
	}
	
	/**
	 * Only presses on the text are passed to the view.
	 */
	public boolean longClick(PointF ptItem) {
		if (treeView == null || getHitCode(ptItem) != HIT_TEXT) {
			return false;
		}
		if (treeView != null) {
			return treeView.onLongClick(this);
		}
		return false;
	}
	
	public int getLevel() {
		int count = 0;
		// Stops if the walk comes back to this item, so a parent cycle that passes through it
		// cannot loop forever.
		for (TreeViewItem parent = this.parent; parent != null && parent != this; count++, parent = parent.getParent());
		
		return count;
	}
	
}
