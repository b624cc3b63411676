/*
 * Keeps one process-wide handle on the local SQLite file and on the greenDAO access objects for
 * notifications, topics, messages, users, sticker packs, stickers, images, languages and strings,
 * and adds lookup and save helpers on top of them. The first getInstance call builds the instance,
 * and its constructor runs initDao. initDao opens the database through DaoMaster's helper, wraps
 * it in a DaoMaster, opens one DaoSession and caches every DAO from that session. All later
 * callers share that session and its open database. Most lookups follow one pattern: build a
 * query, list the rows, then return the first row or a fallback when nothing matches.
 */
package com.torderio.android.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

public class DaoManager {

    /**
     * volatile makes a fully built instance visible to other threads once it is assigned; the
     * unlocked first check in getInstance relies on this.
     */
    private static volatile DaoManager defaultInstance;
    private Context context;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private DaoMaster.DevOpenHelper devOpenHelper;
    private SQLiteDatabase db;
    private NotificationDao notificationDao;
    private NotificationMessageDao notificationMessageDao;
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;
    private ImageDao imageDao;
    private LanguageDao languageDao;
    private StringsDao stringsDao;

    private DaoManager(Context context){
        this.context = context;
        initDao();
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from building two managers. Only the context
     * from the first call is kept; later arguments are ignored.
     */
    public static DaoManager getInstance(Context context){
        if (defaultInstance == null) {
            synchronized (DaoManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DaoManager(context);
                }
            }
        }
        return defaultInstance;
    }

