/*
 * Wraps one Long value, opOrderStamp, in an immutable data class.
 */
package norravio.android.sdk.model

data class FileLockV1Response(val opOrderStamp: Long)
