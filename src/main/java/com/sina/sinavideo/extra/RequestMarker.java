/*
 * Declares no members, so any class can implement it as a tag.
 */
package com.sina.sinavideo.extra;

public interface RequestMarker {
}
