package net.lorletix.economy.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorletix.economy.core.config.ConfigFile;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.SQLExceptionOverride;
import org.mariadb.jdbc.Driver;

import org.bukkit.plugin.Plugin;

/**
 * Fachada de almacenamiento (SQL puro, tablas con prefijo, defecto {@code se_}).
 * <ul>
 *   <li><b>Local</b> ({@code storage.mysql.enabled: false}, defecto): H2 con
 *       modo MySQL en la carpeta {@code data/} del plugin.</li>
 *   <li><b>MySQL</b> ({@code storage.mysql.enabled: true}): servidor MySQL/
 *       MariaDB real. Si no hay conexion y {@code storage.fallback-to-local:
 *       true}, cae a H2 con aviso en consola (si es {@code false} falla el
 *       arranque).</li>
 * </ul>
 * Ambos backends hablan el mismo SQL (H2 en MODE=MySQL).
 *
 * <p>Reglas de uso: tablas SIEMPRE con los campos {@code t*} (p. ej.
 * {@link #tPlayers}); {@link #update}/{@link #insert} para escribir y
 * {@link #query} para leer.</p>
 */
public final class Database {

    private final Plugin plugin;
    private final HikariDataSource dataSource;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;

    /** Nombres reales (prefijo {@code storage.table-prefix}, defecto {@code se_}). */
    public final String tPlayers;
    public final String tBalances;
    public final String tTransactions;
    public final String tMeta;
    public final String tShopState;
    public final String tShopHistory;
    public final String tShopLimits;
    public final String tListings;
    public final String tBids;
    public final String tOffers;
    public final String tWants;
    public final String tWatchlist;
    public final String tClaims;
    public final String tChestShops;
    public final String tPlots;
    public final String tShowcases;
    public final String tAssets;
    public final String tAssetHistory;
    public final String tHoldings;
    public final String tOrders;
    public final String tCompanies;
    public final String tRigs;
    public final String tSync;
    public final String tSpecialBuys;
    public final String tTokenSerials;
    public final String tTokenSupply;
    public final String tLoans;
    public final String tTerms;
    public final String tTradeVault;
    public final String tTradeLog;
    public final String tTradePrefs;

    /** Arranque con MySQL permitido. */
    public Database(Plugin plugin, ConfigFile config) {
        this(plugin, config, true);
    }

