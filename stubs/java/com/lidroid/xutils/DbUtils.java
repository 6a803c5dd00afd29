// Stands in for xUtils 2's DbUtils (com.lidroid.xutils, which no registry serves): entities kept in android.database.sqlite, values bound as parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One table per entity class, named after the class; every field is a column. The key is the
 * field marked @Id, else the field named "id" or "_id"; an int or long key is given by SQLite.
 * A database opened with another version than it has is emptied of its tables.
 */
public class DbUtils {
    private static final Map<String, DbUtils> DAO_MAP = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

    private final SQLiteDatabase database;
    private final String path;

    private DbUtils(DaoConfig config, String path) {
        this.path = path;
        this.database = config.getContext().openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
    }

    public static synchronized DbUtils create(DaoConfig daoConfig) {
        String path = daoConfig.getContext().getDatabasePath(daoConfig.getDbName()).getPath();
        DbUtils dao = DAO_MAP.get(daoConfig.getDbName());
        if (dao == null || !dao.path.equals(path) || !dao.database.isOpen()) {
            dao = new DbUtils(daoConfig, path);
            DAO_MAP.put(daoConfig.getDbName(), dao);
        }
        int oldVersion = dao.database.getVersion();
        if (oldVersion != daoConfig.getDbVersion()) {
            // When the stored version is non-zero and differs from the configured one, this stub
            // always drops every table, because its DaoConfig has no upgrade listener. xUtils 2
            // instead calls a configured DbUpgradeListener and drops the database only when none
            // is set.
            if (oldVersion != 0) {
                dao.dropTables();
            }
            dao.database.setVersion(daoConfig.getDbVersion());
        }
        return dao;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        Table table = table(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
        sql.append(quote(table.id.getName()));
        sql.append(table.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " " + sqlType(table.id.getType()) + " PRIMARY KEY");
        for (Field column : table.columns) {
            sql.append(", ").append(quote(column.getName())).append(' ').append(sqlType(column.getType()));
        }
        sql.append(')');
        execSql(sql.toString());
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        Table table = table(entityType);
        if (!tableIsExist(table)) {
            return;
        }
        execSql("DELETE FROM " + quote(table.name));
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        database.beginTransaction();
        try {
            createTableIfNotExist(entities.get(0).getClass());
            for (Object entity : entities) {
                insert(entity);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        Table table = table(selector.getEntityType());
        if (!tableIsExist(table)) {
            return null;
        }
        String where = selector.getWhereClause();
        String sql = "SELECT * FROM " + quote(table.name) + (where.isEmpty() ? "" : " WHERE " + where) + " LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, selector.getWhereArgs());
            if (!cursor.moveToFirst()) {
                return null;
            }
            Object entity = selector.getEntityType().newInstance();
            readField(cursor, table.id, entity);
            for (Field column : table.columns) {
                readField(cursor, column, entity);
            }
            return (T) entity;
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Writes the named columns (all when none are named) of the row with the entity's key. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Table table = table(entity.getClass());
        if (!tableIsExist(table)) {
            return;
        }
        Object idValue = get(table.id, entity);
        if (idValue == null) {
            throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
        }
        ContentValues values = new ContentValues();
        for (Field column : table.columns) {
            if (updateColumnNames.length == 0 || contains(updateColumnNames, column.getName())) {
                put(values, column.getName(), get(column, entity));
            }
        }
        if (values.size() == 0) {
            return;
        }
        try {
            database.update(quote(table.name), values, quote(table.id.getName()) + "=?",
                    new String[]{String.valueOf(idValue)});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private void insert(Object entity) throws DbException {
        Table table = table(entity.getClass());
        ContentValues values = new ContentValues();
        if (!table.autoId) {
            put(values, table.id.getName(), get(table.id, entity));
        }
        for (Field column : table.columns) {
            put(values, column.getName(), get(column, entity));
        }
        try {
            database.insertOrThrow(quote(table.name), null, values);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private boolean tableIsExist(Table table) throws DbException {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{table.name});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void dropTables() {
        List<String> names = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                + " AND name<>'sqlite_sequence' AND name<>'android_metadata'", null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String name : names) {
            database.execSQL("DROP TABLE " + quote(name));
        }
    }

    private void execSql(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private static synchronized Table table(Class<?> entityType) throws DbException {
        Table table = TABLES.get(entityType);
        if (table == null) {
            table = new Table(entityType);
            TABLES.put(entityType, table);
        }
        return table;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static boolean contains(String[] names, String name) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInteger(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class;
    }

    private static String sqlType(Class<?> type) {
        if (isInteger(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(name, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else {
            values.put(name, value.toString());
        }
    }

    private static void readField(Cursor cursor, Field field, Object entity) throws IllegalAccessException {
        int index = cursor.getColumnIndex(field.getName());
        if (index < 0) {
            return;
        }
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(entity, null);
            }
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(entity, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getInt(index) != 0);
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == byte[].class) {
            field.set(entity, cursor.getBlob(index));
        } else {
            field.set(entity, cursor.getString(index));
        }
    }

    private static class Table {
        final String name;
        Field id;
        final boolean autoId;
        final List<Field> columns = new ArrayList<Field>();

        Table(Class<?> entityType) throws DbException {
            name = entityType.getName().replace('.', '_');
            Field named = null;
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.isAnnotationPresent(Id.class)) {
                        id = field;
                    } else if (named == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        named = field;
                    }
                    columns.add(field);
                }
            }
            if (id == null) {
                id = named;
            }
            if (id == null) {
                throw new DbException("the entity [" + entityType.getName() + "] has no id column");
            }
            columns.remove(id);
            Class<?> type = id.getType();
            autoId = type == int.class || type == Integer.class || type == long.class || type == Long.class;
        }
    }

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Context getContext() {
            return context;
        }

        public String getDbName() {
            return dbName;
        }

        public void setDbName(String dbName) {
            if (dbName != null && dbName.length() > 0) {
                this.dbName = dbName;
            }
        }

        public int getDbVersion() {
            return dbVersion;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }
    }
}
