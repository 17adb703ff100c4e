/*
 * Holds one phone contact and derives an index letter from its sort key for grouping. setSortKey
 * sets both sortKey and sort, so sort stays null until it is called; equality and hash use only
 * the phone.
 */
package com.sina.mask.data.models;

import android.text.TextUtils;

import java.io.Serializable;

public class ContactData implements Serializable {
    private static final String FORMAT = "^[a-z,A-Z].*$";
    /**
     * Optional +86, then 1, one of 3, 5, 7 or 8, and nine more digits: eleven digits in all.
     */
    private static final String FORMAT_PHONE = "^(\\+86)?1[3578][0-9]{9}$";
	private String contactId;
	private String name;
	private String phone;

	private String sortKey;

	private String sort;

    private int hasNumber;

    public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSortKey() {
		return sortKey;
	}

	/**
	 * Takes the first character of the trimmed key, upper-cased, and replaces it with "#" if
	 * FORMAT rejects it. For example " zhang" gives "Z" and "9abc" gives "#".
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
		if (!TextUtils.isEmpty(sortKey)) {
			sort = sortKey.trim().substring(0, 1).toUpperCase();
			if (!sort.matches(FORMAT)) {
				sort = "#";
			}
		}else {
			// a contact without a sort key is grouped under "#"
			sort = "#";
		}
	}

    public int getHasNumber() {
        return hasNumber;
    }

    public void setHasNumber(int hasNumber) {
        this.hasNumber = hasNumber;
    }

    public String getSort() {
		return sort;
	}

    /**
     * Returns false for null instead of throwing; spaces or dashes are not stripped before
     * matching.
     */
    public static boolean checkPhoneNumber(String phone) {
        if (phone == null) {
            return false;
        }
        return phone.matches(FORMAT_PHONE);
    }

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o != null && o instanceof ContactData) {
			equals = (((ContactData)o).getPhone().equals(phone));
		}
		return equals;
	}

	@Override
	public int hashCode() {
		// Only phone, as in equals; it must be non-null here.
		return phone.hashCode();
	}

}
