/*
 * Holds one membership plan's text fields and two lists, with string constants giving key names
 * for most of the fields. Scalar fields are replaced by their setters, while the feature-id and
 * bullet-point setters each append one element to a list created with the object.
 */
package com.calvarix.android.data;

import java.util.ArrayList;

public class Membership{

	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String LONG_DESC = "long_desc";
	public static final String SHORT_DESC = "short_desc";
	public static final String PRICE_MONTH = "price_month";
	public static final String PRICE_MONTH_FORMATTED = "price_month_formatted";
	public static final String FEATURE_IDS = "feature_ids";
	public static final String BRIDGE_KEY = "bridge_key";

	private String name;
	private String id;
	private String long_desc;
	private String short_desc;
	private String price_month;
	private String price_month_formatted;
	/**
	 * Created with the object, so getFeatureIds never returns null; an object given no ids yields
	 * an empty list.
	 */
	private ArrayList<Integer> feature_ids = new ArrayList<Integer>();
	private ArrayList<String> bullet_points = new ArrayList<String>();
	private String bridge_key;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return short_desc;
	}

	public void setShortDescription(String short_desc) {
		this.short_desc = short_desc;
	}

	public String getLongDescription() {
		return long_desc;
	}

	public void setLongDescription(String long_desc) {
		this.long_desc = long_desc;
	}

	public String getPriceMonth() {
		return price_month;
	}

	public void setPriceMonth(String price_month) {
		this.price_month = price_month;
	}

	public String getPriceMonthFormatted() {
		return price_month_formatted;
	}

	public void setPriceMonthFormatted(String price_month_formatted) {
		this.price_month_formatted = price_month_formatted;
	}

	/**
	 * Returns the list itself, so changes made through it alter this object.
	 */
	public ArrayList<Integer> getFeatureIds() {
		return feature_ids;
	}

	/**
	 * Appends rather than replaces: calling with 3 then 5 leaves [3, 5].
	 */
	public void setFeatureIds(Integer feature_id) {
		this.feature_ids.add(feature_id);
	}

	public String getBridgeKey() {
		return bridge_key;
	}

	public void setBridgeKey(String bridge_key) {
		this.bridge_key = bridge_key;
	}
	
	public ArrayList<String> getBullet_points() {
		return bullet_points;
	}

	/**
	 * Appends one bullet point, like setFeatureIds; this list has no key constant.
	 */
	public void setBullet_points(String bullet_point) {
		this.bullet_points.add(bullet_point);
	}

}
