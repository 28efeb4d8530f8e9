/*
 * Tests, under Robolectric with native graphics, that a tree holding the local device item is
 * actually drawn by TreeView, that the list adapter's rows set and then release an icon media
 * item, and that a cursor-backed albums node reads albums from a scanned library. Each test builds
 * its own tree through root(). The albums test must scan a temporary folder with
 * LibraryScreen.library before asking for children, so the provider has rows to return.
 */
package com.daltevo.twoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;
import com.daltevo.xcontrols.TreeViewListView;
import com.daltevo.xcontrols.UrlImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The device tree of DataModelFragment's root item: drawn by TreeView, listed by TreeViewListView, albums loaded on demand. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTreeTest {
	/**
	 * Gives each test a fresh directory, which JUnit deletes after the test, to hold the scanned
	 * library files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Views and rows built below resolve their styled attributes against this light device theme.
	 */
	private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_DeviceDefault_Light);

	/**
	 * Builds a new root for each call, so no test sees items or children loaded by another. The
	 * adapter test reads rows 0 and 1 from this tree.
	 */
	private RootTreeViewItem root() {
		RootTreeViewItem root = new RootTreeViewItem(context);
		root.addChild(new LocalDeviceTreeViewItem(context));
		return root;
	}

	@Test
	public void treeViewPaintsItsRows() {
		TreeView tree = new TreeView(context);
		tree.setRootItem(root());
		FrameLayout screenFrame = new FrameLayout(context); // drawn as its parent draws it
		screenFrame.addView(tree);
		// Measuring with EXACTLY 480x800 and then laying out gives the tree a real size; without
		// these two steps it would stay 0x0 and draw nothing.
		screenFrame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screenFrame.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screenFrame.draw(new Canvas(screen));
		// Samples every second pixel both ways, 240 x 400 = 96,000 samples. A sample counts as
		// painted when its ARGB value is not 0, the transparent value createBitmap starts with.
		int painted = 0;
		for (int y = 0; y < 800; y += 2)
			for (int x = 0; x < 480; x += 2)
				painted += screen.getPixel(x, y) != 0 ? 1 : 0;
		// Requiring more than 100 painted samples rules out a blank bitmap, and the message
		// reports the count found.
		assertTrue("painted " + painted, painted > 100);
	}

	/** A row shows the device's icon URL, and lets go of it when reused for an item with a drawable. */
	@Test
	public void listRowsShowEachItemsIcon() {
		// The adapter is built straight over the root, so no ListView is needed; a null
		// convertView makes getView create a fresh row.
		TreeViewListView.TreeViewItemAdapter adapter = new TreeViewListView.TreeViewItemAdapter(context, root());
		View row = adapter.getView(0, null, new FrameLayout(context));
		MediaItem shown = (MediaItem) ((UrlImageView) row.findViewById(R.id.fileIconView)).getMediaItem();
		assertEquals(ClientDeviceInfo.getLocalDeviceInfo(context).getIconUri(), shown.getIconUrl());
		// Passing the same row back as convertView makes the adapter reuse it for position 1, so
		// the next line checks what reuse leaves in the icon view.
		adapter.getView(1, row, new FrameLayout(context));
		assertNull(((UrlImageView) row.findViewById(R.id.fileIconView)).getMediaItem());
	}

	@Test
	public void albumsNodeLoadsTheLibrarysAlbums() throws Exception {
		// Two untagged songs under "Road" give one album with two tracks.
		LibraryScreen.library(folder.getRoot(), 2);
		// Only these three values differ from a plain CursorTreeViewItem: the albums node, a
		// container type and the local service URL.
		TreeViewItem albums = new CursorTreeViewItem(context) {
			@Override public String getNodeID() {return LocalMediaItemProvider.AlbumsNodeID;}
			@Override public String getContentType() {return "container";}
			@Override public String getServiceUrl() {return LocalMediaItemProvider.LOCAL_SERVICE_URL;}
		};
		TreeViewItem[] children = albums.getChildren();
		assertEquals(1, children.length);
		assertEquals("Road", children[0].getText());
		// The album child's node ID is the key for its track list, so querying the provider with
		// it must return both songs, "Song 1" first.
		List<MediaItem> tracks = new LocalMediaItemProvider().getMediaItemList(context, LocalMediaItemProvider.LOCAL_DEVICE_ID, children[0].getNodeID());
		assertEquals("Song 1", tracks.get(0).getTitle());
		assertEquals(2, tracks.size());
	}
}
