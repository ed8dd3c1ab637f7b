/*
 * Holds one playlist track's title, location, description and type as final fields set once in the
 * constructor.
 */
package com.fennora.lagudjtrukoleng2020offline;

/**
 * One track of a playlist. The type is one of the track types of the app's arrays: "asset" (the
 * location is a path in the app's assets) or "url" (the location is an http(s) URL).
 */
public class AudioItem
	{
	static final String TYPE_URL="url";

	public final String title;
	public final String location;
	public final String description;
	public final String type;

	public AudioItem(String title, String location, String description, String type)
		{
		this.title=title;
		this.location=location;
		this.description=description;
		this.type=type;
		}

	boolean isUrl()
		{
		// Comparing from the constant's side means a null type gives false instead of throwing.
		return TYPE_URL.equals(type);
		}
	}
