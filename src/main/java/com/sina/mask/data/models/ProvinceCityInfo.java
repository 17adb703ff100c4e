package com.sina.mask.data.models;

import com.sina.sinavideo.interfaces.model.IBaseModel;

import java.util.List;

/**
 * Holds the province list only. No page size is kept, and the list stays null until it is set.
 */
public class ProvinceCityInfo implements IBaseModel {
	private List<ProvinceCity> provinces;
	
	public List<ProvinceCity> getProvinces() {
		return provinces;
	}
	
	public void setProvinces(List<ProvinceCity> provinces) {
		this.provinces = provinces;
	}
	
}
