/*
 * Builds, for one session, one DAO per entity type on top of the shared database and the
 * configurations DaoMaster registered. Each configuration is cloned before its identity scope is
 * set up, so the entity cache belongs to this session and not to the master's map. Each DAO is
 * then registered against its entity class, so the generic methods inherited from
 * AbstractDaoSession can find the right DAO for an object. clear() drops the cached objects and
 * leaves the database rows untouched.
 */
package com.torderio.android.chat.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession{
    /**
     * These are per-session copies of the master configurations. Each carries this session's
     * identity scope, which clear() empties.
     */
    private final DaoConfig topicEntityDaoConfig;
    private final DaoConfig messageEntityDaoConfig;
    private final DaoConfig userEntityDaoConfig;
    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig notificationMessageDaoConfig;
    private final DaoConfig imageDaoConfig;
    private final DaoConfig languageDaoConfig;
    private final DaoConfig stringsDaoConfig;

    private final TopicEntityDao topicEntityDao;
    private final MessageEntityDao messageEntityDao;
    private final UserEntityDao userEntityDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final NotificationDao notificationDao;
    private final NotificationMessageDao notificationMessageDao;
    private final ImageDao imageDao;
    private final LanguageDao languageDao;
    private final StringsDao stringsDao;

    public ImageDao getImageDao() {
        return imageDao;
    }

    public LanguageDao getLanguageDao() {
        return languageDao;
    }

    public StringsDao getStringsDao() {
        return stringsDao;
    }

    /**
     * Every DAO class looked up here must have been registered in DaoMaster. Otherwise get()
     * returns null and the clone() call on it throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Clones first and then initializes the scope, so the scope is set on this session's copy
        // and not on the master's shared configuration.
        topicEntityDaoConfig = daoConfigMap.get(TopicEntityDao.class).clone();
        topicEntityDaoConfig.initIdentityScope(type);
        messageEntityDaoConfig = daoConfigMap.get(MessageEntityDao.class).clone();
        messageEntityDaoConfig.initIdentityScope(type);
        userEntityDaoConfig = daoConfigMap.get(UserEntityDao.class).clone();
        userEntityDaoConfig.initIdentityScope(type);
        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);
        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        stickerDaoConfig.initIdentityScope(type);
        imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
        imageDaoConfig.initIdentityScope(type);
        languageDaoConfig = daoConfigMap.get(LanguageDao.class).clone();
        languageDaoConfig.initIdentityScope(type);
        stringsDaoConfig = daoConfigMap.get(StringsDao.class).clone();
        stringsDaoConfig.initIdentityScope(type);
        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);
        notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
        notificationMessageDaoConfig.initIdentityScope(type);

        // Each DAO gets its cloned configuration and this session, so it reads and writes through
        // the same database and the same cache.
        topicEntityDao = new TopicEntityDao(topicEntityDaoConfig, this);
        messageEntityDao = new MessageEntityDao(messageEntityDaoConfig, this);
        userEntityDao = new UserEntityDao(userEntityDaoConfig, this);
        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerDao = new StickerDao(stickerDaoConfig, this);
        imageDao = new ImageDao(imageDaoConfig, this);
        languageDao = new LanguageDao(languageDaoConfig, this);
        stringsDao = new StringsDao(stringsDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);

        // Maps each entity class to its DAO, so class-based session calls reach the matching
        // table.
        registerDao(TopicEntity.class, topicEntityDao);
        registerDao(MessageEntity.class, messageEntityDao);
        registerDao(UserEntity.class, userEntityDao);
        registerDao(StickerPack.class, stickerPackDao);
        registerDao(Sticker.class, stickerDao);
        registerDao(Notification.class, notificationDao);
        registerDao(NotificationMessage.class, notificationMessageDao);
        registerDao(Image.class, imageDao);
        registerDao(Language.class, languageDao);
        registerDao(Strings.class, stringsDao);

    }

    /**
     * Only forgets cached entity objects; later loads read their rows from the database again.
     */
    public void clear() {
        topicEntityDaoConfig.getIdentityScope().clear();
        messageEntityDaoConfig.getIdentityScope().clear();
        userEntityDaoConfig.getIdentityScope().clear();
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
        notificationMessageDaoConfig.getIdentityScope().clear();
        imageDaoConfig.getIdentityScope().clear();
        languageDaoConfig.getIdentityScope().clear();
        stringsDaoConfig.getIdentityScope().clear();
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

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }
}
