/*
 * Builds a device tree from a UPnP device description document. parse runs the SAX helpers with
 * MapParser and ListParser, which turn the XML into nested HashMaps and ArrayLists keyed by local
 * element name. The private constructor walks that tree recursively, filling text fields, icons
 * and services and building one child object per embedded device, each linked to its parent. The
 * URL base and server header are set only on the root; getURLBase follows the parent chain up to
 * it, and getIconUrl resolves a chosen icon's path against that base.
 */
package com.daltevo.upnp;

import com.daltevo.saxhelpers.StructuredSaxDocumentParser;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A parsed UPnP device description (root/URLBase, device, iconList, serviceList, deviceList).
 * Embedded devices share the root's URLBase.
 */
public class UpnpDeviceDescription
{
	/**
	 * These fields come from text, so each one is null when its element is missing or blank.
	 */
	String deviceType;
	String friendlyName;
	String manufacturer;
	String manufacturerURL;
	String modelName;
	String modelNumber;
	String modelURL;
	String udn;
	/**
	 * Only the root's value is read, because getURLBase on an embedded device defers to its
	 * parent.
	 */
	private String urlBase;
	/**
	 * Only the root gets the server header from parse; on embedded devices this stays null.
	 */
	private String userAgent;
	private UpnpDeviceDescription parent;
	private UpnpDeviceIcon[] icons;
	private UpnpServiceDescription[] services;
	private UpnpDeviceDescription[] subDevices;

	@SuppressWarnings("unchecked")
	public static UpnpDeviceDescription parse(String xml, String serverHeader) throws SAXException
	{
		HashMap<String, Object> root = (HashMap<String, Object>) new StructuredSaxParserDriver().parse(xml, new StructuredSaxDocumentParser(new MapParser()));
		// Rejects both a missing document and a "device" child that was parsed as text instead of
		// as a nested map.
		if (root == null || !(root.get("device") instanceof HashMap))
			throw new SAXException("No device element in device description.");
		UpnpDeviceDescription result = new UpnpDeviceDescription(null, (HashMap<String, Object>) root.get("device"));
		result.urlBase = text(root, "URLBase");
		result.userAgent = serverHeader;
		return result;
	}

	@SuppressWarnings("unchecked")
	private UpnpDeviceDescription(UpnpDeviceDescription parent, HashMap<String, Object> device)
	{
		this.parent = parent;
		deviceType = text(device, "deviceType");
		friendlyName = text(device, "friendlyName");
		manufacturer = text(device, "manufacturer");
		manufacturerURL = text(device, "manufacturerURL");
		modelName = text(device, "modelName");
		modelNumber = text(device, "modelNumber");
		modelURL = text(device, "modelURL");
		udn = text(device, "UDN");

		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) device.get("iconList");
		if (list != null)
		{
			// icons and subDevices stay null when their lists are missing, while services is
			// always an array, empty if there is no serviceList.
			icons = new UpnpDeviceIcon[list.size()];
			for (int i = 0; i < icons.length; i++)
			{
				HashMap<String, Object> map = list.get(i);
				UpnpDeviceIcon icon = icons[i] = new UpnpDeviceIcon();
				icon.mimeType = text(map, "mimetype");
				// A missing or non-numeric size becomes 0.
				icon.width = number(map, "width");
				icon.height = number(map, "height");
				icon.url = text(map, "url");
			}
		}

		list = (ArrayList<HashMap<String, Object>>) device.get("serviceList");
		services = new UpnpServiceDescription[list == null ? 0 : list.size()];
		for (int i = 0; i < services.length; i++)
		{
			HashMap<String, Object> map = list.get(i);
			UpnpServiceDescription service = services[i] = new UpnpServiceDescription();
			service.serviceType = text(map, "serviceType");
			service.serviceId = text(map, "serviceId");
			service.scpdURL = text(map, "SCPDURL");
			service.controlURL = text(map, "controlURL");
			service.eventSubURL = text(map, "eventSubURL");
		}