    /**
     * @param mysqlAllowed {@code false} cuando MySQL no esta permitido: si figura
     *                     activado se avisa en consola y se usa la base local.
     */
    public Database(Plugin plugin, ConfigFile config, boolean mysqlAllowed) {
        this.plugin = plugin;
        // Prefijo de tablas.
        String p = config == null ? "se_" : config.getString("storage.table-prefix", "se_");
        // Only the SQL text is logged, never the bound parameters.
        this.logSql = config != null && config.getBool("debug.log-sql", false);
        this.tPlayers = p + "players";
        this.tBalances = p + "balances";
        this.tTransactions = p + "transactions";
        this.tMeta = p + "meta";
        this.tShopState = p + "shop_state";
        this.tShopHistory = p + "shop_history";
        this.tShopLimits = p + "shop_limits";
        this.tListings = p + "listings";
        this.tBids = p + "bids";
        this.tOffers = p + "offers";
        this.tWants = p + "wants";
        this.tWatchlist = p + "watchlist";
        this.tClaims = p + "claims";
        this.tChestShops = p + "chest_shops";
        this.tPlots = p + "plots";
        this.tShowcases = p + "showcases";
        this.tAssets = p + "assets";
        this.tAssetHistory = p + "asset_history";
        this.tHoldings = p + "holdings";
        this.tOrders = p + "orders";
        this.tCompanies = p + "companies";
        this.tRigs = p + "rigs";
        this.tSync = p + "sync";
        // The field name and the table suffix differ. Changing the suffix would read from another
        // table than the one already holding data.
        this.tSpecialBuys = p + "shop_special";
        this.tTokenSerials = p + "token_serials";
        this.tTokenSupply = p + "token_supply";
        this.tLoans = p + "loans";
        this.tTerms = p + "terms";
        this.tTradeVault = p + "trade_vault";
        this.tTradeLog = p + "trade_log";
        this.tTradePrefs = p + "trade_prefs";

        boolean wantMysql = config != null && config.getBool("storage.mysql.enabled", false);
        // Disallowed MySQL always ends on the local database, whatever storage.fallback-to-local
        // says.
        if (wantMysql && !mysqlAllowed) {
            plugin.getLogger().warning("Storage: MySQL is a Premium feature. The server starts on the local database; whatever is on your MySQL stays where it is.");
            wantMysql = false;
        }
        // With no config, or with the key absent, falling back to local is allowed.
        boolean fallback = config == null || config.getBool("storage.fallback-to-local", true);

        // Las clases del camino de error se cargan ANTES del pool.
        preloadErrorPath();

        HikariDataSource ds = null;
        boolean localMode = false;
        String desc = "";

        if (wantMysql) {
            try {
                ds = openMySql(config);
                // remoteAddress() strips the "MySQL/MariaDB " prefix from this text, so the two
                // must stay in step.
                desc = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                        + ":" + config.getInt("storage.mysql.port", 3306)
                        + "/" + config.getString("storage.mysql.database", "shadoweconomy");
                plugin.getLogger().info("Storage: connected to " + desc + ".");
            } catch (Exception e) {
                // This catches a failed pool start and a failed probe from openMySql alike.
                // Without fallback the constructor throws and the plugin does not start.
                if (!fallback) {
                    throw new IllegalStateException("MySQL is unreachable and storage.fallback-to-local is false: the plugin cannot start", e);
                }
                plugin.getLogger().warning("Storage: MySQL unreachable (" + describe(e) + "); falling back to the local database.");
            }
        }

        if (ds == null) {
            ds = openLocalOrRecover(config);
            localMode = true;
            desc = "H2 local file (data/economy.mv.db)";
            plugin.getLogger().info("Storage: local H2 database in plugins/" + plugin.getName() + "/data/ (MySQL compatible). Set storage.mysql.enabled: true in config.yml to use a real MySQL server.");
        }

        this.dataSource = ds;
        this.usingLocalFile = localMode;
        this.description = desc;
        // This runs last because Schema reads the t* table names and dataSource through this. Any
        // SQL error here is turned into IllegalStateException and stops startup.
        createSchema();
    }

    /**
     * Carga {@code SQLExceptionOverride.Override} de antemano, antes de crear el
     * pool, para que su clase ya este cargada cuando HikariCP la necesite.
     */
    private static void preloadErrorPath() {
        // The condition is always false and never throws; reading the enum constant is what forces
        // SQLExceptionOverride.Override to be loaded and initialized here.
        if (SQLExceptionOverride.Override.DO_NOT_EVICT == null) throw new IllegalStateException("unreachable: an enum constant is never null");
    }

    /** Conexion a MySQL/MariaDB con las credenciales de config.yml. */
    private HikariDataSource openMySql(ConfigFile config) throws SQLException {
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String name = config.getString("storage.mysql.database", "shadoweconomy");
        String params = config.getString("storage.mysql.parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");
        HikariConfig hc = pool(config);
        hc.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + name + "?" + params);
        hc.setDriverClassName(Driver.class.getName());
        hc.setUsername(config.getString("storage.mysql.username", "root"));
        hc.setPassword(config.getString("storage.mysql.password", ""));

