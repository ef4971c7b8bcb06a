/*
 * Builds and holds one DAO for each of thirteen entity tables over a single SQLiteDatabase. The
 * constructor first copies each DAO's config from the shared map and gives the copy an identity
 * scope of the requested type. It then builds each DAO with that copy and this session, and
 * registers it under its entity class. Keeping the configs as fields lets clear empty all thirteen
 * scopes, and the getters hand out the same DAO instances for the session's lifetime.
 */
package com.zalrebex.teamchatsdk.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept alongside the DAOs because clear reaches each identity scope through these configs, not
     * through the DAOs.
     */
    private final DaoConfig currentUserInfoDaoConfig;
    private final DaoConfig challengeDaoConfig;
    private final DaoConfig styleSheetXSLTDaoConfig;
    private final DaoConfig deletedMessageDaoConfig;
    private final DaoConfig formJSONDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig roomMemberDaoConfig;
    private final DaoConfig chatRoomDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig mostUsedChatletDaoConfig;
    private final DaoConfig assetDaoConfig;
    private final DaoConfig richMediaInfoDaoConfig;
    private final DaoConfig pendingMessageInfoDaoConfig;

    private final CurrentUserInfoDao currentUserInfoDao;
    private final ChallengeDao challengeDao;
    private final StyleSheetXSLTDao styleSheetXSLTDao;
    private final DeletedMessageDao deletedMessageDao;
    private final FormJSONDao formJSONDao;
    private final UserDao userDao;
    private final RoomMemberDao roomMemberDao;
    private final ChatRoomDao chatRoomDao;
    private final MessageDao messageDao;
    private final MostUsedChatletDao mostUsedChatletDao;
    private final AssetDao assetDao;
    private final RichMediaInfoDao richMediaInfoDao;
    private final PendingMessageInfoDao pendingMessageInfoDao;

    /**
     * daoConfigMap must have an entry for every one of the thirteen DAO classes. A missing entry
     * makes get return null, and the clone call then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps the database, which the DAOs built below read and write through.
        super(db);

        // Cloning leaves the map's config unchanged, so initIdentityScope on the next line sets
        // the scope on this session's copy only. Two sessions built from the same map therefore
        // keep separate scopes.
        currentUserInfoDaoConfig = daoConfigMap.get(CurrentUserInfoDao.class).clone();
        // type chooses the identity scope kind. For example, IdentityScopeType.Session makes
        // repeated loads of one key return the same instance, while None caches nothing. Each of
        // the thirteen configs gets the same kind.
        currentUserInfoDaoConfig.initIdentityScope(type);

        challengeDaoConfig = daoConfigMap.get(ChallengeDao.class).clone();
        challengeDaoConfig.initIdentityScope(type);

        styleSheetXSLTDaoConfig = daoConfigMap.get(StyleSheetXSLTDao.class).clone();
        styleSheetXSLTDaoConfig.initIdentityScope(type);

        deletedMessageDaoConfig = daoConfigMap.get(DeletedMessageDao.class).clone();
        deletedMessageDaoConfig.initIdentityScope(type);

        formJSONDaoConfig = daoConfigMap.get(FormJSONDao.class).clone();
        formJSONDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        roomMemberDaoConfig = daoConfigMap.get(RoomMemberDao.class).clone();
        roomMemberDaoConfig.initIdentityScope(type);

        chatRoomDaoConfig = daoConfigMap.get(ChatRoomDao.class).clone();
        chatRoomDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        mostUsedChatletDaoConfig = daoConfigMap.get(MostUsedChatletDao.class).clone();
        mostUsedChatletDaoConfig.initIdentityScope(type);

        assetDaoConfig = daoConfigMap.get(AssetDao.class).clone();
        assetDaoConfig.initIdentityScope(type);

        richMediaInfoDaoConfig = daoConfigMap.get(RichMediaInfoDao.class).clone();
        richMediaInfoDaoConfig.initIdentityScope(type);

        pendingMessageInfoDaoConfig = daoConfigMap.get(PendingMessageInfoDao.class).clone();
        pendingMessageInfoDaoConfig.initIdentityScope(type);

        // Built only after every config has its scope, because each DAO takes its config at
        // construction. Passing this lets CurrentUserInfoDao attach the session to its entities.
        currentUserInfoDao = new CurrentUserInfoDao(currentUserInfoDaoConfig, this);
        challengeDao = new ChallengeDao(challengeDaoConfig, this);
        styleSheetXSLTDao = new StyleSheetXSLTDao(styleSheetXSLTDaoConfig, this);
        deletedMessageDao = new DeletedMessageDao(deletedMessageDaoConfig, this);
        formJSONDao = new FormJSONDao(formJSONDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        roomMemberDao = new RoomMemberDao(roomMemberDaoConfig, this);
        chatRoomDao = new ChatRoomDao(chatRoomDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        mostUsedChatletDao = new MostUsedChatletDao(mostUsedChatletDaoConfig, this);
        assetDao = new AssetDao(assetDaoConfig, this);
        richMediaInfoDao = new RichMediaInfoDao(richMediaInfoDaoConfig, this);
        pendingMessageInfoDao = new PendingMessageInfoDao(pendingMessageInfoDaoConfig, this);

        // Registering by entity class lets the base class's generic methods find the right DAO
        // from an object's class alone, such as insert on an entity.
        registerDao(CurrentUserInfo.class, currentUserInfoDao);
        registerDao(Challenge.class, challengeDao);
        registerDao(StyleSheetXSLT.class, styleSheetXSLTDao);
        registerDao(DeletedMessage.class, deletedMessageDao);
        registerDao(FormJSON.class, formJSONDao);
        registerDao(User.class, userDao);
        registerDao(RoomMember.class, roomMemberDao);
        registerDao(ChatRoom.class, chatRoomDao);
        registerDao(Message.class, messageDao);
        registerDao(MostUsedChatlet.class, mostUsedChatletDao);
        registerDao(Asset.class, assetDao);
        registerDao(RichMediaInfo.class, richMediaInfoDao);
        registerDao(PendingMessageInfo.class, pendingMessageInfoDao);
    }
    
    /** Empties every identity scope, so entities are read from the database again. */
    public void clear() {
        // Dropping the cached instances makes later loads build fresh objects from the rows.
        // Objects callers already hold are not refreshed. A DAO added to the session needs its own
        // line here, or its cache survives clear.
        currentUserInfoDaoConfig.getIdentityScope().clear();
        challengeDaoConfig.getIdentityScope().clear();
        styleSheetXSLTDaoConfig.getIdentityScope().clear();
        deletedMessageDaoConfig.getIdentityScope().clear();
        formJSONDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        roomMemberDaoConfig.getIdentityScope().clear();
        chatRoomDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        mostUsedChatletDaoConfig.getIdentityScope().clear();
        assetDaoConfig.getIdentityScope().clear();
        richMediaInfoDaoConfig.getIdentityScope().clear();
        pendingMessageInfoDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance made in the constructor, so callers share its config
     * and identity scope.
     */
    public CurrentUserInfoDao getCurrentUserInfoDao() {
        return currentUserInfoDao;
    }

    public ChallengeDao getChallengeDao() {
        return challengeDao;
    }

    public StyleSheetXSLTDao getStyleSheetXSLTDao() {
        return styleSheetXSLTDao;
    }

    public DeletedMessageDao getDeletedMessageDao() {
        return deletedMessageDao;
    }

    public FormJSONDao getFormJSONDao() {
        return formJSONDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public RoomMemberDao getRoomMemberDao() {
        return roomMemberDao;
    }

    public ChatRoomDao getChatRoomDao() {
        return chatRoomDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MostUsedChatletDao getMostUsedChatletDao() {
        return mostUsedChatletDao;
    }

    public AssetDao getAssetDao() {
        return assetDao;
    }

    public RichMediaInfoDao getRichMediaInfoDao() {
        return richMediaInfoDao;
    }

    public PendingMessageInfoDao getPendingMessageInfoDao() {
        return pendingMessageInfoDao;
    }

}
