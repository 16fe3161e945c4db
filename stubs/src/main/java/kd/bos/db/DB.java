// Stand-in of the host platform's raw SQL service. Statements run on the stand-in's in-process H2 database
// (standin.SqlTables), which shares one picture of the data with the store: the tables a statement names are
// filled from the store before it runs and read back into the store after it changes them.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.id.ID;
import standin.SqlTables;

/**
 * Every statement here runs on one in-process H2 database whatever route is passed, and statements
 * from all threads wait on one class-wide lock, whereas the host runs each on the database its
 * route names.
 */
public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (SqlTables.class) {
            SqlTables.push(sql);
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (KDException e) {
                throw e;
            } catch (Exception e) {
                throw new KDException(e, null);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        synchronized (SqlTables.class) {
            SqlTables.push(sql);
            try (PreparedStatement ps = prepare(sql, params)) {
                ps.execute();
            } catch (SQLException e) {
                throw new KDException(e, null);
            }
            SqlTables.pull(sql);
            return true;
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (SqlTables.class) {
            SqlTables.push(sql);
            int[] counts;
            try (PreparedStatement ps = SqlTables.connection().prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                counts = ps.executeBatch();
            } catch (SQLException e) {
                throw new KDException(e, null);
            }
            SqlTables.pull(sql);
            return counts;
        }
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection c = SqlTables.connection();
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
