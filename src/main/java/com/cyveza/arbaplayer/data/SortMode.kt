/*
 * Four named sort modes as a plain enum, with no data or behavior attached.
 */
package com.cyveza.arbaplayer.data

enum class SortMode { DEFAULT, NEWEST, AZ, RATING }
