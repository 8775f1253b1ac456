package com.valtaza.brakelights.Other

/**
 * File-level state shared by all code in the process; starts at zero and empty until assigned.
 */
var lat = 0.0;
var lng = 0.0;
var addAddress = false;
var Address = "";