        HikariDataSource ds = new HikariDataSource(hc);
        // Probamos UNA conexion ahora mismo. Si falla, cerramos el pool y
        // relanzamos el error.
        try (Connection probe = ds.getConnection()) {
            probe.getMetaData();
        } catch (SQLException e) {
            ds.close();
            throw e;
        }
        return ds;
    }

    /**
     * Abre la base local y, si existe el archivo {@code economy.mv.db} pero no se
     * puede abrir, lo renombra a {@code economy.unreadable(-n).mv.db} (no lo
     * borra) y crea una nueva. Si no hay archivo, el fallo se relanza.
     */
    private HikariDataSource openLocalOrRecover(ConfigFile config) {
        try {
            return openLocal(config);
        } catch (Exception e) {
            File local = new File(new File(plugin.getDataFolder(), "data"), "economy.mv.db");
            if (!local.isFile()) {
                // Runtime exceptions are rethrown as they are, and checked ones are wrapped. With
                // no file on disk there is nothing to set aside, so the failure is final.
                throw e instanceof RuntimeException re ? re : new IllegalStateException(e);
            }
            File fuera = new File(local.getParentFile(), "economy.unreadable.mv.db");
            // This picks the first free name: economy.unreadable.mv.db, then
            // economy.unreadable-2.mv.db, -3 and so on. An earlier set-aside file is never
            // overwritten.
            for (int n = 2; fuera.exists(); n++) {
                fuera = new File(local.getParentFile(), "economy.unreadable-" + n + ".mv.db");
            }
            if (!local.renameTo(fuera)) {
                throw new IllegalStateException("The local database is unreadable ("
                        + describe(e) + ") and cannot be moved: " + local.getAbsolutePath(), e);
            }
            plugin.getLogger().warning("The local database was unreadable (" + describe(e)
                    + "). It has been set aside as '" + fuera.getName()
                    + "' and a new one was created: the server starts anyway.");
            // If the fresh file also fails to open, that exception is not caught here and startup
            // fails.
            return openLocal(config);
        }
    }

    /** H2 embebido en modo MySQL. */
    private HikariDataSource openLocal(ConfigFile config) {
        File dir = new File(plugin.getDataFolder(), "data");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create the folder " + dir.getAbsolutePath());
        }
        // Backslashes become forward slashes so a Windows path stays valid inside the JDBC URL.
        String file = new File(dir, "economy").getAbsolutePath().replace('\\', '/');
        // H2 adds ".mv.db" to the "economy" base name, which gives the economy.mv.db file that
        // openLocalOrRecover checks and renames.
        StringBuilder url = new StringBuilder("jdbc:h2:file:")
                .append(file)
                .append(";MODE=MySQL")
                .append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        if (config != null && config.getBool("storage.h2.auto-server", false)) {
            // H2 rechaza AUTO_SERVER junto a DB_CLOSE_ON_EXIT=FALSE.
            url.append(";AUTO_SERVER=TRUE");
        } else {
            // La base no se cierra con el apagado de la JVM: la cierra close().
            url.append(";DB_CLOSE_ON_EXIT=FALSE");
        }

        HikariConfig hc = pool(config);
        hc.setJdbcUrl(url.toString());
        hc.setDriverClassName(org.h2.Driver.class.getName());
        hc.setUsername("sa");
        hc.setPassword("");
        return new HikariDataSource(hc);
    }

    /** Parametros de pool comunes (defaults sensatos si no hay config). */
    private HikariConfig pool(ConfigFile config) {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("ShadowEconomy-Pool");
        // With no config, the pool defaults to 10 max connections, 2 idle, a 10 s connection
        // timeout, 10 min idle and 30 min lifetime.
        hc.setMaximumPoolSize(config == null ? 10 : config.getInt("storage.pool.maximum-pool-size", 10));
        hc.setMinimumIdle(config == null ? 2 : config.getInt("storage.pool.minimum-idle", 2));
        hc.setConnectionTimeout(config == null ? 10000L : config.getLong("storage.pool.connection-timeout-ms", 10000L));
        hc.setIdleTimeout(config == null ? 600000L : config.getLong("storage.pool.idle-timeout-ms", 600000L));
        hc.setMaxLifetime(config == null ? 1800000L : config.getLong("storage.pool.max-lifetime-ms", 1800000L));
        // Al crear el pool espera la primera conexion como mucho el connection-timeout.
        hc.setInitializationFailTimeout(hc.getConnectionTimeout());
        return hc;
    }

    private static String describe(Exception e) {
        String m = e.getMessage();
        return m == null || m.isBlank() ? e.getClass().getSimpleName() : m;
    }

    private void createSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // The order matters: tables first, then indexes on them, then migrations on the
            // existing data.
            for (String sql : Schema.statements(this)) {
                st.executeUpdate(sql);
            }
            Schema.createIndexes(this, st);
            Schema.migrate(this, c);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the database schema: " + e.getMessage(), e);
        }
    }

    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /** Ejecuta un INSERT/UPDATE/DELETE con parametros posicionales. */
    public int update(String sql, Object... params) {
        // Returns 0 when the pool is closed and -1 on an SQL error, so callers can tell "nothing
        // changed" from "failed".
        if (closed()) return 0;
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL update failed (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /** Like {@link #update} but INSERT: returns the AUTO_INCREMENT id of the
     *  created row (-1 on error). */
    public long insert(String sql, Object... params) {
        // Returns -1 when the pool is closed, on an SQL error, and when no generated key comes
        // back.
        if (closed()) return -1;
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (var keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL insert failed (" + e.getMessage() + "): " + sql);
            return -1;
        }
    }

    /** Ejecuta un SELECT mapeando cada fila. Vuelve vacio ante error. */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        List<T> out = new ArrayList<>();
        // A closed pool or an SQL error yields a list that looks the same as "no rows". If the
        // error happens mid-read, the rows already mapped are kept.
        if (closed()) return out;
        if (logSql) plugin.getLogger().info("[sql] " + sql);
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    T row = reader.read(rs);
                    // A reader can return null to skip a row.
                    if (row != null) out.add(row);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("SQL query failed (" + e.getMessage() + "): " + sql);
        }
        return out;
    }

    public boolean closed() {
        // A data source that is missing counts as closed, so every accessor returns early instead
        // of failing.
        return dataSource == null || dataSource.isClosed();
    }

    /**
     * Ejecuta {@code work} dentro de UNA sola transaccion: commit si termina
     * sin error, rollback total si lanza.
     *
     * @return {@code true} si se confirmo, {@code false} si hubo rollback.
     */
    public boolean transaction(Consumer<Connection> work) {
        if (closed()) return false;
        try (Connection c = dataSource.getConnection()) {
            boolean previous = c.getAutoCommit();
            // Auto-commit is turned off only for this call. The finally block restores it before
            // the connection goes back to the pool.
            c.setAutoCommit(false);
            try {
                work.accept(c);
                c.commit();
                return true;
            } catch (Exception e) {
                c.rollback();
                plugin.getLogger().warning("Transaction rolled back: " + e.getMessage());
                return false;
            } finally {
                c.setAutoCommit(previous);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not open a transaction: " + e.getMessage());
            return false;
        }
    }

    public static void bind(PreparedStatement ps, Object... params) throws SQLException {
        // A null array binds nothing. Otherwise every element is bound in order, and a null
        // element is passed to setObject as is.
        if (params == null) return;
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1.
            ps.setObject(i + 1, params[i]);
        }
    }

    /** true si corre sobre el archivo local (no MySQL). Util para avisar. */
    public boolean usingLocalFile() {
        return usingLocalFile;
    }

    /** Descripcion legible del backend activo (para logs/info). */
    public String description() {
        return description;
    }

    /** "host:port/db" de la base MySQL remota, o {@code null} si corre en local. */
    public String remoteAddress() {
        if (usingLocalFile) return null;
        // description = "MySQL/MariaDB host:port/db" -> devolvemos host:port/db.
        String prefix = "MySQL/MariaDB ";
        // A description without the prefix is returned whole.
        return description != null && description.startsWith(prefix)
                ? description.substring(prefix.length()) : description;
    }

    public void close() {
        // Calling close more than once does nothing after the first time, and later
        // update/insert/query/transaction calls return their closed-pool results.
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }

    @FunctionalInterface
    public interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }
}
