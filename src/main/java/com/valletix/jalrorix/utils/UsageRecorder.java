/*
 * Stores read records and evaluation records as one JSON object in the app's files directory, and
 * each public method loads the whole file, changes it and writes it back. All public methods are
 * synchronized on the class, so these load–change–write cycles never interleave. After an upload
 * succeeds, removeRecords is given the object that getRecords returned and drops that many leading
 * entries from each list, which keeps any entries appended in between.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import jalrorix.booksdk.bean.ReadRecord;

/**
 * Keeps the book reading times and evaluation scores in a file until MainService uploads them.
 */
public class UsageRecorder {
    private static final String FILE_NAME = "usage_record.json";

    /**
     * A null item leaves the file untouched; otherwise the item is appended at the end and the
     * whole file is rewritten.
     */
    public static synchronized void saveReadRecord(Context context, ReadRecord.ReadRecordItem item) {
        if (item == null) {
            return;
        }
        ReadRecord record = load(context);
        record.bookread.add(item);
        save(context, record);
    }

    public static synchronized void saveEvaluation(Context context, ReadRecord.EvaluationRecord item) {
        if (item == null) {
            return;
        }
        ReadRecord record = load(context);
        record.evaluation.add(item);
        save(context, record);
    }

    /** The records kept so far, or null when there is nothing to upload. */
    public static synchronized ReadRecord getRecords(Context context) {
        ReadRecord record = load(context);
        return record.bookread.isEmpty() && record.evaluation.isEmpty() ? null : record;
    }

    /** Drops the records that were uploaded, keeping any saved since. */
    public static synchronized void removeRecords(Context context, ReadRecord uploaded) {
        ReadRecord record = load(context);
        // Records are only appended, so the uploaded ones are the first ones.
        record.bookread.subList(0, Math.min(uploaded.bookread.size(), record.bookread.size())).clear();
        record.evaluation.subList(0, Math.min(uploaded.evaluation.size(), record.evaluation.size())).clear();
        save(context, record);
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * A read or parse failure is printed and treated like a missing file, giving an empty record,
     * and the next save then overwrites that file. Null lists are filled in so callers can add to
     * them without checks.
     */
    private static ReadRecord load(Context context) {
        ReadRecord record = null;
        File file = getFile(context);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "utf-8")) {
                record = new Gson().fromJson(reader, ReadRecord.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (record == null) {
            record = new ReadRecord();
        }
        if (record.bookread == null) {
            record.bookread = new ArrayList<>();
        }
        if (record.evaluation == null) {
            record.evaluation = new ArrayList<>();
        }
        return record;
    }

    private static void save(Context context, ReadRecord record) {
        try (FileOutputStream out = new FileOutputStream(getFile(context))) {
            out.write(new Gson().toJson(record).getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
