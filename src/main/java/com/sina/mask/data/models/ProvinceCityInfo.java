/*
 * Serializable wrapper around a list of ProvinceCity entries; the accessors hand the same list
 * reference in and out without checks.
 */
package com.sina.mask.data.models;

import com.sina.sinavideo.extra.RequestMarker;

import java.io.Serializable;
import java.util.List;

public class ProvinceCityInfo implements RequestMarker, Serializable {
	private List<ProvinceCity> provinces;
	
	public List<ProvinceCity> getProvinces() {
		return provinces;
	}
	
	public void setProvinces(List<ProvinceCity> provinces) {
		this.provinces = provinces;
	}
	
}
