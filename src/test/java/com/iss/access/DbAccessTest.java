package com.iss.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galveren.flippedjxb.sdk.converter.FileStateConverter;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.iss.access.db.a.f;
import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.db.sqlite.e;
import com.iss.access.db.sqlite.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbAccessTest {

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

        Note(String title, boolean done, Long due) {
            this.title = title;
            this.done = done;
            this.due = due;
            this.state = FileState.UNZIPSUCCESS;
            this.scratch = "x";
        }
    }

    private static b_2 open(String name, int version, b_2.b_3 listener) {
        b_2.a_2 config = new b_2.a_2(RuntimeEnvironment.getApplication());
        config.b(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        config.a(name);
        config.a(version);
        if (listener != null) {
            config.a(listener);
        }
        return b_2.a(config);
    }

    @Test
    public void entitiesMapToColumnsAndQueriesBindTheirValues() throws Exception {
        f.a(FileState.class, new FileStateConverter());
        b_2 db = open("mapping.db", 1, null);
        String tricky = "O'Brien\"; DROP TABLE note; --";
        List<Note> notes = new ArrayList<>();
        notes.add(new Note("a", false, 5L));
        notes.add(new Note(tricky, true, null));
        notes.add(new Note("c", true, 7L));
        db.a(notes);
        assertEquals(3, notes.get(2).id);

        Note found = db.a(e.a(Note.class).a("title_text", "=", tricky).b("done", "==", true));
        assertEquals(2, found.id);
        assertTrue(found.done);
        assertNull(found.due);
        assertEquals(FileState.UNZIPSUCCESS, found.state);
        assertNull(found.scratch);
        assertEquals(1, db.c(e.a(Note.class).a("due", "=", null)));
        assertEquals(2, db.count(Selector.from(Note.class).where("due", "!=", null)));
        List<Note> newestFirst = db.b(e.a(Note.class).a("done", "=", true).a("id", true));
        assertEquals("c", newestFirst.get(0).title);
        assertEquals(2, newestFirst.size());

        found.title = "renamed";
        found.done = false;
        db.a(found, "done");
        Note reread = db.a(e.a(Note.class).a("id", "=", 2));
        assertFalse(reread.done);
        assertEquals(tricky, reread.title);
        reread.due = 9L;
        db.a(reread);
        assertEquals(3, db.c(e.a(Note.class)));
        assertEquals(Long.valueOf(9), ((Note) db.a(e.a(Note.class).a("id", "=", 2))).due);

        db.a(Note.class, h.a("done", "=", true));
        assertEquals(2, db.c(e.a(Note.class)));
        db.b(reread);
        assertEquals(1, db.c(e.a(Note.class)));
        assertTrue(db.b(Note.class));
    }

    @Test
    public void aNewVersionCallsTheUpgradeListenerWithTheOldOne() throws Exception {
        b_2 db = open("upgrade.db", 1, null);
        db.a(new Note("a", false, null));
        db.c();
        final int[] versions = new int[2];
        b_2 upgraded = open("upgrade.db", 2, (b, oldVersion, newVersion) -> {
            versions[0] = oldVersion;
            versions[1] = newVersion;
            try {
                b.a("ALTER TABLE note ADD COLUMN extra TEXT");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals(1, upgraded.c(e.a(Note.class)));
        assertEquals(1, versions[0]);
        assertEquals(2, versions[1]);
        Cursor columns = upgraded.b("SELECT * FROM note");
        assertTrue(columns.getColumnIndex("extra") > 0);
        columns.close();
    }
}
