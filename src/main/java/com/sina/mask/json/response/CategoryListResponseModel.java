/*
 * Response model whose data field holds one CategoryInfo, returned by the overridden getData. Its
 * checkDataComplete returns false whatever data holds.
 */
package com.sina.mask.json.response;

import com.sina.mask.data.models.CategoryInfo;

public class CategoryListResponseModel extends BaseResponseModel {

    private CategoryInfo data;

    @Override
    public CategoryInfo getData() {
        return data;
    }

    public void setData(CategoryInfo data) {
        this.data = data;
    }

    @Override
    public boolean checkDataComplete() {
        return false;
    }
}
