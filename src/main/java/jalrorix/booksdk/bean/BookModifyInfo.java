/*
 * Pairs a bookid with its modifytime string, with no logic of its own.
 */
package jalrorix.booksdk.bean;

public class BookModifyInfo {
    public String bookid;
    public String modifytime;
}
