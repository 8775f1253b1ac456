package com.valtaza.brakelights.Other

/**
 * The device position is shared across the package. 0.0,0.0 means not yet known to reverseGeocode
 * and APISearchList.
 */
var currentLat = 0.0
var currentLng = 0.0
