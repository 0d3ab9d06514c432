/*
 * Gson-mapped category of a location list, carrying city, text, weather code, temperature, a
 * count, its posts and nested location entries read from the annotated JSON keys. As an
 * expandable-list parent it always starts collapsed and exposes its posts through one
 * CategoryGroup child. header and emptyClass have no JSON mapping and are set in code.
 */
package com.elterio.me.hottel.server;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Category row of a location list. getChildItemList and isInitiallyExpanded are the ParentListItem overrides.
 */
public class LocationCategory implements ParentListItem {
	
	@Expose
	@SerializedName("city")
	private String city;
	@Expose
	@SerializedName("cate")
	private String category;

	@Expose
	@SerializedName("text")
	private String text;
	
	@Expose
	@SerializedName("weather")
	private int weather;
	@Expose
	@SerializedName("celsius")
	private double celsius;
	
	@Expose
	@SerializedName("count")
	private int count;
    
	@Expose
	@SerializedName("groups")
	private ArrayList<Post> groups;
	
	@Expose
	@SerializedName("locations")
	private ArrayList<Object> subLocations;
	
	private boolean header = false;
	public boolean emptyClass = false;

	
	@Override
	public List<?> getChildItemList() {
		// A new one-element list is built on every call, so each category has exactly one child,
		// which pairs the category name with the posts list from getGroups, even when that list is
		// null.
		List<CategoryGroup> cgroup = new ArrayList<>();
		cgroup.add(new CategoryGroup(getCategory(), getGroups()));
		return cgroup;
	}

	@Override
	public boolean isInitiallyExpanded() {
	      return false;
	}
	
	public String getCategory() {
		return category;
	}
	
	public double getCelsius() {
		return celsius;
	}
	
	public String getCity() {
		return city;
	}
	
	public int getCount() {
		return count;
	}
	
	public ArrayList<Post> getGroups() {
		return groups;
	}
	
	public ArrayList<Object> getSubLocationsList() {
		return subLocations;
	}
	
	public String getText() {
		return text;
	}
	
	public int getWeather() {
		return weather;
	}

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

}
