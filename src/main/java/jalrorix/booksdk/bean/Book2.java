/*
 * Holds one book's catalogue record as a mutable bean. Its fields are public and also have
 * matching getters and setters, so it can be filled either way. BookDaoSession registers this
 * class as the entity handled by BookListItemDao, and BookSections nests lists of it inside
 * section units. Identity rests on bookid alone: equals, hashCode and toString read only that
 * field. Two records with different names or flags but the same bookid therefore count as the same
 * book in sets, maps and list lookups.
 */
package jalrorix.booksdk.bean;

public class Book2 {

    /**
     * id is a boxed Long, so it can be null until a value is assigned, unlike the primitive
     * counters and flags, which start at 0 or false.
     */
    public Long id;
    public String bookid;
    public String vdir;
    public int readcount;
    public String path;
    public String itemname;
    public String subtitle;
    public String grade;
    public String icon;
    public String downloadurl;
    public String backup;
    public String catalogueurl;
    public String modifytime;
    public String bookname;
    public boolean clickread;
    public boolean updateflag;
    public boolean hiq;
    public boolean evaluation;
    /**
     * Starts at -1 rather than 0 when built with the no-argument constructor; the full constructor
     * overwrites it with whatever the caller passes.
     */
    public int tape_click = -1;

    public String app_limit_version;
    public boolean charge;
    public boolean islogin_experience;
    public boolean islogin_download;
    public String publish_bookid;
    /**
     * These string fields start as empty strings instead of null for the no-argument constructor,
     * but the full constructor and the setters can still store null in them.
     */
    public String sdk_id = "";
    public String clicktype = "";
    public int download;
    public String category = "";
    public String category_lesson = "";
    // 是否订阅
    public boolean isOrdered;
    public int booktype;
    // 是否推荐
    public int isSuggest;

    /**
     * Leaves every field at its Java default or the initializer above: null for most strings, 0
     * and false for primitives, "" for the four initialized strings and -1 for tape_click.
     */
    public Book2() {
    }

    /**
     * Near the end the argument order differs from the field order: booktype comes before download
     * here, so a caller following the field list could swap these two ints with no compile error.
     */
    public Book2(Long id, String bookid, String vdir, int readcount, String path, String itemname, String subtitle,
            String grade, String icon, String downloadurl, String backup, String catalogueurl, String modifytime,
            String bookname, boolean clickread, boolean updateflag, boolean hiq, boolean evaluation, int tape_click,
            String app_limit_version, boolean charge, boolean islogin_experience, boolean islogin_download,
            String publish_bookid, String sdk_id, String clicktype, String category, String category_lesson,
            int booktype, int download, boolean isOrdered, int isSuggest) {
        this.id = id;
        this.bookid = bookid;
        this.vdir = vdir;
        this.readcount = readcount;
        this.path = path;
        this.itemname = itemname;
        this.subtitle = subtitle;
        this.grade = grade;
        this.icon = icon;
        this.downloadurl = downloadurl;
        this.backup = backup;
        this.catalogueurl = catalogueurl;
        this.modifytime = modifytime;
        this.bookname = bookname;
        this.clickread = clickread;
        this.updateflag = updateflag;
        this.hiq = hiq;
        this.evaluation = evaluation;
        this.tape_click = tape_click;
        this.app_limit_version = app_limit_version;
        this.charge = charge;
        this.islogin_experience = islogin_experience;
        this.islogin_download = islogin_download;
        this.publish_bookid = publish_bookid;
        this.sdk_id = sdk_id;
        this.clicktype = clicktype;
        this.category = category;
        this.category_lesson = category_lesson;
        this.booktype = booktype;
        this.download = download;
        this.isOrdered = isOrdered;
        this.isSuggest = isSuggest;
    }

    /**
     * Prints only the bookid in braces: a bookid of "b1" gives "{b1}", and a null bookid gives
     * "{null}".
     */
    @Override
    public String toString() {
        return "{" + bookid + "}";
    }

