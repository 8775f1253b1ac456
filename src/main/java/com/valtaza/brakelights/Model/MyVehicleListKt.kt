package com.valtaza.brakelights.Model

/**
 * Shared across the app; logout replaces both lists with empty instances.
 */
var myehiclelist: MyVehicleList = MyVehicleList()
var alertlist: MyVehicleList = MyVehicleList()
