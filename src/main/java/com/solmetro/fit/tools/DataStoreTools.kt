/*
 * Stores and reads typed app settings in a single Preferences DataStore file named "health",
 * through calls that block the caller. Each read function builds a typed key from a string name,
 * takes the first snapshot of the data flow and returns the caller's default when the key is
 * absent. Each save function runs one edit transaction and returns only after it finishes. The
 * string constants are the shared key names, and the Context extensions at the end forward to the
 * Int and Long functions.
 */
package com.solmetro.fit.tools

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The top-level delegate gives one cached DataStore per process for this file name, so every
 * function below reads and writes the same store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "health"
)

/**
 * These are raw key names; each read or save wraps a name in a typed key, so the same name should
 * always be used with the same value type.
 */
val NOTIFY_LAST_SHOWN_TIME_MILLIS = "notify_shown_time_millis"
val NOTIFY_LAST_SHOWN_TYPE = "notify_last_shown_type"
val NOTIFY_SHOWN_COUNT = "notify_shown_count"
val MSG_TOKEN_TIME = "msg_token_time"
val MSG_TOKEN_VALUE = "msg_token_value"
val MSG_TOKEN_PARCK = "msg_token_parck"
val FIT_CACHE_EARN = "fit_cache_earn"
val FIT_ONE_DAY_EARN = "fit_one_day_earn"
val FIT_ADJUST_SECOND_DAY_OPEN = "fit_aj_sec_d_o"
val FIT_ADJUST_FIRST_TOP = "fit_aj_first_top"
val FIT_ADJUST_SECOND_TOP = "fit_aj_sec_d_top"
val FIT_CL_ID = "fit_cl_id"
val DS_PERSISTENT_NOTIFICATION = "ds_persistent_notification"
val DS_NOTIFY_MENTAL_TYPE = "ds_notify_mental_type"
val DS_FULL_SCREEN_STATE = "ds_full_screen_state"
val DS_NOTIFY_TOTAL_COUNT = "ds_notify_total_count"
val DS_HAS_NOTIFY_SHOW_TYPE = "ds_has_notify_show_type"
val DS_HAS_LAST_SHOW_TIME = "ds_has_last_show_time"

fun readBooleanDS(
    context: Context,
    key: String,
    default: Boolean
): Boolean {
    // runBlocking holds the calling thread until the first emission arrives, so a call on the main
    // thread waits for the disk read.
    return runBlocking {
        context.dataStore.data.map {
            // A key that was never saved yields the default, for example readBooleanDS(context,
            // DS_FULL_SCREEN_STATE, false) returns false until saveBoolean2DS stores a value.
            it[booleanPreferencesKey(key)] ?: default
        }.first()
    }

}

fun saveBoolean2DS(context: Context, key: String, value: Boolean) {
    runBlocking {
        // edit applies the change as an atomic read-modify-write and suspends until the write is
        // persisted, which runBlocking turns into a blocking call.
        context.dataStore.edit {
            it[booleanPreferencesKey(key)] = value
        }
    }
}

fun readDoubleDS(
    context: Context,
    key: String,
    default: Double
): Double {
    return runBlocking {
        context.dataStore.data.map {
            it[doublePreferencesKey(key)] ?: default
        }.first()
    }
}

fun saveDouble2DS(context: Context, key: String, value: Double) {
    runBlocking {
        context.dataStore.edit {
            it[doublePreferencesKey(key)] = value
        }
    }
}

fun readIntDS(context: Context, key: String, default: Int): Int {
    return runBlocking {
        context.dataStore.data.map {
            it[intPreferencesKey(key)] ?: default
        }.first()
    }
}

fun saveInt2DS(context: Context, key: String, value: Int) {
    runBlocking {
        context.dataStore.edit {
            it[intPreferencesKey(key)] = value
        }
    }
}

fun readLongDS(
    context: Context,
    key: String,
    default: Long
): Long {
    return runBlocking {
        context.dataStore.data.map {
            it[longPreferencesKey(key)] ?: default
        }.first()
    }
}

fun saveLong2DS(context: Context, key: String, value: Long) {
    runBlocking {
        context.dataStore.edit {
            it[longPreferencesKey(key)] = value
        }
    }
}

/**
 * The default parameter lets callers omit the fallback value.
 */
fun readStringDS(
    context: Context,
    key: String,
    default: String = ""
): String {
    return runBlocking {
        context.dataStore.data.map {
            it[stringPreferencesKey(key)] ?: default
        }.first()
    }
}

fun saveString2DS(context: Context, key: String, value: String) {
    runBlocking {
        context.dataStore.edit {
            it[stringPreferencesKey(key)] = value
        }
    }
}

/**
 * Each extension compiles to a static method taking a Context first, which would clash on the JVM
 * with the top-level function of the same name, so JvmName gives it a distinct name.
 */
@JvmName("readIntDSOf") fun Context.readIntDS(key: String, default: Int) = readIntDS(this, key, default)
@JvmName("saveInt2DSOf") fun Context.saveInt2DS(key: String, value: Int) = saveInt2DS(this, key, value)
@JvmName("readLongDSOf") fun Context.readLongDS(key: String, default: Long) = readLongDS(this, key, default)
@JvmName("saveLong2DSOf") fun Context.saveLong2DS(key: String, value: Long) = saveLong2DS(this, key, value)