    /**
     * Compares bookid only, treating two null bookids as equal; because it tests instanceof rather
     * than the exact class, a subclass instance with the same bookid also compares equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Book2
                && (bookid == null ? ((Book2) o).bookid == null : bookid.equals(((Book2) o).bookid));
    }

    /**
     * Uses the same single field as equals so that equal records hash alike; a null bookid hashes
     * to 0.
     */
    @Override
    public int hashCode() {
        return bookid == null ? 0 : bookid.hashCode();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBookid() {
        return this.bookid;
    }

    /**
     * Changing bookid changes this object's hash and equality, so set it before using the record
     * as a key or putting it in a hash-based set.
     */
    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getVdir() {
        return this.vdir;
    }

    public void setVdir(String vdir) {
        this.vdir = vdir;
    }

    public int getReadcount() {
        return this.readcount;
    }

    public void setReadcount(int readcount) {
        this.readcount = readcount;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getItemname() {
        return this.itemname;
    }

    public void setItemname(String itemname) {
        this.itemname = itemname;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getGrade() {
        return this.grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDownloadurl() {
        return this.downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getBackup() {
        return this.backup;
    }

    public void setBackup(String backup) {
        this.backup = backup;
    }

    public String getCatalogueurl() {
        return this.catalogueurl;
    }

    public void setCatalogueurl(String catalogueurl) {
        this.catalogueurl = catalogueurl;
    }

    public String getModifytime() {
        return this.modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }

    public String getBookname() {
        return this.bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    /**
     * Boolean accessors here use the get prefix rather than is, for example getClickread and
     * getIsOrdered.
     */
    public boolean getClickread() {
        return this.clickread;
    }

    public void setClickread(boolean clickread) {
        this.clickread = clickread;
    }

    public boolean getUpdateflag() {
        return this.updateflag;
    }

    public void setUpdateflag(boolean updateflag) {
        this.updateflag = updateflag;
    }

    public boolean getHiq() {
        return this.hiq;
    }

    public void setHiq(boolean hiq) {
        this.hiq = hiq;
    }

    public boolean getEvaluation() {
        return this.evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public int getTape_click() {
        return this.tape_click;
    }

    public void setTape_click(int tape_click) {
        this.tape_click = tape_click;
    }

    public String getApp_limit_version() {
        return this.app_limit_version;
    }

    public void setApp_limit_version(String app_limit_version) {
        this.app_limit_version = app_limit_version;
    }

    public boolean getCharge() {
        return this.charge;
    }

    public void setCharge(boolean charge) {
        this.charge = charge;
    }

    public boolean getIslogin_experience() {
        return this.islogin_experience;
    }

    public void setIslogin_experience(boolean islogin_experience) {
        this.islogin_experience = islogin_experience;
    }

    public boolean getIslogin_download() {
        return this.islogin_download;
    }

    public void setIslogin_download(boolean islogin_download) {
        this.islogin_download = islogin_download;
    }

    public String getPublish_bookid() {
        return this.publish_bookid;
    }

    public void setPublish_bookid(String publish_bookid) {
        this.publish_bookid = publish_bookid;
    }

    public String getSdk_id() {
        return this.sdk_id;
    }

    public void setSdk_id(String sdk_id) {
        this.sdk_id = sdk_id;
    }

    public String getClicktype() {
        return this.clicktype;
    }

    public void setClicktype(String clicktype) {
        this.clicktype = clicktype;
    }

    public int getDownload() {
        return this.download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory_lesson() {
        return this.category_lesson;
    }

    public void setCategory_lesson(String category_lesson) {
        this.category_lesson = category_lesson;
    }

    public boolean getIsOrdered() {
        return this.isOrdered;
    }

    public void setIsOrdered(boolean isOrdered) {
        this.isOrdered = isOrdered;
    }

    public int getBooktype() {
        return this.booktype;
    }

    public void setBooktype(int booktype) {
        this.booktype = booktype;
    }

    public int getIsSuggest() {
        return this.isSuggest;
    }

    public void setIsSuggest(int isSuggest) {
        this.isSuggest = isSuggest;
    }
}
