package com.sina.sinavideo.core.activity.input;

/**
 * What a presenter-based activity hands to its presenter factory: the API client of the island
 * screens (ShineApiClient).
 */
public interface ActivityInput {
}
