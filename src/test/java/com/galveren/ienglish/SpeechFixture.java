package com.galveren.ienglish;

import static com.galveren.ienglish.BookFixture.M1;
import static com.galveren.ienglish.BookFixture.M2;
import static com.galveren.ienglish.BookFixture.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.db.DownloadInfoByBook;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.iss.access.DbAccess;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The speech parts of the test book (BookFixture's 1001) and a way to open its screens as the app
 * does. Unit 1 holds part s1 (Tom: "Good morning." and "How are you?") and s2 ("Fine, thank
 * you."); unit 2 part s3 ("See you.").
 */
final class SpeechFixture {

    final BookFixture book;

    SpeechFixture(String type) throws Exception {
        book = new BookFixture();
        shadowOf(book.sdk.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        book.sdk.route("/api/v1/books/modules", 200, "{\"success\":\"true\",\"data\":{\"" + M1 + "\":\"" + type + "\",\""
                + M2 + "\":\"" + type + "\"}}");
    }

    void installVoices() {
        book.put("voice.xml", text("<voices><module name=\"" + M1 + "\" unit=\"Unit 1\" title=\"Hello\">"
                + "<voice name=\"s1\" title=\"Part A-1\"/><voice name=\"s2\" title=\"Part B-1\"/></module>"
                + "<module name=\"" + M2 + "\" unit=\"Unit 2\" title=\"School\"><voice name=\"s3\" title=\"Part A-2\"/></module></voices>"));
        part(M1, "s1", "Good morning.", "How are you?");
        part(M1, "s2", "Fine, thank you.");
        part(M2, "s3", "See you.");
    }

    private void part(String module, String voice, String... sentences) {
        book.putUnit(module, "voice/" + voice + "/Vmain.xml", text("<main><role id=\"1\" name=\"Tom\" img=\"tom.jpg\"/></main>"));
        String data = "<data>";
        for (int i = 0; i < sentences.length; i++) {
            data += "<item id=\"" + (i + 1) + "\" role=\"1\" mp3=\"" + (i + 1) + ".mp3\" text=\"" + sentences[i] + "\"/>";
            BookFixture.playable(book.putUnit(module, "voice/" + voice + "/" + (i + 1) + ".mp3", "mp3"));
        }
        book.putUnit(module, "voice/" + voice + "/data.xml", text(data + "</data>"));
    }

    /** Records that the unit's files of type are downloaded for bookId. */
    void downloaded(String bookId, String module, String type) throws Exception {
        DbAccess db = com.iss.access.DbAccess.create(DBManager.getDaoConfig(book.sdk.app));
        DownloadInfoByBook byBook = new DownloadInfoByBook();
        byBook.setBookID(bookId);
        byBook.setModuleName(module);
        byBook.setFileType(type);
        db.saveOrUpdate(byBook);
        DownloadInfo info = new DownloadInfo();
        info.setFileName("1001%" + module + "#" + type);
        info.setValue("app-1");
        info.setFileSavePath(book.bookDir.getPath() + "/");
        info.setFileState(FileState.UNZIPSUCCESS.value());
        db.saveOrUpdate(info);
    }

    /** Where the user's data for bookId lie (SpeechBaseFragment's userDataDir). */
    File userData(String bookId, String module) {
        return new File(book.sdk.savePath, "data_cache/u1/" + bookId + "/yypc/" + Crypto.encode16(module));
    }

    /**
     * Writes a reading as the scoring service would record it: frames of 20 ms, loud where pattern
     * says 'x' and silent where '.', the pattern repeated to fill a second.
     */
    static File reading(File file, String pattern) throws Exception {
        file.getParentFile().mkdirs();
        byte[] pcm = new byte[50 * 640];
        for (int frame = 0; frame < 50; frame++) {
            if (pattern.charAt(frame % pattern.length()) == 'x') {
                for (int i = frame * 640; i < (frame + 1) * 640; i += 2) {
                    pcm[i + 1] = (byte) ((i / 2) % 2 == 0 ? 0x0f : 0xf0);
                }
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pcm);
        }
        return file;
    }

    /** Opens a speech screen the way BookHelper does: through the entrance's facade. */
    static Intent open(Activity host, String bookId, String kind, String module) {
        IFlipped flipped = Flippedjxb.getService(IFlipped.class);
        return BookFixture.open(host, listener -> {
            if (kind.equals("practice")) {
                flipped.openSpeechByPractice(host, bookId, module, null, listener);
            } else if (kind.equals("test")) {
                flipped.openSpeechByTest(host, bookId, module, null, listener);
            } else {
                flipped.openSpeechByTalk(host, bookId, module, null, listener);
            }
        });
    }
}
