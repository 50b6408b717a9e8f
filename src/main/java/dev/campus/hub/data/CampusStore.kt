/*
 * Keeps synced campus records per owner in SQLite, plus one checkpoint row per owner holding the
 * sync cursor and timestamps. apply writes a batch of upsert and delete changes together with the
 * new checkpoint in one transaction, so either all of it lands or none does. records, cursor,
 * checkedAt and sourceCheckedAt read the stored state back. Every data method is synchronized on
 * the store instance, and the lock is reentrant, so replaceDemo can call clear and then apply.
 */
package dev.campus.hub.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema version 2 must stay in step with onUpgrade, which handles only the move from 1 to 2.
 */
class CampusStore(context: Context) : SQLiteOpenHelper(context, "campus.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records(owner TEXT NOT NULL, id TEXT NOT NULL, kind TEXT NOT NULL, " +
                "body TEXT NOT NULL, PRIMARY KEY(owner,id))",
        )
        db.execSQL(
            "CREATE TABLE checkpoints(owner TEXT PRIMARY KEY, cursor TEXT NOT NULL, " +
                "checked_at INTEGER NOT NULL, source_checked_at INTEGER)",
        )
    }

    /**
     * Any upgrade other than 1 to 2, such as 1 to 3, throws instead of migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = when {
        oldVersion == 1 && newVersion == 2 -> {
            // Checkpoint rows that already exist get NULL here, and sourceCheckedAt reports that
            // as null.
            db.execSQL("ALTER TABLE checkpoints ADD COLUMN source_checked_at INTEGER")
        }

        else -> error("Migration required: $oldVersion -> $newVersion")
    }

    /**
     * Rows come back sorted by id; a body that is not valid JSON makes JSONObject throw.
     */
    @Synchronized
    fun records(owner: String): List<CampusRecord> = readableDatabase.query(
        "records",
        arrayOf("id", "kind", "body"),
        "owner=?",
        arrayOf(owner),
        null,
        null,
        "id",
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(
                    CampusRecord(
                        cursor.getString(0),
                        cursor.getString(1),
                        JSONObject(cursor.getString(2)),
                    ),
                )
            }
        }
    }

    @Synchronized
    fun cursor(owner: String): String? = readableDatabase.rawQuery(
        "SELECT cursor FROM checkpoints WHERE owner=?",
        arrayOf(owner),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    @Synchronized
    fun checkedAt(owner: String): Long? = readableDatabase.rawQuery(
        "SELECT checked_at FROM checkpoints WHERE owner=?",
        arrayOf(owner),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }

    /**
     * The isNull check reports a missing value as null rather than as a number.
     */
    @Synchronized
    fun sourceCheckedAt(owner: String): Long? = readableDatabase.rawQuery(
        "SELECT source_checked_at FROM checkpoints WHERE owner=?",
        arrayOf(owner),
    ).use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
    }

    /**
     * Changes are applied in array order, so a later entry wins for the same id: an upsert of "a"
     * followed by a delete of "a" leaves no row. An unknown operation or a missing key throws
     * before setTransactionSuccessful, so the whole batch and the checkpoint roll back.
     */
    @Synchronized
    fun apply(owner: String, changes: JSONArray, nextCursor: String, downloadedAt: Long, sourceCheckedAt: Long? = null) {
        writableDatabase.run {
            beginTransaction()
            try {
                for (i in 0 until changes.length()) {
                    val change = changes.getJSONObject(i)
                    val recordId = change.getString("id")
                    when (change.getString("operation")) {
                        "upsert" -> {
                            val values = ContentValues().apply {
                                put("owner", owner)
                                put("id", recordId)
                                put("kind", change.getString("kind"))
                                put("body", change.getJSONObject("payload").toString())
                            }
                            // CONFLICT_REPLACE swaps out any existing row with the same (owner,
                            // id) key. A result of -1 means the insert failed, and check then
                            // aborts the transaction.
                            check(insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                        }
                        "delete" -> delete("records", "owner=? AND id=?", arrayOf(owner, recordId))
                        else -> error("Unsupported sync operation")
                    }
                }
                // The checkpoint is written in the same transaction, so the cursor only advances
                // together with its changes. REPLACE rewrites the whole row, so leaving out
                // sourceCheckedAt stores NULL over any earlier value.
                val checkpoint = ContentValues().apply {
                    put("owner", owner)
                    put("cursor", nextCursor)
                    put("checked_at", downloadedAt)
                    put("source_checked_at", sourceCheckedAt)
                }
                check(insertWithOnConflict("checkpoints", null, checkpoint, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * clear and apply run as two separate transactions, under the same lock.
     */
    @Synchronized
    fun replaceDemo() {
        clear("local-demo")
        val changes = JSONArray()
        demoRecords().forEach { record ->
            changes.put(
                JSONObject().apply {
                    put("id", record.id)
                    put("kind", record.kind)
                    put("operation", "upsert")
                    put("payload", record.payload)
                },
            )
        }
        // The checkpoint gets the fixed cursor "demo" and checked_at in epoch seconds.
        apply("local-demo", changes, "demo", System.currentTimeMillis() / 1000)
    }

    /**
     * Removes the owner's records and checkpoint together, so a cursor never outlives its data.
     */
    @Synchronized
    fun clear(owner: String) {
        writableDatabase.run {
            beginTransaction()
            try {
                delete("records", "owner=?", arrayOf(owner))
                delete("checkpoints", "owner=?", arrayOf(owner))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}
