/*
 * Wraps the database in a session that owns one BookListItemDao and maps Book2 objects to it;
 * clear drops only the cached entities, not table rows.
 */
package jalrorix.booksdk.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class BookDaoSession extends AbstractDaoSession {

    private final BookListItemDao bookListItemDao;
    private final DaoConfig bookListItemDaoConfig;

    public BookDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);
        // Cloning gives this session its own config and identity scope, so cached Book2 objects
        // are not shared with other sessions from the same master.
        bookListItemDaoConfig = daoConfigMap.get(BookListItemDao.class).clone();
        bookListItemDaoConfig.initIdentityScope(type);
        bookListItemDao = new BookListItemDao(bookListItemDaoConfig, this);
        registerDao(Book2.class, bookListItemDao);
    }

    public void clear() {
        bookListItemDaoConfig.clearIdentityScope();
    }

    public BookListItemDao getBookListItemDao() {
        return bookListItemDao;
    }
}
