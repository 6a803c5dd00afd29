/*
 * Stores group member info, a single user config and group info in a named xUtils DbUtils
 * database. Each public method first calls initDb, which builds a new DbUtils handle for that
 * call. A DbException is printed and swallowed; readers then return null and writers return
 * without saving.
 */
package com.tencent.qcloud.uikit.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class ChatGroupDb {
    private DbUtils dbUtils;
    private Context context;

    public ChatGroupDb(Context context) {
        this.context = context;
    }

    /**
     * Must run before any dbUtils use; every public method calls it first.
     */
    public void initDb() {
        DbUtils.DaoConfig config =
                new DbUtils.DaoConfig(context);
        config.setDbName("xfdj_im");
        config.setDbVersion(4);
        dbUtils = DbUtils.create(config);
    }

    public void saveMemberInfoList(List<DbGroupMemberInfo> memberInfoList) {
        initDb();
        try {
            dbUtils.createTableIfNotExist(DbGroupMemberInfo.class);
            // Deleting first replaces the whole table, so only the latest list is kept; an empty
            // list leaves the table empty.
            dbUtils.deleteAll(DbGroupMemberInfo.class);
            dbUtils.saveAll(memberInfoList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveUserConfig(UserConfig userConfig) {
        initDb();
        try {
            dbUtils.createTableIfNotExist(UserConfig.class);
            // Keeps one row at most, which getUserConfig then reads with findFirst.
            dbUtils.deleteAll(UserConfig.class);
            dbUtils.save(userConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    public UserConfig getUserConfig() {
        initDb();
        try {
            return dbUtils.findFirst(UserConfig.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public DbGroupMemberInfo findMemberInfoById(String groupId, String identifier) {
        initDb();
        try {
            // Both groupId and identifier must match; the first matching row is returned.
            return dbUtils.findFirst(Selector.from(DbGroupMemberInfo.class)
                    .where("groupId", "=", groupId)
                    .and("identifier", "=", identifier));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveGroupInfo(GroupInfo groupInfo) {
        initDb();
        try {
            dbUtils.createTableIfNotExist(GroupInfo.class);
            GroupInfo info = dbUtils.findFirst(Selector.from(GroupInfo.class)
                    .where("peer", "=", groupInfo.getPeer
                            ()));
            // For a peer that is already stored, only the groupName column is written, and the
            // row's other columns keep their values.
            if (info != null){
                dbUtils.update(groupInfo, "groupName");
            } else {
                dbUtils.save(groupInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }
    public GroupInfo findGroupInfoById(String peer) {
        initDb();
        try {
            // Creates the table if it is missing, so the lookup runs on an existing table even
            // before any save.
            dbUtils.createTableIfNotExist(GroupInfo.class);
            return dbUtils.findFirst(Selector.from(GroupInfo.class)
                    .where("peer", "=", peer));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

}
