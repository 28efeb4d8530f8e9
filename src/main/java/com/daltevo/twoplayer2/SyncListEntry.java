/*
 * Represents one node of a tri-state selection tree for syncing device content. Each node is none,
 * some or all selected, and containers also record whether new items are included. Setting a state
 * pushes "all" or "none" down through setSelectionStateInner and then recomputes each ancestor
 * with checkForMixedSelectionState. Nodes are built from live devices or media items, or rebuilt
 * from saved XML by SyncListEntrySaxParser. mergeLoadedEntry copies a saved node's selection onto
 * a live node.
 */
package com.daltevo.twoplayer2;

import com.daltevo.common.Utility;
import com.daltevo.media.LocalMediaItemProvider;
import com.daltevo.media.MediaItem;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncListEntry {

	String deviceID;	
	String nodeID;
	String didlContentType;
	String text;
	private String iconURL;
	ArrayList<SyncListEntry> children;
	boolean isExpanded;
	boolean isLoaded;
	boolean present;
	private int indentLevel;
	/**
	 * Set by addChild and mergeLoadedEntry. setSelectionState needs it to walk up and recompute
	 * ancestors.
	 */
	private SyncListEntry parent;
	int mediaItemType;
	boolean newItemsIncluded;
	
	/**
	 * These values are written as "none", "some" and "all" in the saved XML.
	 */
	public static final int SELECTION_STATE_NONE = 0;
	public static final int SELECTION_STATE_SOME = 1;
	public static final int SELECTION_STATE_ALL = 2;
	
	int selectionState;
	
	public String getDidlContentType() {
		return didlContentType;
	}

	public void setDidlContentType(String didlNodeType) {
		this.didlContentType = didlNodeType;
	}

	/**
	 * Setting "some" leaves this node's own state and its children unchanged and only recomputes
	 * the ancestors. Setting "all" or "none" first applies the state to the whole subtree, then
	 * forces newItemsIncluded to true or false.
	 */
	public void setSelectionState(int selectionState) {
		if (selectionState != SELECTION_STATE_SOME) {
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					children.get(i).setSelectionStateInner(selectionState);
				}
			}
			this.selectionState = selectionState;
		}
		if (selectionState == SELECTION_STATE_ALL) {
			newItemsIncluded = true;
		}
		else if (selectionState == SELECTION_STATE_NONE) {
			newItemsIncluded = false;
		}
		SyncListEntry parent = this.parent;
		// An include-new-items node turns on its parent's flag whatever state is being set, even
		// "none".
		if (mediaItemType == MediaItem.INCLUDE_NEW_ITEMS_ITEM_TYPE && parent != null) {
			parent.setNewItemsIncluded(true);
		}
		// Ancestors are recomputed from the bottom up, because each one reads its children's
		// already updated states.
		while (parent != null) {
			parent.checkForMixedSelectionState();
			parent = parent.parent;
		}
	}
	
	public int getSelectionState() {
		return selectionState;
	}
	
	/**
	 * Takes the common state of the non-message children, or "some" if they differ. For example,
	 * [all, none] gives some, and [all, all] gives all. With no children, or only message
	 * children, the state is left as it was.
	 */
	private void checkForMixedSelectionState() {
		if (children != null) {
			int selection = -1;
			for (SyncListEntry child : children) {
				if (child.getMediaItemType() == MediaItem.MESSAGE_ITEM_TYPE) continue;
				if (selection == -1) {
					selection = child.getSelectionState();
				}
				else if (selection != child.getSelectionState()) {
					selection = SELECTION_STATE_SOME;
					break;
				}
			}
			if (selection != -1) {
				selectionState = selection;
			}
		}
	}
	
	/**
	 * Changes only this subtree. It leaves newItemsIncluded and the ancestors alone, so callers
	 * must handle those themselves.
	 */
	public void setSelectionStateInner(int selectionState) {
		if (selectionState != SELECTION_STATE_SOME) {
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					children.get(i).setSelectionStateInner(selectionState);
				}
			}
			this.selectionState = selectionState;
		}
	}

	public SyncListEntry() {
	}
	
	/**
	 * Creates a device root with node ID "0" and a synthetic container content type.
	 */
	public SyncListEntry(ClientDeviceInfo deviceInfo) {
		present = true;
		this.deviceID = deviceInfo.getDeviceID();
		this.nodeID = "0";
		this.text = deviceInfo.getFriendlyName();
		this.iconURL = deviceInfo.getIconUri();
		this.didlContentType = "object.container.$device$";
		this.mediaItemType = MediaItem.CONTAINER_ITEM_TYPE;
	}
	
	public SyncListEntry(MediaItem mediaItem) {
		present = true;
		this.deviceID = mediaItem.getDeviceID();
		this.nodeID = mediaItem.getNodeID();
		this.text = mediaItem.getTitle();
		this.iconURL = mediaItem.getIconUrl();
		this.didlContentType = mediaItem.getContentType();
		// Derives the item type from the content type, then replaces the icon for unknown
		// documents and containers.
		this.mediaItemType = MediaItem.getMediaItemTypeFromContentType(mediaItem.getContentType());
		switch(mediaItemType) {
		case MediaItem.UNKNOWN_DOCUMENT_ITEM_TYPE:
			iconURL = LocalMediaItemProvider.FILE_ICON_URL;
			break;
		case MediaItem.CONTAINER_ITEM_TYPE:
			iconURL = LocalMediaItemProvider.FOLDER_ICON_URL;
			break;
		}
	}
	
	public boolean isPresent() {
		return present;
	}
	
	/**
	 * Propagates only on a real change, flipping the whole subtree. A node that becomes present
	 * again has isLoaded cleared.
	 */
	public void setPresent(boolean present) {
		if (this.present != present) {
			if (!this.present) isLoaded = false;
			this.present = present;
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					children.get(i).setPresent(present);
				}
			}
		}
	}
	
	public int getMediaItemType() {
		return mediaItemType;
	}
	
	public void setMediaItemType(int value) {
		mediaItemType = value;
	}
	
	public int getIndentLevel() {
		return indentLevel;
	}
	
	public void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}
	
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean isLoaded() {
		return isLoaded;
	}
	
	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getDeviceID() {
		return deviceID;
	}
	
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	public String getNodeID() {
		return nodeID;
	}
	
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}
	
	public String getIconURL() {
		return iconURL;
	}
	
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	/**
	 * Sets the child's indent to this node's indent plus one at the time it is added. The child
	 * takes this node's state unless this node is "some", in which case the child keeps its own.
	 */
	public void addChild(SyncListEntry child) {
		child.parent = this;
		if (children == null) {
			children = new ArrayList<SyncListEntry>();
		} 
		child.setIndentLevel(getIndentLevel() + 1);
		children.add(child);
		if (selectionState != SELECTION_STATE_SOME) {
			child.setSelectionStateInner(this.selectionState);
		}
	}

	/**
	 * For "none" and "all" the answer follows from the state. The stored flag is used only for
	 * "some".
	 */
	public boolean isNewItemsIncluded() {
		if (selectionState == SELECTION_STATE_NONE) return false;
		if (selectionState == SELECTION_STATE_ALL) return true;
		return newItemsIncluded;
	}

	public void setNewItemsIncluded(boolean newItemsIncluded) {
		this.newItemsIncluded = newItemsIncluded;
	}

	/**
	 * For "some", this node takes the loaded node's children list by reference and points each
	 * child's parent link at itself. It sets "some" directly because setSelectionState does not
	 * apply it. For "all" or "none", setSelectionState pushes the state down the existing
	 * children. Ancestors are recomputed either way, and then the derived include-new value is
	 * copied.
	 */
	public void mergeLoadedEntry(SyncListEntry node) {
		if (node.getSelectionState() == SELECTION_STATE_SOME) {
			this.children = node.children;
			if (children != null) {
				for (SyncListEntry child : children) {
					child.parent = this;
				}
			}
			this.selectionState = SELECTION_STATE_SOME;
		}
		setSelectionState(node.getSelectionState());
		setNewItemsIncluded(node.isNewItemsIncluded());
	}

	public void updateIndentLevels(int indentLevel) {
		this.indentLevel = indentLevel;
		if (children != null) {
			for (SyncListEntry child : children) {
				child.updateIndentLevels(indentLevel+1);
			}
		}
	}
	
	/**
	 * Matches both IDs with Utility.compareStrings. Returns null when there are no children or no
	 * match.
	 */
	public SyncListEntry getChild(String deviceID, String nodeID) {
		if (children != null) {
			for (SyncListEntry child : children) {
				if (Utility.compareStrings(child.getNodeID(), nodeID) && Utility.compareStrings(child.getDeviceID(), deviceID)) {
					return child;
				}
			}
			return null;
		}
		else {
			return null;
		}
	}

	public ArrayList<SyncListEntry> getChildren() {
		return children;
	}

	/**
	 * Rebuilds a node from one XML element. The icon is chosen from the item type because the file
	 * stores none.
	 */
	static class SyncListEntrySaxParser extends StructuredSaxParser {

		SyncListEntry result = new SyncListEntry();
		
		public SyncListEntrySaxParser(Attributes attributes) {
			setResult(result);
			result.setDeviceID(attributes.getValue("deviceID"));
			result.setDidlContentType(attributes.getValue("contentType"));
			result.setMediaItemType(MediaItem.getMediaItemTypeFromContentType(result.getDidlContentType()));
			result.setNodeID(attributes.getValue("nodeID"));
			result.setText(attributes.getValue("title"));
			switch (result.getMediaItemType()) {
			case MediaItem.AUDIO_ITEM_TYPE:
				result.setIconURL(LocalMediaItemProvider.BLANK_ALBUM_ICON_URL);
				break;
			case MediaItem.VIDEO_ITEM_TYPE:
				result.setIconURL(LocalMediaItemProvider.BLANK_VIDEO_ICON_URL);
				break;
			case MediaItem.IMAGE_ITEM_TYPE:
				result.setIconURL(LocalMediaItemProvider.BLANK_IMAGE_ICON_URL);
				break;
			case MediaItem.CONTAINER_ITEM_TYPE:
				result.setIconURL(LocalMediaItemProvider.FOLDER_ICON_URL);
				break;
			}
			String newItemsIncluded = attributes.getValue("includeNew");
			// Only the exact value "true" sets the flag; otherwise it stays false.
			if ("true".equals(newItemsIncluded)) {
				result.setNewItemsIncluded(true);
			}
			// A missing or unknown selection value leaves the default state 0, which is "none".
			// The field is assigned directly, so nothing propagates while parsing.
			String selection = attributes.getValue("selection");
			if ("all".equals(selection)) {
				result.selectionState = SELECTION_STATE_ALL;
			}
			else if ("some".equals(selection)) {
				result.selectionState = SELECTION_STATE_SOME;
			}
			else if ("none".equals(selection)) {
				result.selectionState = SELECTION_STATE_NONE;
			}
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			boolean result = false;
			// Only "entry" elements are parsed as children.
			if (localName.equals("entry")) {
				push(new SyncListEntrySaxParser(attributes));
				result = true;
			}
			return result;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException {
			// addChild replaces the child's parsed state with this node's unless this node is
			// "some". Saved files nest entries only under "some" nodes, so parsed states are kept.
			this.result.addChild((SyncListEntry) result);
		}
		
	}
}
