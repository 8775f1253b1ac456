package com.valtaza.brakelights.Model

/**
 * Must be assigned before first read, or access throws UninitializedPropertyAccessException.
 */
lateinit var kCurrentUser: User
