/*
 * Holds the items of the state spinners. The fifty US states come in alphabetical order after one
 * leading prompt, so a state's spinner position is one more than its place among the states.
 */
package com.valtaza.brakelights.Utility

/**
 * Because this is an object, the array is built once and shared by every caller.
 */
object utils {
    /** The state spinners' items; the first one means that none is picked yet. */
    val stateList = arrayOf(
        "Select State", "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado",
        "Connecticut", "Delaware", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois", "Indiana",
        "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan",
        "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire",
        "New Jersey", "New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma",
        "Oregon", "Pennsylvania", "Rhode Island", "South Carolina", "South Dakota", "Tennessee",
        "Texas", "Utah", "Vermont", "Virginia", "Washington", "West Virginia", "Wisconsin", "Wyoming"
    )
}
