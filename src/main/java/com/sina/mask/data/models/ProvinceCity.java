/*
 * Holds a province or a city as an id and a name, with provinces nesting their cities in the same
 * type.
 */
package com.sina.mask.data.models;

import java.io.Serializable;
import java.util.List;

/**
 * A province with its cities, or a city (cities null).
 */
public class ProvinceCity implements Serializable {
	private String id;
	private String name;
	/**
	 * CityPickerDialog treats a null list the same as an empty one.
	 */
	private List<ProvinceCity> cities;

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

	public List<ProvinceCity> getCities() {
		return cities;
	}

	public void setCities(List<ProvinceCity> cities) {
		this.cities = cities;
	}
}