    /**
     * The steps must run in this order. The helper opens the writable database, which creates or
     * upgrades the tables on first open. DaoMaster needs that database, and the session supplies
     * every DAO. The null checks keep an object that is already set from being replaced.
     */
    private void initDao(){
        if(devOpenHelper == null){
            devOpenHelper = new DaoMaster.DevOpenHelper(context, "tordeRio.db", null);
        }
        if(db == null){
            db = devOpenHelper.getWritableDatabase();
        }
        if(daoMaster == null){
            daoMaster = new DaoMaster(db);
        }
        if(daoSession == null){
            daoSession = daoMaster.newSession();
        }
        if(notificationDao == null){
            notificationDao = daoSession.getNotificationDao();
        }
        if(notificationMessageDao == null){
            notificationMessageDao = daoSession.getNotificationMessageDao();
        }
        if(topicEntityDao == null){
            topicEntityDao = daoSession.getTopicEntityDao();
        }
        if(messageEntityDao == null){
            messageEntityDao = daoSession.getMessageEntityDao();
        }
        if(userEntityDao == null){
            userEntityDao = daoSession.getUserEntityDao();
        }
        if(stickerPackDao == null){
            stickerPackDao = daoSession.getStickerPackDao();
        }
        if(stickerDao == null){
            stickerDao = daoSession.getStickerDao();
        }
        if(imageDao == null){
            imageDao = daoSession.getImageDao();
        }
        if(languageDao == null){
            languageDao = daoSession.getLanguageDao();
        }
        if(stringsDao == null){
            stringsDao = daoSession.getStringsDao();
        }
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

    /**
     * Returns true when at least one Notification row has this topic id, and false on an empty
     * result.
     */
    public boolean isNotificationExists(String topicId) {
        Query query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        if (list.size() == 0)
            return false;

        return true;
    }

    /**
     * Returns the row id of the first matching Notification, or 0 when no row matches.
     */
    public long getNotificationId(String topicId) {
        Query query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        if (list.size() > 0) {
            return list.get(0).getId();
        }
        return 0;
    }

    public Notification getNotificationByTopicId(String topicId){
        Query query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> list = query.list();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Collects the row id of each NotificationMessage whose notificationId matches, in query
     * order. The list is empty when none match.
     */
    public List<Long> getMessageIdByNotificationId(long notificationId) {
        Query query = notificationMessageDao.queryBuilder().where(NotificationMessageDao.Properties.NotificationId.eq(notificationId)).build();
        List<Long> listId = new ArrayList<Long>();
        List<NotificationMessage> listNotification = query.list();
        for (NotificationMessage notificationMessage : listNotification) {
            listId.add(notificationMessage.getId());
        }
        return listId;

    }


    public TopicEntityDao getTopicEntityDao() {
        return topicEntityDao;
    }

    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    public UserEntityDao getUserEntityDao() {
        return userEntityDao;
    }

    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerDao getStickerDao() {
        return stickerDao;
    }

    public ImageDao getImageDao()
    {
        return imageDao;
    }


    /**
     * Loads every pack and every sticker in two queries. Then, for each pack, it scans the whole
     * sticker list and attaches the stickers whose stickerPackId equals the pack's row id. For
     * example, packs with ids 1 and 2 and stickers pointing to 1, 2, 1 give pack 1 two stickers
     * and pack 2 one. A pack with no stickers gets an empty list, and stickers that point to no
     * loaded pack are left out.
     */
    public List<StickerPack> getAllStickers(){
        Query qStickerPack = stickerPackDao.queryBuilder().build();
        List<StickerPack> listStickerPack = qStickerPack.list();

        Query qsticker = stickerDao.queryBuilder().build();
        List<Sticker> listStickers = qsticker.list();

        for(StickerPack stickerPack : listStickerPack){
            List<Sticker> stickersList = new ArrayList<Sticker>();
            for(Sticker sticker : listStickers){
                // Compares the pack's numeric row id, not its string StickerPackId, with the
                // sticker's foreign key.
                if(stickerPack.getId().longValue()==sticker.getStickerPackId()){
                    stickersList.add(sticker);
                }
            }
            stickerPack.setStickers(stickersList);
        }
        return  listStickerPack;
    }

    public void saveStickerPack(StickerPack stickerPack){
        stickerPackDao.insert(stickerPack);
    }

    /**
     * A pack must already be stored under stickerPackId, because this method reads the row id from
     * that lookup and writes it into each sticker as its foreign key before inserting it.
     */
    public void saveStickers(List<Sticker> listSticker, String stickerPackId){
        StickerPack stickerPack = getStickerPackById(stickerPackId);
        for (Sticker sticker : listSticker){
            sticker.setStickerPackId(stickerPack.getId());
            stickerDao.insert(sticker);
        }
    }

    /**
     * Matches on the string StickerPackId column and returns the first hit, or null when there is
     * none.
     */
    public StickerPack getStickerPackById(String id){
        Query stickerPack = stickerPackDao.queryBuilder().where(StickerPackDao.Properties.StickerPackId.eq(id)).build();
        List<StickerPack> listStickerPack = stickerPack.list();
        if(listStickerPack.size() >0){
            return listStickerPack.get(0);
        }
        return null;
    }


    /**
     * Returns the stored value of the first Image with this name, or null when no row matches.
     */
    public String getImageByName(String name){
        Query query = imageDao.queryBuilder().where(ImageDao.Properties.Name.eq(name)).build();
        List<Image> listImage = query.list();
        if(listImage.size()>0){
            return listImage.get(0).getValue();
        }
        return null;
    }

    public boolean checkLangExists(String lang){
        Query query = languageDao.queryBuilder().where(LanguageDao.Properties.Code.eq(lang)).build();
        List<Language> listLang = query.list();
        if(listLang.size()>0){
            return true;
        }
        return false;
    }

    private boolean checkStringExists(String key){
        Query query = stringsDao.queryBuilder().where(StringsDao.Properties.Key.eq(key)).build();
        List<Strings> listStrings = query.list();
        if(listStrings.size()>0) {
            return true;
        }
        return false;
    }

    /**
     * Languages whose code is already stored are skipped, so existing rows keep their current
     * data.
     */
    public void addLanguageToDB(List<Language> listLanguage){
        for (Language lang : listLanguage){
            if(!checkLangExists(lang.getCode())){
                languageDao.insertOrReplace(lang);
            }
        }
    }

    public List<Language> getListLanguage(){
        return languageDao.loadAll();
    }

    private Language getLanguageByCode(String code) {
        Query query = languageDao.queryBuilder().where(LanguageDao.Properties.Code.eq(code)).build();
        List<Language> list = query.list();
        if (list.size() > 0)
            return list.get(0);

        return  null;
    }

    /**
     * Links each string to the language with this code, using that language's row id, then inserts
     * it. If the code is unknown, nothing is inserted. Each call adds new rows rather than
     * updating existing ones.
     */
    public void addStringsToDB(String code, List<Strings> listStr){
        Language lang = getLanguageByCode(code);
        if(lang != null){
            for (Strings str : listStr){
                str.setLanguageId(lang.getId());
                stringsDao.insert(str);
            }
        }
    }

    /**
     * Both key and code must match. Returns an empty string, not null, when no row is found.
     */
    public String getStringByKey(String key, String code){
        Query query = stringsDao.queryBuilder().where(StringsDao.Properties.Key.eq(key), StringsDao.Properties.Code.eq(code)).build();
        List<Strings> listString = query.list();
        if(listString.size() > 0){
            return listString.get(0).getValue();
        }
        return "";
    }

    /**
     * Empties the ten tables this manager holds DAOs for and leaves the schema in place.
     */
    public void clearAll() {
        notificationDao.deleteAll();
        notificationMessageDao.deleteAll();
        topicEntityDao.deleteAll();
        messageEntityDao.deleteAll();
        userEntityDao.deleteAll();
        stickerDao.deleteAll();
        stickerPackDao.deleteAll();
        imageDao.deleteAll();
        stringsDao.deleteAll();
        languageDao.deleteAll();
    }
}
