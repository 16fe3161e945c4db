// Stand-in of the host platform's result handler for raw SQL queries (kd.bos.db.DB.query).
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
