/*
 * Keeps an observable, parcelable list of media items, headed by an optional describing item, with
 * an optional shuffled view laid over the underlying vector. While shuffleList is non-null,
 * positional calls such as get, indexOf, remove(int), toArray and moveItem go through it, mapping
 * a visible position to an index in items, whereas iterator, listIterator, subList and set use the
 * underlying order directly. Most mutations lock on items, then call setChanged and
 * notifyObservers outside the lock; lockUpdates and unlockUpdates hold those notifications back.
 * The list can be saved to and loaded from XML through nested SAX parsers, and sent across a
 * Parcel with its shuffle state and play position.
 */
package com.daltevo.media;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Xml;

import com.daltevo.common.Utility;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Random;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class MediaItemList extends Observable implements List<MediaItem>, Parcelable {
	/**
	 * Shared generator for all instances; shuffle and shuffleNewEntries lock on it while drawing
	 * numbers.
	 */
	private static Random random = new Random();
	
	/**
	 * Header item for the list as a whole; it is saved and parcelled ahead of the entries and
	 * answers isAudioAlbum and setTitle.
	 */
	private MediaItem mediaItem;
	public MediaItem getMediaItem() { return mediaItem; };
	/**
	 * Backing store in underlying order; it is also the lock object for the synchronized sections
	 * here.
	 */
	Vector<MediaItem> items = new Vector<MediaItem>();
	/**
	 * When non-null, entry i holds the items index shown at visible position i, a permutation of
	 * 0..items.size()-1; null means no shuffling.
	 */
	private int[] shuffleList;
	
	/**
	 * Remove the shuffling.
	 */
	public void unshuffle() {
		boolean changed = false;
		synchronized(items) {
			if (shuffleList != null) {
				// While shuffled nowPlaying is a visible position, so it is turned back into the
				// underlying index before the mapping is dropped; e.g. shuffleList [2,0,1] with
				// nowPlaying 0 gives 2.
				if (nowPlaying >= 0 && nowPlaying < shuffleList.length)
					nowPlaying = shuffleList[nowPlaying];
				shuffleList = null;
				changed = true;
			}
		}
		if (changed) {
	        setChanged();
	        notifyObservers();
		}
	}
		
	/**
	 * Turn on the shuffle feature.  We just calculate the shuffle vector instead of
	 * trying to calculate it on the fly.
	 */
	public void shuffle() {
		boolean changed = false;
		synchronized(items) {
			// Does nothing when already shuffled, so a second call keeps the existing order and
			// sends no notification.
			if (shuffleList == null) {
				changed = true;
				shuffleList = new int[items.size()];
				synchronized(random) {
					//
					// Fill the shuffleList with numbers in the first item to the last items
					// pointing back to the original unshuffled locations.
					//
					for (int i = 0; i < shuffleList.length; ++i)
						shuffleList[i] = i;
					//
					// Next let's randomly swap these numbers along the entire range.
					//
					int selection;
					int i = 0;
					// An out-of-range play position is discarded rather than used as an array
					// index.
					if (nowPlaying >= shuffleList.length)
						nowPlaying = -1;
					//
					// If anything is now playing we set it to the top of the list.
					// We decrement bounds once because the selection only makes sense
					// to go to the final to final - 1, there is no sense swapping 
					// with myself. 
					//
					if (nowPlaying >= 0) {
						int temp = shuffleList[0];
						shuffleList[0] = shuffleList[nowPlaying];
						shuffleList[nowPlaying] = temp;
						++i;
					}
					//
					// Shuffle the remainder of items.
					//
					for (; i < shuffleList.length - 1; ++i) {
						// With 5 entries and i = 1, nextInt(4) + 1 picks from 1 to 4.
						selection = random.nextInt(shuffleList.length - i) + i;
						 int temp = shuffleList[i];
						 shuffleList[i] = shuffleList[selection];
						 shuffleList[selection] = temp;
					}
					//
					// If anything is now playing don't put that one at the top
					// of the list.
					//
					if (nowPlaying >= 0) {
						int temp = shuffleList[0];
						shuffleList[0] = shuffleList[nowPlaying];
						shuffleList[nowPlaying] = temp;
						++i;
					}
				}
			}
		}
		if (changed) {
	        setChanged();
	        notifyObservers();
		}
	}
	
	/**
	 * Extends shuffleList after appends by copying the old mapping and adding identity entries for
	 * the new items, then swaps each new slot with a random slot anywhere in the list, skipping a
	 * draw that lands on nowPlaying so that slot stays in place. E.g. old [1,0] with 4 items gives
	 * [1,0,2,3] before the swaps.
	 */
	private void shuffleNewEntries() {
		//
		// Assumes there are no deletions.
		//
		if (shuffleList == null || items.size() <= shuffleList.length)
			return;
		int[] newShuffleList = new int[items.size()];
		int i;
		for (i = 0; i < shuffleList.length; ++i)
			newShuffleList[i] = shuffleList[i];
		for (i = shuffleList.length; i < newShuffleList.length; ++i)
			newShuffleList[i] = i;
		synchronized(random) {
			int newIndex;
			for (i = shuffleList.length; i < newShuffleList.length; ++i) {
				newIndex = random.nextInt(newShuffleList.length);
				if (newIndex == nowPlaying)
					continue;
				int temp = newShuffleList[i];
				newShuffleList[i] = newShuffleList[newIndex];
				newShuffleList[newIndex] = temp;
			}
		}
		shuffleList = newShuffleList;
	}

	public MediaItemList() {		
		// Nothing to do here.  Just allows constructing an empty MediaItem List.
	}
	
	public MediaItemList(MediaItem mediaItem) {
		this.mediaItem = mediaItem;
	}
		
    /**
     * Copies the header item and the entries; the source's shuffle mapping and play position are
     * not copied, so the copy starts unshuffled.
     */
    public MediaItemList(MediaItemList mediaItems) {
    	this.mediaItem = mediaItems.getMediaItem();
        addAll(mediaItems);
    }    
    
	@Override
	public boolean add(MediaItem object) {
		boolean result;
		synchronized(items) {
			result = items.add(object);
			// Called inside the lock so the new entry is mapped before another thread can read the
			// shuffled view.
			shuffleNewEntries();
		}
        setChanged();
        notifyObservers();
        return result;
	}

	@Override
	public void add(int location, MediaItem object) {
		synchronized(items) {
			// While shuffled the requested location is not used: the item is appended and given a
			// random visible slot by shuffleNewEntries.
			if (shuffleList != null) {
				items.add(object);
				shuffleNewEntries();
			}
			else
				items.add(location, object);
		}
        setChanged();
        notifyObservers();
	}

	@Override
	public boolean addAll(Collection<? extends MediaItem> collection) {
		boolean result;
		synchronized(items) {
			result = items.addAll(collection);
			shuffleNewEntries();
		}
        setChanged();
        notifyObservers();
		return result;
	}

	@Override
	public boolean addAll(int location, Collection<? extends MediaItem> collection) {
		boolean result;
		synchronized(items) {
			// As in add(int, MediaItem), the location only applies when unshuffled.
			if (shuffleList != null) {
				result = items.addAll(collection);
				shuffleNewEntries();
			}
			else
				result = items.addAll(location, collection);
		}
        setChanged();
        notifyObservers();
		return result;
	}

	@Override
	public void clear() {
		synchronized(items) {
			items.clear();
			// Keeps shuffling on with an empty mapping, so later appends are shuffled in by
			// shuffleNewEntries.
			if (shuffleList != null)
				shuffleList = new int[0];
		}
        setChanged();
        notifyObservers();
	}

	@Override
	public boolean contains(Object object) {
		synchronized(items) {
			return items.contains(object);
		}		
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		synchronized(items) {
			return items.containsAll(collection);
		}
	}

	/**
	 * Maps the location through the shuffle list when shuffling is on.
	 */
	@Override
	public MediaItem get(int location) {
		synchronized(items) {
			// E.g. with shuffleList [2,0,1], get(0) returns items.get(2).
			int i = shuffleList != null ? shuffleList[location] : location;
			return items.get(i);
		}
	}

	@Override
	public int indexOf(Object object) {
		synchronized(items) {
			int result = items.indexOf(object);
			// Converts the underlying index to its visible position by a linear search of
			// shuffleList; -1 is passed through unchanged.
			if (result != -1 && shuffleList != null)
				result = indexOf(shuffleList, result);
			return result;
		}
	}
	
	/**
	 * Linear search returning the first slot holding value, or -1.
	 */
	private static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == value)
				return i;
		}
		return -1;
	}

	@Override
	public boolean isEmpty() {
		synchronized(items) {
			return items.isEmpty();
		}
	}

	@Override
	public Iterator<MediaItem> iterator() {
		synchronized(items) {
			// The iterator walks items in underlying order, not the shuffled view.
			return items.iterator();
		}
	}

	@Override
	public int lastIndexOf(Object object) {
		synchronized(items) {
			int result = items.lastIndexOf(object);
			if (shuffleList != null)
				result = indexOf(shuffleList, result);
			return result;
		}
	}

	@Override
	public ListIterator<MediaItem> listIterator() {
		synchronized(items) {
			return items.listIterator();
		}
	}

	@Override
	public ListIterator<MediaItem> listIterator(int location) {
		synchronized(items) {
			return items.listIterator(location);
		}
	}
	
	/**
	 * Builds a mapping one shorter that drops the entry equal to position and decrements every
	 * entry above it, so it stays a permutation of the shrunken items; e.g. [2,0,3,1] with
	 * position 0 gives [1,2,0].
	 */
	private static int[] remove(int[] list, int position) {
		//
		// Remove the requested value from the list.
		//
		int[] newArray = new int[list.length - 1];
		int ix = 0;
		for (int i = 0; i < list.length; ++i) {
			int v = list[i];
			if (v < position)
				newArray[ix++] = v;
			else if (v > position) {
				newArray[ix++] = v - 1;
			}
		}
		return newArray;
	}

	@Override
	public MediaItem remove(int location) {
		MediaItem result;
		synchronized(items) {
			if (shuffleList != null) {
				// The visible location is turned into the underlying index, which is then removed
				// both from the mapping and from items.
				location = shuffleList[location];
				shuffleList = remove(shuffleList, location);
			}
			result = items.remove(location);
		}
		// Notifies only when the removed element was non-null; null slots can exist after setSize
		// grows the vector.
		if (null != result) {
	        setChanged();
	        notifyObservers();
		}
		return result;
	}
	
	public void remove(String deviceId, String nodeId) {
		//
		// Remove the first item that matches the passed device ID and node ID.
		//
		MediaItem select = null;
		// Scans underlying order under the lock, then removes by object so remove(Object) handles
		// the mapping and the notification.
		synchronized(items) {
			for (int i = 0; i < items.size(); ++i) {
				MediaItem item = items.get(i);
				if (item != null && item.getDeviceID().equals(deviceId) && item.getNodeID().equals(nodeId)) {
					select = item;
					break;
				}
			}
		}
		if (select != null)
			remove(select);
	}

	@Override
	public boolean remove(Object object) {
		boolean result;
		synchronized(items) {
			// In the shuffled case remove(int) updates the mapping and notifies, so this branch
			// returns directly.
			if (shuffleList != null) {
				int location = indexOf(object);
				if (location == -1)
					return false;
				remove(location);
				return true;
			}
			else {
				// Unshuffled, indexOf already gives an items index, so the element is removed by
				// position; a miss returns without notifying.
				int location = indexOf(object);
				if (location == -1)
					result = false;
				else {
					items.remove(location);
					result = true;
				}			
			}
			if (result == false)
				return result;
		}
        setChanged();
        notifyObservers();
        return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean result;
		synchronized(items) {
			if (shuffleList != null) {
				// TODO test.
				result = false;
				Iterator<?> iter = collection.iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					// indexOf gives a visible position, which shuffleList maps to the items index
					// to remove.
					int location = indexOf(object);
					if (location != -1) {
						result = true;
						items.remove(shuffleList[location]);
						shuffleList = remove(shuffleList, shuffleList[location]);
					}
				}
			}
			else
				result = items.removeAll(collection);
		}
		if (result) {
	        setChanged();
	        notifyObservers();
		}
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean result;
		synchronized(items) {
			// Filtering in place is refused with an exception while shuffled.
			if (shuffleList != null)
				// TODO Deal with this correctly.  We need to handle the inner list.
				throw new RuntimeException("Not supported.");
			result = items.retainAll(collection);
		}
		if (result) {
	        setChanged();
	        notifyObservers();
		}
		return result;
	}

	@Override
	public MediaItem set(int location, MediaItem object) {
		MediaItem result;
		synchronized(items) {
			// Writes by underlying index without going through shuffleList.
			result = items.set(location, object);
		}
		if (result != null) {
	        setChanged();
	        notifyObservers();
		}
		return result;
	}

	@Override
	public int size() {
		synchronized(items) {
			return items.size();
		}		
	}

	@Override
	public List<MediaItem> subList(int start, int end) {
		synchronized(items) {
			// The returned view is backed by items in underlying order.
			return items.subList(start, end);
		}
	}

	@Override
	public Object[] toArray() {
		synchronized(items) {
			Object[] result;
			if (shuffleList != null) {
				// Built in visible order, so element i equals get(i).
				result = new Object[size()];
				for (int i = 0; i < result.length; ++i)
					result[i] = items.get(shuffleList[i]);
			}
			else
				result = items.toArray();
			return result;
		}
	}

	@Override
	public <T> T[] toArray(T[] array) {
		synchronized(items) {
			Object[] result;
			if (shuffleList != null) {
				// Follows the List.toArray contract: grows the array when too small and writes a
				// null after the last entry when there is room.
				if (array.length < items.size())
					array = Arrays.copyOf(array, items.size());
				for (int i = 0; i < items.size(); ++i)
					array[i] = (T) items.get(shuffleList[i]);
				if (array.length > items.size())
					array[items.size()] = null;
				result = array;
			}
			else
				result = items.toArray(array);
			return (T[]) result;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Layout: header item, entry count, entries in underlying order, shuffle length or -1 for
		// none, the mapping, then nowPlaying; createFromParcel reads in the same order.
		dest.writeParcelable(mediaItem, 0);
		dest.writeInt(items.size());
		for (int i = 0; i < items.size(); ++i)
			dest.writeParcelable(items.get(i), 0);
		if (shuffleList == null)
			dest.writeInt(-1);
		else {
			dest.writeInt(shuffleList.length);
			for (int i = 0; i < shuffleList.length; ++i)
				dest.writeInt(shuffleList[i]);
		}
		dest.writeInt(nowPlaying);
	}

	public static Parcelable.Creator<MediaItemList> CREATOR 
			= new Parcelable.Creator<MediaItemList>() {
		
		@Override
        public MediaItemList createFromParcel(Parcel source) {
			MediaItem mediaItem = source.readParcelable(MediaItem.class.getClassLoader());
			MediaItemList result = new MediaItemList(mediaItem);
			int length = source.readInt(); 
			// Sizing first lets set fill each slot; shuffleList is still null here, so setSize
			// does not reshuffle and set writes straight into items.
			result.setSize(length);
			for (int i = 0; i < length; ++i)
				result.set(i, (MediaItem) source.readParcelable(MediaItem.class.getClassLoader()));
			int len = source.readInt();
			// -1 restores the unshuffled state; otherwise the saved mapping is read back as
			// written.
			result.shuffleList = len == -1 ? null : new int[len];
			for (int i = 0; i < len; ++i)
				result.shuffleList[i] = source.readInt();
			result.nowPlaying = source.readInt();
			return result;
		}

		@Override
		public MediaItemList[] newArray(int size) {
			return new MediaItemList[size];
		}
	};
	
	/**
	 * Vector.setSize pads with nulls when growing and truncates when shrinking.
	 */
	public void setSize(int length) {
		boolean changed = false;
		synchronized(items) {
			if (items.size() != length) {
				items.setSize(length);
				changed = true;
				// A shuffled list gets a fresh mapping of the new size; unshuffle and shuffle send
				// their own notifications, hence the early return.
				if (shuffleList != null) {
					unshuffle();
					shuffle();
					return;
				}
			}
		}
		if (changed)
		{
	        setChanged();
	        notifyObservers();
		}
	}
	
	/**
	 * Position of the playing entry, -1 for none; it is a visible position while shuffled.
	 */
	private int nowPlaying = -1;
	
	/**
	 * Matches by device and node IDs, sets the per-item flag on matches and clears it on the rest;
	 * the nowPlaying index is not changed.
	 */
	public void setNowPlaying(String deviceId, String nodeId) {
		boolean changed = false;
		MediaItem item;
		Iterator<MediaItem> iter = items.iterator();
		while (iter.hasNext()) {
			item = iter.next();
			if (item != null) {
				boolean selected
					= item.getDeviceID().equals(deviceId) 
						&& item.getNodeID().equals(nodeId);
				if (item.getNowPlaying() != selected) {
					changed = true;
					item.setNowPlaying(selected);
				}
			}
		}
		if (changed)
		{
	        setChanged();
	        notifyObservers();
		}
	}
	
	/**
	 * Walks visible positions through get, so only the item shown at position gets its flag set; a
	 * position outside the list clears every flag.
	 */
	public void setNowPlaying(int position) {
		boolean changed = false;
		nowPlaying = position;
		for (int i = 0; i < items.size(); ++i) {
			boolean selected = (position == i);
			MediaItem item = get(i);
			if (selected == item.getNowPlaying())
				continue;
			item.setNowPlaying(selected);
			changed = true;
		}		
		if (changed) {
	        setChanged();
	        notifyObservers();
		}
	}
	
	public int getNowPlaying() {
		return nowPlaying;
	}

	@Override
	public void sort(Comparator<? super MediaItem> comaparator) {
		// Sorting reorders items directly, so the shuffle mapping is dropped first.
		shuffleList = null;
		Collections.sort(items, comaparator);
        setChanged();
        notifyObservers();
	}
	
	/**
	 * Moves the entry at visible position from to visible position to, shifting the entries
	 * between by one; while shuffled only the mapping is rotated and items is untouched. E.g. from
	 * 1 to 3 on [a,b,c,d] gives [a,c,d,b].
	 */
	public void moveItem(int to, int from) {
		//
		// Moves an item to a new location in the list, does not remove anything.
		//
		synchronized(items) {
			if (shuffleList != null) {
				if (to > from) {
					int temp = shuffleList[from];
					for (int i = from; i < to; ++i)
						shuffleList[i] = shuffleList[i+1];
					shuffleList[to] = temp;
				}
				else if (to < from) {
					int temp = shuffleList[from];
					for (int i = from; i > to; --i)
						shuffleList[i] = shuffleList[i - 1];
					shuffleList[to] = temp;
				}
			}
			else {
				if (to > from) {
					MediaItem item = items.get(from);
					for (int i = from; i < to; ++i)
						items.set(i, items.get(i+1));
					items.set(to, item);
				}
				else if (to < from) {
					MediaItem item = items.get(from);
					for (int i = from; i > to; --i)
						items.set(i, items.get(i - 1));
					items.set(to, item);
				}
			}
			// Keeps nowPlaying on the same entry: the moved entry lands on to and the others
			// shift. E.g. from 5 to 2 with nowPlaying 3: 3 is below from so stays 3, then 3 >= 2
			// gives 4.
			if (nowPlaying >= 0) {
				int newPlaying;
				if (nowPlaying == from)
					newPlaying = to;
				else if (nowPlaying > from)
					newPlaying = nowPlaying - 1;
				else
					newPlaying = nowPlaying;
				if (nowPlaying != from && newPlaying >= to) // the item at "to" moves one on
					newPlaying = newPlaying + 1;
				nowPlaying = newPlaying;
			}
		}
        setChanged();
        notifyObservers();
	}
	
	public boolean isAudioAlbum() {
		if (mediaItem == null)
			return false;
		return mediaItem.isAudioAlbum();
	}
			
	/**
	 * Reads a file in the shape save writes; the document parser returns what
	 * MediaItemListSaxParser built, and the stream is closed even when parsing fails.
	 */
	public static MediaItemList load(File f) throws FileNotFoundException, SAXException { 
		StructuredSaxParserDriver driver
			= new StructuredSaxParserDriver();
		FileInputStream is = new FileInputStream(f);
		try {
			return (MediaItemList) driver.parse(is, new MediaItemListSaxDocParser());
		}
		finally {
			Utility.safeClose(is);
		}
	}

	public void setTitle(String playlistTitle) {
		mediaItem.setTitle(playlistTitle);
	}

	/**
	 * Namespace written as the xmlns attribute on the root element when saving to a file.
	 */
	static final String MEDIA_ITEM_LIST_XMLNS = "urn:com.two-play.twoplayer/MediaItemList";
	
	/**
	 * Writes mediaItemList holding the header item's element and a list element of entries, the
	 * shape the SAX parsers below read back; entries come from iterator(), so they are saved in
	 * underlying order, not shuffled order.
	 */
	private void save(Context context, XmlSerializer xml, String ns) throws IOException {
		xml.startTag("", "mediaItemList");
		if (ns != null)
			xml.attribute("", "xmlns", ns);
		mediaItem.save(context, xml);
		xml.startTag("", "list");
		Iterator<MediaItem> iter = iterator();
		while (iter.hasNext()) {
			MediaItem item = iter.next();
			item.save(context, xml);
		}
		xml.endTag("", "list");
		xml.endTag("", "mediaItemList");
	}
	
	public void save(Context context, XmlSerializer xml) throws IOException {
		save(context, xml, null);
	}
	
	public void save(Context context, File f) throws IOException {
		XmlSerializer xml = Xml.newSerializer();
		// An existing file is deleted before FileWriter recreates it.
		if (f.exists())
			f.delete();
		FileWriter w = new FileWriter(f);
		try {		
			xml.setOutput(w);
			xml.startDocument("UTF-8", true);
			save(context, xml, MEDIA_ITEM_LIST_XMLNS);
			xml.endDocument();
			xml.flush();
		}
		finally {
			Utility.safeClose(w);
		}
	}
	
	/**
	 * Parses a list element: each mediaItem child is pushed to a MediaItemSaxParser and its
	 * finished value appended; other children are declined by returning false.
	 */
	private static class ListSaxParser extends StructuredSaxParser {
		ArrayList<MediaItem> result;
		ListSaxParser() { 
			super();
			result = new ArrayList<MediaItem>();
		}

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attr)
				throws SAXException {
			if (localName.equals("mediaItem")) {
				push(new MediaItem.MediaItemSaxParser());
				return true;
			}
			return false;
		}
		
		@Override
		public void endChildElement(String uri, String localName, String name, Object value)
				throws SAXException {
			if (localName.equals("mediaItem"))
				result.add((MediaItem)value);
		}
		
		@Override
		public void endElement() throws SAXException {
			setResult(result);
		}
	}

	
	/**
	 * Parses a mediaItemList element: the mediaItem child becomes the header and the list child
	 * the entries. A missing header raises SAXException; a missing list yields an empty
	 * MediaItemList.
	 */
	public static class MediaItemListSaxParser extends StructuredSaxParser {
		MediaItem mediaItem;
		List<MediaItem> list;

		@Override
		public boolean startChildElement(String uri, String localName, String name, Attributes attr) throws SAXException {
			if (localName.equals("mediaItem"))
				push(new MediaItem.MediaItemSaxParser());
			else if (localName.equals("list"))
				push(new ListSaxParser());
			else
				return false;
			return true;
		}
		
		@Override
		public void endChildElement(String uri, String localName, String name, Object value) throws SAXException {
			if (localName.equals("mediaItem"))
				mediaItem = (MediaItem)value;
			else if (localName.equals("list"))
				list = (List<MediaItem>) value;
		}

		@Override
		public void endElement() throws SAXException {
			if (mediaItem == null)
				throw new SAXException("mediaItem element not found.");
			MediaItemList result = new MediaItemList(mediaItem);
			if (list != null)
				result.addAll(list);
			setResult(result);
		}
	}

	
	/**
	 * Top-level parser: every child of the root, whatever its name, is parsed as a media item list
	 * and its value becomes the result.
	 */
	public static class MediaItemListSaxDocParser extends StructuredSaxParser {
		
		@Override
		public boolean startChildElement(
				String uri, String localName, String name, Attributes attr) throws SAXException {
			push(new MediaItemListSaxParser());
			return true;
		}
	
		@Override
		public void endChildElement(String uri, String localName, String name, Object value) throws SAXException {
			setResult(value);
		}
	}
	
	/**
	 * Nesting depth of lockUpdates calls; observers are notified only at zero.
	 */
	int updateLockCount;
	
	/**
	 * setChanged still runs while locked, and Observable keeps that flag until a notification goes
	 * out, so unlockUpdates can deliver one combined notification.
	 */
	@Override
    public void notifyObservers() {
		// Observers are only notified while updates are not locked.
		if (updateLockCount == 0)
			super.notifyObservers();
	}
	
	/**
	 * Calls must pair with lockUpdates; reaching zero notifies only if something changed in
	 * between.
	 */
	public void unlockUpdates() {
		updateLockCount--;
		if (updateLockCount == 0)
			super.notifyObservers();
	}
	
	public void lockUpdates() {
		updateLockCount++;		
	}

	/**
	 * Computes each title's MediaStore key once, sorts the carriers by it, then writes the items
	 * back into items in that order, so keys are not recomputed during comparisons.
	 */
	public void sortByTitle(Context context) {
		SortCarrier[] carriers = new SortCarrier[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			MediaItem item = items.get(i);
			String sortKey = MediaStore.Audio.keyFor(item.getTitle(context));
			carriers[i] = new SortCarrier(sortKey, item);
		}
		Arrays.sort(carriers, SortCarrier.comparator);
		for (int i = 0; i < items.size(); ++i)
			items.set(i, carriers[i].item);
        setChanged();
        notifyObservers();
	}
	
	/**
	 * Pairs an item with its precomputed sort key; the comparator uses the key's natural String
	 * order.
	 */
	private static class SortCarrier {
		public String sortKey;
		public MediaItem item;
		public SortCarrier(String sortKey, MediaItem item) {
			this.sortKey = sortKey;
			this.item = item;
		}
		public static Comparator<SortCarrier> comparator = new Comparator<SortCarrier>() {
			@Override
			public int compare(SortCarrier lhs, SortCarrier rhs) {
				return lhs.sortKey.compareTo(rhs.sortKey);
			}
		};
	}
}
