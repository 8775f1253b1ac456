package com.valtaza.brakelights.Utility

import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

@JvmName("isValidEmailOf")
fun isValidEmail(email: String) = email.isValidEmail()

/** A mobile number: 10 to 13 digits, optionally after a leading "+". */
fun String.isValidContact(): Boolean = Regex("\\+?[0-9]{10,13}").matches(this)

@JvmName("isValidContactOf")
fun isValidContact(contact: String) = contact.isValidContact()

/** org.json's getString gives "null" for a JSON null; that becomes "". */
fun String.manageNull(): String = if (this == "null") "" else this

@JvmName("manageNullOf")
fun manageNull(value: String) = value.manageNull()

/** The server's "true"/"false" (or "1"/"0") flags. */
fun isTrue(value: String) = value.equals("true", ignoreCase = true) || value == "1"

/** The server's Unix time in seconds; 0 when it isn't a number. */
fun longFrmStr(value: String): Long = value.trim().toLongOrNull() ?: 0L

fun TimeStampToDate(seconds: Long): String =
    SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(seconds * 1000))
