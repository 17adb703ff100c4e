/*
 * Shows a province picker and a city picker. The constructor starts the list request.
 * notifySuccess swaps in the list on the handler's thread and then reapplies the remembered ids
 * through select. Moving the province picker resets the city to the first entry and refreshes the
 * city source. setSelectedIds can run before or after the list arrives. release drops both the
 * pending callback and any queued update.
 */
package com.sina.mask.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.sina.mask.R;
import com.sina.mask.SinaMaskApplication;
import com.sina.mask.adapter.PickerDataSource;
import com.sina.mask.api.ShineApiClient;
import com.sina.mask.data.models.ProvinceCity;
import com.sina.mask.json.response.ProvinceCityResponseModel;
import com.sina.mask.view.ScrollPicker;
import com.sina.sinavideo.error.HttpError;
import com.sina.sinavideo.extra.RequestMarker;
import com.sina.sinavideo.request.RequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Province and city on two ScrollPickers, loaded from the server
 * (api/other/get_province_city); the done button hands the pair to onCitySelected.
 */
public abstract class CityPickerDialog extends Dialog implements RequestCallback<RequestMarker>, View.OnClickListener {
	/**
	 * Bound to the looper of the thread that builds the dialog, so the posted responses touch the
	 * views there.
	 */
	private final Handler handler = new Handler();
	private final ShineApiClient apiClient;
	/**
	 * Starts empty, so the sources and cities() work before any response arrives. A successful
	 * response replaces the whole list.
	 */
	private List<ProvinceCity> provinces = new ArrayList<ProvinceCity>();
	/**
	 * Index into provinces; city indexes into that province's cities.
	 */
	private int province;
	private int city;
	/**
	 * Remembered so that select can apply them again once the list arrives.
	 */
	private String provinceId;
	private String cityId;
	private final ScrollPicker provincePicker;
	private final ScrollPicker cityPicker;
	private final PickerDataSource provinceSource = new PickerDataSource() {
		@Override
		public int getCount() {
			return provinces.size();
		}

		@Override
		public String getItem(int position) {
			return provinces.get(position).getName();
		}
	};
	private final PickerDataSource citySource = new PickerDataSource() {
		@Override
		public int getCount() {
			return cities().size();
		}

		@Override
		public String getItem(int position) {
			return cities().get(position).getName();
		}
	};

	public CityPickerDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_city_picker);
		provincePicker = (ScrollPicker) findViewById(R.id.province_picker);
		cityPicker = (ScrollPicker) findViewById(R.id.city_picker);
		provincePicker.setDataSource(provinceSource);
		cityPicker.setDataSource(citySource);
		provincePicker.setOnPositionChangeListener(new ScrollPicker.OnPositionChangeListener() {
			@Override
			public void onPositionChanged(int currentPosition) {
				// Setting city to 0 before the refresh keeps it inside the new province's city
				// list.
				province = currentPosition;
				city = 0;
				citySource.notifyDataSetChanged();
			}
		});
		cityPicker.setOnPositionChangeListener(new ScrollPicker.OnPositionChangeListener() {
			@Override
			public void onPositionChanged(int currentPosition) {
				city = currentPosition;
			}
		});
		findViewById(R.id.city_picker_done).setOnClickListener(this);
		apiClient = ((SinaMaskApplication) context.getApplicationContext()).getApiClient();
		// The response can arrive after the dialog is gone, which is why release cancels it.
		apiClient.getProvinceCity(this);
	}

	public abstract void onCitySelected(ProvinceCity province, ProvinceCity city);

	/** Selects these ids once the list is there (now or when it arrives). */
	public void setSelectedIds(String provinceId, String cityId) {
		this.provinceId = provinceId;
		this.cityId = cityId;
		select();
	}

	private void select() {
		// indexOf gives -1 when the id is absent or the list is empty, and max turns that into 0.
		// Province is set first because cities() reads it.
		province = Math.max(0, indexOf(provinces, provinceId));
		city = Math.max(0, indexOf(cities(), cityId));
		// The city source is refreshed before its position is set, so the picker counts the new
		// province's cities.
		citySource.notifyDataSetChanged();
		provincePicker.setCurrentPosition(province);
		cityPicker.setCurrentPosition(city);
	}

	private List<ProvinceCity> cities() {
		// An index past the end (for example 0 on an empty list) or null cities gives an empty
		// list, so the counts are 0 instead of throwing.
		List<ProvinceCity> cities = province < provinces.size() ? provinces.get(province).getCities() : null;
		return cities == null ? new ArrayList<ProvinceCity>() : cities;
	}

	private static int indexOf(List<ProvinceCity> list, String id) {
		for (int i = 0; i < list.size(); i++) {
			// Every entry needs a non-null id, because getId() is dereferenced; a null target id
			// matches nothing.
			if (list.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void notifySuccess(int serial, final RequestMarker data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProvinceCityResponseModel response = (ProvinceCityResponseModel) data;
				// If any link is null, the previous list and selection stay as they were.
				if (response != null && response.getData() != null && response.getData().getProvinces() != null) {
					provinces = response.getData().getProvinces();
					provinceSource.notifyDataSetChanged();
					select();
				}
			}
		});
	}

	@Override
	public void notifyFailure(int serial, HttpError error) {
	}

	@Override
	public void onClick(View v) {
		List<ProvinceCity> cities = cities();
		// With no provinces, the click is ignored. A province without cities is passed with a null
		// city.
		if (province < provinces.size()) {
			// The dialog is dismissed before the callback runs.
			dismiss();
			onCitySelected(provinces.get(province), city < cities.size() ? cities.get(city) : null);
		}
	}

	/** Drops the pending list request. */
	public void release() {
		// Cancelling the callback alone would leave a response that is already posted still able
		// to run, so the handler queue is cleared too.
		apiClient.cancelCallback(this);
		handler.removeCallbacksAndMessages(null);
	}
}
