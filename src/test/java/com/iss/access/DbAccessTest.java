/*
 * Tests the DbAccess mapping layer on SQLite under Robolectric. In the first test, annotated Note
 * entities are saved, queried through Selector, updated field by field and deleted through
 * WhereBuilder. In the second, reopening a file with a higher version calls the upgrade listener
 * with both version numbers. Each test opens its own database file, so they share no rows.
 */
package com.iss.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galveren.flippedjxb.sdk.converter.FileStateConverter;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.iss.access.db.converter.ColumnConverterFactory;
import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbAccessTest {

    /**
     * The table is "note" and the title field maps to column "title_text", so queries must name
     * title_text rather than title. scratch is transient and reads back as null, and state goes
     * through the converter registered in the first test.
     */
    @Table(name = "note")
    static class Note {
        @Id
        int id;
        @Column(column = "title_text")
        String title;
        boolean done;
        Long due;
        FileState state;
        transient String scratch;
        Object notAColumn;

        Note() {
        }

        /**
         * Every note gets the same state and a non-null scratch, so reading them back shows
         * whether the converter and the transient rule hold.
         */
        Note(String title, boolean done, Long due) {
            this.title = title;
            this.done = done;
            this.due = due;
            this.state = FileState.UNZIPSUCCESS;
            this.scratch = "x";
        }
    }

    /**
     * Builds a config for a database file in the app's files directory. The upgrade listener is
     * set only when one is given.
     */
    private static DbAccess open(String name, int version, DbAccess.DbUpgradeListener listener) {
        DbAccess.DaoConfig config = new DbAccess.DaoConfig(RuntimeEnvironment.getApplication());
        config.setDbDir(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        config.setDbName(name);
        config.setDbVersion(version);
        if (listener != null) {
            config.setDbUpgradeListener(listener);
        }
        return DbAccess.create(config);
    }

    @Test
    public void entitiesMapToColumnsAndQueriesBindTheirValues() throws Exception {
        // Registered before any Note is saved, so the FileState field has a converter when rows
        // are written and read.
        ColumnConverterFactory.registerColumnConverter(FileState.class, new FileStateConverter());
        DbAccess db = open("mapping.db", 1, null);
        String tricky = "O'Brien\"; DROP TABLE note; --";
        List<Note> notes = new ArrayList<>();
        notes.add(new Note("a", false, 5L));
        notes.add(new Note(tricky, true, null));
        notes.add(new Note("c", true, 7L));
        // Saving assigns ids back into the objects in list order: 1, 2 and 3.
        db.saveOrUpdateAll(notes);
        assertEquals(3, notes.get(2).id);

        // The title holds quotes, a semicolon and SQL text; matching it exactly and reading it
        // back unchanged shows the value reaches SQLite intact.
        Note found = db.findFirst(Selector.from(Note.class).where("title_text", "=", tricky).and("done", "==", true));
        assertEquals(2, found.id);
        assertTrue(found.done);
        assertNull(found.due);
        assertEquals(FileState.UNZIPSUCCESS, found.state);
        assertNull(found.scratch);
        // Under SQL rules "= NULL" matches no row, so a count of 1 for "=" and 2 for "!=" shows
        // null comparisons are turned into null checks.
        assertEquals(1, db.count(Selector.from(Note.class).where("due", "=", null)));
        assertEquals(2, db.count(Selector.from(Note.class).where("due", "!=", null)));
        // Done notes are ids 2 and 3; descending id order puts "c" (id 3) first.
        List<Note> newestFirst = db.findAll(Selector.from(Note.class).where("done", "=", true).orderBy("id", true));
        assertEquals("c", newestFirst.get(0).title);
        assertEquals(2, newestFirst.size());

        found.title = "renamed";
        found.done = false;
        // Only the done column is written, so the renamed title is not stored and the reread row
        // still holds the tricky title.
        db.update(found, "done");
        Note reread = db.findFirst(Selector.from(Note.class).where("id", "=", 2));
        assertFalse(reread.done);
        assertEquals(tricky, reread.title);
        reread.due = 9L;
        // The object already has id 2, so saveOrUpdate updates in place and the count stays 3.
        db.saveOrUpdate(reread);
        assertEquals(3, db.count(Selector.from(Note.class)));
        assertEquals(Long.valueOf(9), ((Note) db.findFirst(Selector.from(Note.class).where("id", "=", 2))).due);

        // Now only id 3 is done (id 1 never was, id 2 was just cleared), so one row goes, leaving
        // 2; deleting reread (id 2) leaves 1.
        db.delete(Note.class, WhereBuilder.where("done", "=", true));
        assertEquals(2, db.count(Selector.from(Note.class)));
        db.delete(reread);
        assertEquals(1, db.count(Selector.from(Note.class)));
        assertTrue(db.tableIsExist(Note.class));
    }

    @Test
    public void aNewVersionCallsTheUpgradeListenerWithTheOldOne() throws Exception {
        // One row is written at version 1 and the file is closed, so the reopen at version 2 goes
        // through the version check on an existing table.
        DbAccess db = open("upgrade.db", 1, null);
        db.saveOrUpdate(new Note("a", false, null));
        db.close();
        // A final array lets the lambda record the versions it receives.
        final int[] versions = new int[2];
        DbAccess upgraded = open("upgrade.db", 2, (b, oldVersion, newVersion) -> {
            versions[0] = oldVersion;
            versions[1] = newVersion;
            try {
                // Any failure to alter the table is rethrown unchecked, so it fails the test
                // rather than passing silently.
                b.execNonQuery("ALTER TABLE note ADD COLUMN extra TEXT");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(1, upgraded.count(Selector.from(Note.class)));
        assertEquals(1, versions[0]);
        assertEquals(2, versions[1]);
        Cursor columns = upgraded.execQuery("SELECT * FROM note");
        // getColumnIndex returns -1 for a missing column, so a positive index shows the added
        // column exists.
        assertTrue(columns.getColumnIndex("extra") > 0);
        columns.close();
    }
}