		list = (ArrayList<HashMap<String, Object>>) device.get("deviceList");
		if (list != null)
		{
			subDevices = new UpnpDeviceDescription[list.size()];
			for (int i = 0; i < subDevices.length; i++)
				subDevices[i] = new UpnpDeviceDescription(this, list.get(i));
		}
	}

	/**
	 * Trimmed text of a child element; null when it is missing or empty.
	 */
	private static String text(HashMap<String, Object> map, String name)
	{
		Object value = map.get(name);
		// Nested maps and lists are not text, so those children also give null here.
		if (!(value instanceof String))
			return null;
		String s = ((String) value).trim();
		return s.length() == 0 ? null : s;
	}

	private static int number(HashMap<String, Object> map, String name)
	{
		try
		{
			// text returns null for a missing element, and Integer.parseInt(null) throws
			// NumberFormatException, so that case also ends up as 0.
			return Integer.parseInt(text(map, name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public String getURLBase()
	{
		// Recurses up to the root device, whose urlBase comes from the URLBase element or from
		// setURLBase.
		return parent != null ? parent.getURLBase() : urlBase;
	}

	public void setURLBase(String value)
	{
		// On an embedded device the value is stored, but getURLBase still returns the root's
		// value.
		urlBase = value;
	}

	public String getUDN()
	{
		return udn;
	}

	public String getFriendlyName()
	{
		return friendlyName;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public String getManufacturerURL()
	{
		return manufacturerURL;
	}

	public String getModelName()
	{
		return modelName;
	}

	public String getModelNumber()
	{
		return modelNumber;
	}

	public String getModelURL()
	{
		return modelURL;
	}

	public UpnpDeviceIcon[] getIcons()
	{
		return icons;
	}

	public UpnpServiceDescription[] getServiceDescriptions()
	{
		return services;
	}

	public UpnpDeviceDescription[] getSubDeviceDescriptions()
	{
		return subDevices;
	}

	/**
	 * Absolute URL of the icon whose width is nearest to size, PNG first on a tie; null without
	 * icons.
	 */
	public String getIconUrl(int size)
	{
		UpnpDeviceIcon best = null;
		if (icons != null)
		{
			for (UpnpDeviceIcon icon : icons)
			{
				// Icons without a url cannot be returned, so they are never chosen, even when
				// their size matches.
				if (icon.url == null)
					continue;
				// A strictly nearer width replaces the current pick; a PNG replaces it only if its
				// width is exactly the same. For size 48, a 32 PNG and then a 64 JPEG tie on
				// distance 16, so the first one (the 32 PNG) is kept.
				if (best == null || Math.abs(icon.width - size) < Math.abs(best.width - size)
						|| (icon.width == best.width && "image/png".equals(icon.mimeType)))
					best = icon;
			}
		}
		if (best == null)
			return null;
		try
		{
			// Resolves a relative icon path against the device's URL base; if that fails, the path
			// is returned exactly as written.
			return new URL(new URL(getURLBase()), best.url).toString();
		}
		catch (MalformedURLException e)
		{
			return best.url;
		}
	}

	/**
	 * Collects child elements by local name: text, a nested device, or a list of entries.
	 */
	private static class MapParser extends StructuredSaxParser
	{
		/**
		 * Maps each child element's local name to its parsed value; a repeated name keeps only the
		 * last one.
		 */
		HashMap<String, Object> values = new HashMap<String, Object>();

		MapParser()
		{
			setResult(values);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Only device, iconList, serviceList and deviceList are parsed as structures; every
			// other child element is taken as text.
			if (localName.equals("device"))
				push(new MapParser());
			else if (localName.equals("iconList") || localName.equals("serviceList") || localName.equals("deviceList"))
				push(new ListParser());
			else
				push(new StructuredSaxTextParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			values.put(localName, result);
		}
	}

	private static class ListParser extends StructuredSaxParser
	{
		ArrayList<Object> list = new ArrayList<Object>();

		ListParser()
		{
			setResult(list);
		}

		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Each list entry is parsed as a map, whatever its element name, so icons, services
			// and devices are handled alike.
			push(new MapParser());
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String qName, Object result) throws SAXException
		{
			// Entries keep document order, and the constructor builds its arrays in the same
			// order.
			list.add(result);
		}
	}
}
