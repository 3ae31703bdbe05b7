package com.jalrorix.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an INI file: "[SECTION]" lines open a section, "key=value" lines add a value to a key
 * (a key given twice keeps both values in order), lines starting with ';' or '#' are comments.
 * A file that can't be read reads as empty.
 */
public class IniReader {

    private final Map<String, Map<String, List<String>>> sections = new LinkedHashMap<>();

    public IniReader(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads the whole stream and closes it. */
    public IniReader(InputStream in) {
        try {
            try {
                read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        Map<String, List<String>> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.get(name);
                if (section == null) {
                    section = new LinkedHashMap<>();
                    sections.put(name, section);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            List<String> values = section.get(key);
            if (values == null) {
                values = new ArrayList<>();
                section.put(key, values);
            }
            values.add(line.substring(eq + 1).trim());
        }
    }

    /** The values of a key in a section, or null when there is no such key. */
    public List<String> getValues(String section, String key) {
        Map<String, List<String>> map = sections.get(section);
        return map == null ? null : map.get(key);
    }

    /** The keys of a section with their values; empty when there is no such section. */
    public Map<String, List<String>> getSection(String section) {
        Map<String, List<String>> map = sections.get(section);
        return map == null ? new LinkedHashMap<String, List<String>>() : map;
    }
}
