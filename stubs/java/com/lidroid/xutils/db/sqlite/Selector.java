// Stands in for xUtils 2's Selector (com.lidroid.xutils, which no registry serves): a where clause whose values are bound as parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private final StringBuilder whereClause = new StringBuilder();
    private final List<String> whereArgs = new ArrayList<String>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        whereClause.setLength(0);
        whereArgs.clear();
        appendCondition(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereClause.length() > 0) {
            whereClause.append(" AND ");
        }
        appendCondition(columnName, op, value);
        return this;
    }

    private void appendCondition(String columnName, String op, Object value) {
        whereClause.append('"').append(columnName).append('"');
        if (value == null) {
            whereClause.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
            return;
        }
        whereClause.append(' ').append(op).append(" ?");
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        whereArgs.add(String.valueOf(value));
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The where clause with ? for each value, or "" without conditions. */
    public String getWhereClause() {
        return whereClause.toString();
    }

    public String[] getWhereArgs() {
        return whereArgs.toArray(new String[0]);
    }
}
