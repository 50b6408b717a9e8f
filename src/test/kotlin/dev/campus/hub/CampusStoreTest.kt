/*
 * Exercises CampusStore on a Robolectric database: apply writes a page of task changes for one
 * owner along with that owner's cursor, check time and optional source check time; replaceDemo and
 * clear act per owner; and a version-1 file is upgraded. The store is created lazily and closed
 * after every test.
 */
package dev.campus.hub

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.CampusStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local cache that sync writes and the screens read. */
@RunWith(RobolectricTestRunner::class)
class CampusStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so the upgrade test can write its version-1 file before CampusStore first opens the
     * database.
     */
    private val store by lazy { CampusStore(context) }

    @After
    fun close() = store.close()

    /**
     * Builds one change of kind task; the title defaults to the id, so tests can read either field
     * back.
     */
    private fun change(id: String, operation: String, title: String = id) =
        JSONObject().put("id", id).put("kind", "task").put("operation", operation).put("payload", JSONObject().put("title", title))

    @Test
    fun applyUpsertsDeletesAndMovesTheCheckpoint() {
        store.apply("me", JSONArray().put(change("a", "upsert")).put(change("b", "upsert")), "c1", 100, 90)
        // This page passes no fifth argument, and sourceCheckedAt below reads null even though the
        // first page passed 90.
        store.apply("me", JSONArray().put(change("a", "upsert", "renamed")).put(change("b", "delete")), "c2", 200)
        assertEquals(listOf("renamed"), store.records("me").map { it.title })
        assertEquals("c2", store.cursor("me"))
        assertEquals(200L, store.checkedAt("me"))
        assertNull(store.sourceCheckedAt("me"))
        assertTrue(store.records("other").isEmpty())
    }

    @Test
    fun unknownOperationRollsBackTheWholePage() {
        store.apply("me", JSONArray().put(change("a", "upsert")), "c1", 100)
        // The unknown operation comes after an upsert of b, yet neither b nor cursor c2 is kept:
        // the page is applied all or nothing.
        val failed = runCatching { store.apply("me", JSONArray().put(change("b", "upsert")).put(change("a", "move")), "c2", 200) }
        assertTrue(failed.isFailure)
        assertEquals(listOf("a"), store.records("me").map { it.id })
        assertEquals("c1", store.cursor("me"))
    }

    @Test
    fun replaceDemoAndClear() {
        store.apply("local-demo", JSONArray().put(change("stale", "upsert")), "x", 1)
        store.apply("me", JSONArray().put(change("a", "upsert")), "c1", 100)
        // replaceDemo drops the stale demo row, writes 5 demo records with cursor demo, and leaves
        // the other owner's record alone.
        store.replaceDemo()
        assertEquals(5, store.records("local-demo").size)
        assertTrue(store.records("local-demo").none { it.id == "stale" })
        assertEquals("demo", store.cursor("local-demo"))
        store.clear("local-demo")
        assertTrue(store.records("local-demo").isEmpty())
        assertNull(store.cursor("local-demo"))
        assertEquals(1, store.records("me").size)
    }

    @Test
    fun upgradesVersionOneAndRefusesOthers() {
        // A hand-built version-1 schema whose checkpoints table has no source check time column;
        // opening the store upgrades it, the migrated row reports null, and a later apply can
        // store 150.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("campus.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE records(owner TEXT NOT NULL, id TEXT NOT NULL, kind TEXT NOT NULL, body TEXT NOT NULL, PRIMARY KEY(owner,id))")
            db.execSQL("CREATE TABLE checkpoints(owner TEXT PRIMARY KEY, cursor TEXT NOT NULL, checked_at INTEGER NOT NULL)")
            db.execSQL("INSERT INTO checkpoints VALUES('me', 'c1', 100)")
            db.version = 1
        }
        assertNull(store.sourceCheckedAt("me"))
        store.apply("me", JSONArray(), "c2", 200, 150)
        assertEquals(150L, store.sourceCheckedAt("me"))
        // Calling onUpgrade directly with a step from version 2 to 3 must throw with this message.
        val refused = runCatching { store.onUpgrade(store.writableDatabase, 2, 3) }.exceptionOrNull()
        assertEquals("Migration required: 2 -> 3", refused?.message)
    }
}
