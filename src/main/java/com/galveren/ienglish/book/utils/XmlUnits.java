package com.galveren.ienglish.book.utils;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.ienglish.book.bean.bookinfo.ModuleEntity;

import java.io.File;
import java.util.ArrayList;

/**
 * The book's catalogue, read from its units.xml.
 */
public class XmlUnits {

    public static final int TITLES = 1;
    public static final int PAGES = 2;
    public static final int DOWNLOADED = 3;

    /**
     * One row per unit: its name and title (TITLES), its first page number (PAGES), or "true" when
     * its folder is in the book's folder, i.e. it was downloaded (DOWNLOADED). A catalogue that
     * can't be read gives an empty list.
     */
    public static ArrayList<String> getMainList(int type, String bookDirID, String savePath) {
        FlippedApi api = SDKClient.getService(FlippedApi.class);
        String bookDir = savePath + api.encode32("bookDown") + File.separator + api.encode32(bookDirID) + File.separator;
        ArrayList<String> list = new ArrayList<String>();
        try {
            for (ModuleEntity unit : XmlParser.getUnitXml(api.decodeText(FileUtil.readFile(bookDir + api.encode32("units.xml"))))) {
                if (type == TITLES) {
                    list.add(unit.getModuleName() + " " + unit.getTitle());
                } else if (type == PAGES) {
                    list.add(String.valueOf(unit.getStartPage()));
                } else {
                    list.add(String.valueOf(new File(bookDir + api.encode16(unit.getModuleName())).isDirectory()));
                }
            }
        } catch (Exception e) {
            list.clear();
        }
        return list;
    }
}
