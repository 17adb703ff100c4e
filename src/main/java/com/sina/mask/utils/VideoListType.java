/*
 * Names five video list categories in a fixed declared order.
 */
package com.sina.mask.utils;

public enum VideoListType {
	Sports, News, TVdrama, Live, Movie;
}
