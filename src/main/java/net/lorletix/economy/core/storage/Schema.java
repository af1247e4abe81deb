/*
 * Holds the DDL for every economy table and index, plus the routine that upgrades an existing
 * database to schema VERSION. statements and indexes build SQL strings whose table names come from
 * fields of the Database object. createIndexes runs the index list on a caller's Statement,
 * rewriting each to IF NOT EXISTS on H2 and otherwise swallowing failures. migrate reads the
 * schema_version row from the meta table, adds columns introduced since that version and writes
 * VERSION back, so the table statements (whose first entry creates the meta table) must have run
 * before migrate or createIndexes. Table creation never alters an existing table, which is why
 * later columns appear in both places.
 */
package net.lorletix.economy.core.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and migrates the economy table set. Every table name comes
 * from {@link Database}; only literal structure lives here.
 */
public final class Schema {

    /** Highest schema version this build understands. */
    public static final int VERSION = 4;

    /**
     * Private and empty, so no instance can be created from outside; every member is static.
     */
    private Schema() {
    }

    /**
     * Builds the CREATE TABLE statements in a fixed order as a new list, reading each table name
     * from the matching field of db. Every statement uses IF NOT EXISTS, so running the list
     * against a database that already has the tables leaves those tables exactly as they are;
     * columns added in later versions therefore also have to be added by migrate.
     */
    static List<String> statements(Database db) {
        List<String> sql = new ArrayList<>();

        // Key/value table where migrate keeps the schema version under the key schema_version. It
        // comes first, and readVersion queries it, so a database without it makes migrate fail
        // with an SQLException.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tMeta
                + " (k VARCHAR(64) NOT NULL PRIMARY KEY,"
                + "v VARCHAR(255) NULL)");

        // CHAR(36) fits the 36-character textual form of a UUID, the same width used for owner,
        // seller, bidder and similar columns throughout. first_seen and last_seen default to 0
        // when an insert omits them.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPlayers
                + " (uuid CHAR(36) NOT NULL PRIMARY KEY,"
                + "name VARCHAR(16) NULL,"
                + "first_seen BIGINT NOT NULL DEFAULT 0,"
                + "last_seen BIGINT NOT NULL DEFAULT 0,"
                + "locale VARCHAR(8) NULL)");

        // The composite key (owner, currency) allows at most one balance row per owner per
        // currency. DECIMAL(30,4) keeps four digits after the point and leaves 26 before it.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tBalances
                + " (owner CHAR(36) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "amount DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (owner, currency))");

        // Rows get their id from AUTO_INCREMENT. from_owner and to_owner are both nullable, so a
        // row may name only one side; the idx_tx_from and idx_tx_to indexes pair each of them with
        // ts.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTransactions
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "ts BIGINT NOT NULL,"
                + "type VARCHAR(24) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "amount DECIMAL(30,4) NOT NULL,"
                + "from_owner CHAR(36) NULL,"
                + "to_owner CHAR(36) NULL,"
                + "reason VARCHAR(160) NULL,"
                + "meta VARCHAR(255) NULL)");

        // One row per entry_id. When an insert omits them, factor defaults to 1 and stock to -1,
        // while bought, sold and updated_at default to 0.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tShopState
                + " (entry_id VARCHAR(96) NOT NULL PRIMARY KEY,"
                + "bought BIGINT NOT NULL DEFAULT 0,"
                + "sold BIGINT NOT NULL DEFAULT 0,"
                + "factor DOUBLE NOT NULL DEFAULT 1,"
                + "stock INT NOT NULL DEFAULT -1,"
                + "updated_at BIGINT NOT NULL DEFAULT 0)");

        // entry_id has the same VARCHAR(96) width as the shop-state key, but no foreign key is
        // declared. Prices use DECIMAL(24,4), narrower than the 30-digit money columns: 20 digits
        // before the point.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tShopHistory
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "entry_id VARCHAR(96) NOT NULL,"
                + "ts BIGINT NOT NULL,"
                + "buy_price DECIMAL(24,4) NOT NULL,"
                + "sell_price DECIMAL(24,4) NOT NULL)");

        // Keyed by (owner, entry_id, day_no), so each owner has one bought/sold pair per entry for
        // each day_no value; a row for a new day_no starts both counters at 0 when they are
        // omitted.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tShopLimits
                + " (owner CHAR(36) NOT NULL,"
                + "entry_id VARCHAR(96) NOT NULL,"
                + "day_no INT NOT NULL,"
                + "bought INT NOT NULL DEFAULT 0,"
                + "sold INT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (owner, entry_id, day_no))");

        // Scoped like the limits table but also by shop_id, giving one bought counter per shop,
        // entry, owner and day_no.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tSpecialBuys
                + " (shop_id VARCHAR(48) NOT NULL,"
                + "entry_id VARCHAR(96) NOT NULL,"
                + "owner VARCHAR(36) NOT NULL,"
                + "day_no INT NOT NULL,"
                + "bought INT NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (shop_id, entry_id, owner, day_no))");

        // --- auction house / listings ---------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tListings
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "seller CHAR(36) NOT NULL,"
                + "seller_name VARCHAR(16) NULL,"
                + "item TEXT NOT NULL,"
                + "display VARCHAR(96) NULL,"
                + "amount INT NOT NULL DEFAULT 1,"
                + "kind VARCHAR(8) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "price DECIMAL(30,4) NOT NULL,"
                + "bin_price DECIMAL(30,4) NULL,"
                + "bid DECIMAL(30,4) NULL,"
                + "bidder CHAR(36) NULL,"
                + "bidder_name VARCHAR(16) NULL,"
                + "bid_count INT NOT NULL DEFAULT 0,"
                + "item_key VARCHAR(96) NULL,"
                + "bundle_items TEXT NULL,"
                + "auto_relist INT NOT NULL DEFAULT 0,"
                + "buyer CHAR(36) NULL,"
                + "buyer_name VARCHAR(16) NULL,"
                + "sold_at BIGINT NULL,"
                + "created_at BIGINT NOT NULL,"
                + "expires_at BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL)");

        // listing_id has the BIGINT type of the listings id, but no foreign key is declared, so
        // removing a listing does not remove its bids. A bid inserted without state starts as
        // 'ACTIVE'. The listings table above gets bin_price through sold_at from migrate when the
        // database is below version 2.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tBids
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "listing_id BIGINT NOT NULL,"
                + "bidder CHAR(36) NOT NULL,"
                + "bidder_name VARCHAR(16) NULL,"
                + "amount DECIMAL(30,4) NOT NULL,"
                + "max_amount DECIMAL(30,4) NOT NULL,"
                + "ts BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL DEFAULT 'ACTIVE')");

        // Offers also refer to a listing through listing_id. state has no default here, so every
        // insert must supply it, along with created_at and expires_at.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tOffers
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "listing_id BIGINT NOT NULL,"
                + "buyer CHAR(36) NOT NULL,"
                + "buyer_name VARCHAR(16) NULL,"
                + "amount DECIMAL(30,4) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "note VARCHAR(120) NULL,"
                + "created_at BIGINT NOT NULL,"
                + "expires_at BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL)");

        // wanted is required and filled defaults to 0. Both indexes on this table include state,
        // once leading and once after owner.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tWants
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "owner_name VARCHAR(16) NULL,"
                + "item TEXT NOT NULL,"
                + "display VARCHAR(96) NULL,"
                + "item_key VARCHAR(96) NULL,"
                + "unit_price DECIMAL(30,4) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "wanted INT NOT NULL,"
                + "filled INT NOT NULL DEFAULT 0,"
                + "created_at BIGINT NOT NULL,"
                + "expires_at BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL)");

        // keyword, material and max_price are all nullable, so a row may set any combination of
        // them; only owner and created_at are required.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tWatchlist
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "keyword VARCHAR(64) NULL,"
                + "material VARCHAR(64) NULL,"
                + "max_price DECIMAL(30,4) NULL,"
                + "created_at BIGINT NOT NULL)");

        // Item payloads are stored as TEXT per owner; the only index is on owner.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tClaims
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "item TEXT NOT NULL,"
                + "display VARCHAR(96) NULL,"
                + "reason VARCHAR(64) NULL,"
                + "created_at BIGINT NOT NULL)");

        // --- chest shop ----------------------------------------------
        // One row per configured container; uniqueness enforced on the
        // coordinates so a block can never host two shops.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tChestShops
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "owner_name VARCHAR(16) NULL,"
                + "world VARCHAR(64) NOT NULL,"
                + "x INT NOT NULL,y INT NOT NULL,z INT NOT NULL,"
                + "item TEXT NOT NULL,"
                + "bundle INT NOT NULL DEFAULT 1,"
                + "buy_price DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "sell_price DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "currency VARCHAR(32) NOT NULL,"
                + "admin INT NOT NULL DEFAULT 0,"
                + "revenue DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "traded BIGINT NOT NULL DEFAULT 0,"
                + "created_at BIGINT NOT NULL,"
                + "discount INT NOT NULL DEFAULT 0,"
                + "CONSTRAINT uniq_chestshop_block UNIQUE"
                + " (world, x, y, z))");

        // --- real estate ---------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tPlots
                + " (id VARCHAR(48) NOT NULL PRIMARY KEY,"
                + "display VARCHAR(64) NULL,"
                + "world VARCHAR(64) NOT NULL,"
                + "region_id VARCHAR(64) NULL,"
                + "min_x INT NOT NULL, min_y INT NOT NULL, min_z INT NOT NULL,"
                + "max_x INT NOT NULL, max_y INT NOT NULL, max_z INT NOT NULL,"
                + "door_x INT NULL, door_y INT NULL, door_z INT NULL,"
                + "spawn_x DOUBLE NULL, spawn_y DOUBLE NULL, spawn_z DOUBLE NULL,"
                + " spawn_yaw FLOAT NULL,"
                + "tier VARCHAR(24) NULL,"
                + "rent DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "currency VARCHAR(32) NOT NULL,"
                + "period_hours INT NOT NULL DEFAULT 720,"
                + "max_showcases INT NOT NULL DEFAULT 8,"
                + "owner CHAR(36) NULL,"
                + "owner_name VARCHAR(16) NULL,"
                + "shop_name VARCHAR(48) NULL,"
                + "staff TEXT NULL,"
                + "auto_renew INT NOT NULL DEFAULT 1,"
                + "rented_at BIGINT NULL,"
                + "expires_at BIGINT NULL,"
                + "revenue DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "state VARCHAR(12) NOT NULL DEFAULT 'FREE')");

        // plot_id has the same VARCHAR(48) type as the plots id; the link is by matching value
        // only. Coordinates here are DOUBLE and carry a yaw, unlike the integer block coordinates
        // of chest shops. yaw, the plots table's spawn_yaw and the chest shops' discount are also
        // added by migrate for databases below version 4.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tShowcases
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "plot_id VARCHAR(48) NOT NULL,"
                + "world VARCHAR(64) NOT NULL,"
                + "x DOUBLE NOT NULL, y DOUBLE NOT NULL, z DOUBLE NOT NULL,"
                + " yaw FLOAT NOT NULL DEFAULT 0,"
                + "item TEXT NOT NULL,"
                + "bundle INT NOT NULL DEFAULT 1,"
                + "buy_price DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "sell_price DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "currency VARCHAR(32) NOT NULL,"
                + "stock INT NOT NULL DEFAULT 0,"
                + "sold BIGINT NOT NULL DEFAULT 0,"
                + "revenue DECIMAL(30,4) NOT NULL DEFAULT 0)");

        // --- stock market ---------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tAssets
                + " (id VARCHAR(48) NOT NULL PRIMARY KEY,"
                + "kind VARCHAR(12) NOT NULL,"
                + "symbol VARCHAR(12) NOT NULL,"
                + "display VARCHAR(64) NOT NULL,"
                + "icon VARCHAR(64) NULL,"
                + "price DECIMAL(28,8) NOT NULL,"
                + "prev_close DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "open_price DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "day_high DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "day_low DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "volatility DOUBLE NOT NULL DEFAULT 0.05,"
                + "drift DOUBLE NOT NULL DEFAULT 0,"
                + "liquidity DOUBLE NOT NULL DEFAULT 100000,"
                + "min_price DECIMAL(28,8) NOT NULL DEFAULT 0.00000001,"
                + "max_price DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "supply DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "enabled INT NOT NULL DEFAULT 1,"
                + "company_id VARCHAR(48) NULL,"
                + "event_kind VARCHAR(16) NULL,"
                + "event_until BIGINT NULL)");

        // Each row stores open, high, low and close prices and a volume for one asset_id at ts.
        // Market values use DECIMAL(28,8), eight fractional digits, so the assets table's
        // min_price default of 0.00000001 is the smallest positive value that type holds.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tAssetHistory
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "asset_id VARCHAR(48) NOT NULL,"
                + "ts BIGINT NOT NULL,"
                + "open_price DECIMAL(28,8) NOT NULL,"
                + "high_price DECIMAL(28,8) NOT NULL,"
                + "low_price DECIMAL(28,8) NOT NULL,"
                + "close_price DECIMAL(28,8) NOT NULL,"
                + "volume DECIMAL(28,8) NOT NULL DEFAULT 0)");

        // One holding per (owner, asset_id); units and avg_price start at 0 when omitted.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tHoldings
                + " (owner CHAR(36) NOT NULL,"
                + "asset_id VARCHAR(48) NOT NULL,"
                + "units DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "avg_price DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (owner, asset_id))");

        // side and state have no defaults, so both must be given on insert. idx_order_state leads
        // with state, then asset_id.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tOrders
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "asset_id VARCHAR(48) NOT NULL,"
                + "side VARCHAR(4) NOT NULL,"
                + "units DECIMAL(28,8) NOT NULL,"
                + "limit_price DECIMAL(28,8) NOT NULL,"
                + "state VARCHAR(12) NOT NULL,"
                + "created_at BIGINT NOT NULL)");

        // shares_total and shares_free are separate BIGINT counts. treasury uses the 30,4 money
        // type while asset values use 28,8. last_dividend is nullable, so a row can exist before
        // any dividend is recorded.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tCompanies
                + " (id VARCHAR(48) NOT NULL PRIMARY KEY,"
                + "name VARCHAR(48) NOT NULL,"
                + "founder CHAR(36) NOT NULL,"
                + "founder_name VARCHAR(16) NULL,"
                + "asset_id VARCHAR(48) NOT NULL,"
                + "shares_total BIGINT NOT NULL,"
                + "shares_free BIGINT NOT NULL,"
                + "treasury DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "dividend_rate DOUBLE NOT NULL DEFAULT 0,"
                + "last_dividend BIGINT NULL,"
                + "created_at BIGINT NOT NULL)");

        // --- mining rigs ----------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tRigs
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "owner_name VARCHAR(16) NULL,"
                + "world VARCHAR(64) NOT NULL,"
                + "x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                + "asset_id VARCHAR(48) NOT NULL,"
                + "components TEXT NULL,"
                + "heat DOUBLE NOT NULL DEFAULT 20,"
                + "wear DOUBLE NOT NULL DEFAULT 0,"
                + "powered INT NOT NULL DEFAULT 0,"
                + "buffer DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "mined DECIMAL(28,8) NOT NULL DEFAULT 0,"
                + "last_tick BIGINT NOT NULL DEFAULT 0,"
                + "CONSTRAINT uniq_rig_block UNIQUE"
                + " (world, x, y, z))");

        // --- bank ------------------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tLoans
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "principal DECIMAL(30,4) NOT NULL,"
                + "outstanding DECIMAL(30,4) NOT NULL,"
                + "rate DOUBLE NOT NULL DEFAULT 0,"
                + "instalment DECIMAL(30,4) NOT NULL,"
                + "taken_at BIGINT NOT NULL,"
                + "next_due BIGINT NOT NULL,"
                + "missed INT NOT NULL DEFAULT 0,"
                + "state VARCHAR(12) NOT NULL)");

        // The rigs table above shares the chest shops' rule of one row per (world, x, y, z), here
        // through uniq_rig_block. Here amount, opened_at, matures_at and state are required; only
        // rate has a default (0).
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTerms
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "currency VARCHAR(32) NOT NULL,"
                + "amount DECIMAL(30,4) NOT NULL,"
                + "rate DOUBLE NOT NULL DEFAULT 0,"
                + "opened_at BIGINT NOT NULL,"
                + "matures_at BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL)");

        // --- tokens -----------------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTokenSerials
                + " (serial VARCHAR(24) NOT NULL PRIMARY KEY,"
                + "token VARCHAR(48) NOT NULL,"
                + "face_value DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "owner CHAR(36) NULL,"
                + "minted_at BIGINT NOT NULL,"
                + "state VARCHAR(12) NOT NULL,"
                + "redeemed_by CHAR(36) NULL,"
                + "redeemed_at BIGINT NULL)");

        // One row per token; minted and burned are kept as separate totals, both defaulting to 0.
        // In the serials table above, serial is the primary key, so each serial appears once.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTokenSupply
                + " (token VARCHAR(48) NOT NULL PRIMARY KEY,"
                + "minted DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "burned DECIMAL(30,4) NOT NULL DEFAULT 0,"
                + "updated_at BIGINT NOT NULL DEFAULT 0)");

        // --- trading --------------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTradeVault
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "owner CHAR(36) NOT NULL,"
                + "server VARCHAR(48) NOT NULL DEFAULT 'local',"
                + "session VARCHAR(64) NOT NULL,"
                + "items TEXT NOT NULL,"
                + "state VARCHAR(12) NOT NULL,"
                + "created_at BIGINT NOT NULL)");

        // Stores both parties of a trade as a and b. Money is kept as VARCHAR(255) text rather
        // than DECIMAL, and the xp counts default to 0. The vault table above fills server with
        // 'local' when an insert omits it.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTradeLog
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "a CHAR(36) NOT NULL,a_name VARCHAR(16) NULL,"
                + "b CHAR(36) NOT NULL,b_name VARCHAR(16) NULL,"
                + "a_gave TEXT NULL,"
                + "b_gave TEXT NULL,"
                + "a_money VARCHAR(255) NULL,"
                + "b_money VARCHAR(255) NULL,"
                + "a_xp INT NOT NULL DEFAULT 0,"
                + "b_xp INT NOT NULL DEFAULT 0,"
                + "world VARCHAR(64) NULL,"
                + "traded_at BIGINT NOT NULL)");

        // One row per owner; accepting defaults to 1 when a row is inserted without it.
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tTradePrefs
                + " (owner CHAR(36) NOT NULL PRIMARY KEY,"
                + "accepting INT NOT NULL DEFAULT 1)");

        // --- cross-server sync -----------------------------------------------
        sql.add("CREATE TABLE IF NOT EXISTS " + db.tSync
                + " (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + "ts BIGINT NOT NULL,"
                + "origin VARCHAR(48) NOT NULL,"
                + "channel VARCHAR(24) NOT NULL,"
                + "payload VARCHAR(512) NULL)");

        // A fresh ArrayList is built on each call, so a caller changing it does not affect later
        // calls.
        return sql;
    }

    /**
     * Returns plain CREATE INDEX statements without IF NOT EXISTS; createIndexes adapts them to
     * the database. Index names are fixed, so on a database without that clause, a second run
     * fails for each existing index, and createIndexes ignores those failures. Every statement
     * refers to a table built by statements, which must exist first.
     */
    static List<String> indexes(Database db) {
        // List.of gives an immutable list. Each statement is run and its failure ignored
        // separately, so order only decides which runs first.
        return List.of(
                "CREATE INDEX idx_tx_from ON " + db.tTransactions
                        + " (from_owner, ts)",
                "CREATE INDEX idx_tx_to ON " + db.tTransactions
                        + " (to_owner, ts)",
                "CREATE INDEX idx_tx_ts ON " + db.tTransactions
                        + " (ts)",
                "CREATE INDEX idx_bal_currency ON " + db.tBalances
                        + " (currency, amount)",
                "CREATE INDEX idx_shophist_entry ON " + db.tShopHistory
                        + " (entry_id, ts)",
                "CREATE INDEX idx_listing_state ON " + db.tListings
                        + " (state, expires_at)",
                "CREATE INDEX idx_listing_seller ON " + db.tListings
                        + " (seller, state)",
                "CREATE INDEX idx_listing_item ON " + db.tListings
                        + " (item_key, state, sold_at)",
                "CREATE INDEX idx_bids_listing ON " + db.tBids
                        + " (listing_id, ts)",
                "CREATE INDEX idx_offers_listing ON " + db.tOffers
                        + " (listing_id, state)",
                "CREATE INDEX idx_offers_buyer ON " + db.tOffers
                        + " (buyer, state)",
                "CREATE INDEX idx_wants_state ON " + db.tWants
                        + " (state, item_key)",
                "CREATE INDEX idx_wants_owner ON " + db.tWants
                        + " (owner, state)",
                "CREATE INDEX idx_watch_owner ON " + db.tWatchlist
                        + " (owner)",
                "CREATE INDEX idx_claims_owner ON " + db.tClaims
                        + " (owner)",
                "CREATE INDEX idx_chestshop_owner ON " + db.tChestShops
                        + " (owner)",
                "CREATE INDEX idx_plot_owner ON " + db.tPlots
                        + " (owner, state)",
                "CREATE INDEX idx_showcase_plot ON " + db.tShowcases
                        + " (plot_id)",
                "CREATE INDEX idx_hist_asset ON " + db.tAssetHistory
                        + " (asset_id, ts)",
                "CREATE INDEX idx_order_state ON " + db.tOrders
                        + " (state, asset_id)",
                "CREATE INDEX idx_rig_owner ON " + db.tRigs
                        + " (owner)",
                "CREATE INDEX idx_sync_ts ON " + db.tSync
                        + " (ts)",
                "CREATE INDEX idx_token_serial ON " + db.tTokenSerials
                        + " (token, state)",
                "CREATE INDEX idx_loans_owner ON " + db.tLoans
                        + " (owner, state)",
                "CREATE INDEX idx_loans_due ON " + db.tLoans
                        + " (state, next_due)",
                "CREATE INDEX idx_terms_owner ON " + db.tTerms
                        + " (owner, state)",
                "CREATE INDEX idx_trade_vault_owner ON " + db.tTradeVault
                        + " (owner, state)",
                "CREATE INDEX idx_trade_log_a ON " + db.tTradeLog
                        + " (a, traded_at)",
                "CREATE INDEX idx_trade_log_b ON " + db.tTradeLog
                        + " (b, traded_at)");
    }

    /** Applies incremental upgrades up to {@link #VERSION}. */
    static void migrate(Database db, Connection connection) throws SQLException {
        // A missing row or an unparsable value reads as 0, which sends migrate through every
        // upgrade step below.
        int current = readVersion(db, connection);
        // Nothing to add when the database is current or newer. The row is still written, which
        // inserts it if absent and sets a stored value above VERSION, such as 5, to 4.
        if (current >= VERSION) {
            writeVersion(db, connection, VERSION);
            return;
        }

        // Below v2: additive listing columns. ALTER ADD COLUMN is
        // reported as an error when the column already exists (for
        // example on a partially applied upgrade), so each one is
        // applied best-effort.
        if (current < 2) {
            // Worked case: on a new database readVersion returns 0, so these ALTERs run even
            // though statements already created the columns; each fails, addColumn discards the
            // error, and the version ends at 4. A stored 1 runs this block and the next; a stored
            // 2 or 3 goes only to the version-4 block, since version 3 has no step.
            addColumn(connection, db.tListings, "bin_price DECIMAL(30,4) NULL");
            addColumn(connection, db.tListings, "bid_count INT NOT NULL DEFAULT 0");
            addColumn(connection, db.tListings, "item_key VARCHAR(96) NULL");
            addColumn(connection, db.tListings, "bundle_items TEXT NULL");
            addColumn(connection, db.tListings, "auto_relist INT NOT NULL DEFAULT 0");
            addColumn(connection, db.tListings, "buyer CHAR(36) NULL");
            addColumn(connection, db.tListings, "buyer_name VARCHAR(16) NULL");
            addColumn(connection, db.tListings, "sold_at BIGINT NULL");
        }

        // Below v4: chest-shop discounts, plot spawn yaw and showcase yaw.
        if (current < 4) {
            // These columns are already in the CREATE TABLE statements, so only tables created
            // below version 4 need them added here.
            addColumn(connection, db.tChestShops, "discount INT NOT NULL DEFAULT 0");
            addColumn(connection, db.tPlots, "spawn_yaw FLOAT NULL");
            addColumn(connection, db.tShowcases, "yaw FLOAT NOT NULL DEFAULT 0");
        }

        // Written only after every step. If the write throws, the old version stays and the next
        // run repeats the steps, which addColumn tolerates.
        writeVersion(db, connection, VERSION);
    }

    /**
     * Runs one ALTER TABLE ... ADD COLUMN on a new Statement that try-with-resources closes. Every
     * SQLException is discarded whatever its cause, so migrate cannot tell an existing column from
     * any other failure and goes on to the next column.
     */
    private static void addColumn(Connection connection, String table, String spec) {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN "
                    + spec);
        } catch (SQLException ignored) {
            // Most likely the column already exists.
        }
    }

    private static int readVersion(Database db, Connection connection)
            throws SQLException {
        // The key is bound as a parameter while the table name is concatenated, since JDBC
        // parameters cannot stand in for identifiers.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT v FROM " + db.tMeta + " WHERE k = ?")) {
            // Must match the key writeVersion writes; otherwise every run would read 0 and replay
            // all upgrade steps.
            ps.setString(1, "schema_version");
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    try {
                        // A NULL v gives a null String, and Integer.parseInt(null) throws
                        // NumberFormatException, so it also maps to 0, like any non-numeric text.
                        return Integer.parseInt(rs.getString(1));
                    } catch (NumberFormatException ignored) {
                        return 0;
                    }
                }
            }
        }
        // No schema_version row: treated as version 0.
        return 0;
    }

    /**
     * Upserts the schema_version row with MySQL-style ON DUPLICATE KEY UPDATE. The primary key on
     * k makes a repeated write replace v instead of adding a row. The version is stored as text,
     * so 4 becomes "4".
     */
    private static void writeVersion(Database db, Connection connection, int version)
            throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO " + db.tMeta + " (k, v) VALUES (?, ?)"
                        + " ON DUPLICATE KEY UPDATE v = VALUES(v)")) {
            ps.setString(1, "schema_version");
            ps.setString(2, String.valueOf(version));
            ps.executeUpdate();
        }
    }

    /**
     * Creates the index set, ignoring per-statement failures such as an
     * index that already exists. On H2 the statements use
     * {@code IF NOT EXISTS} instead.
     */
    static void createIndexes(Database db, Statement st) {
        // Checked once per call and reused for every index. The caller owns st; it is used but not
        // closed here.
        boolean supportsIfNotExists = indexIfNotExists(st);
        // Each statement has its own try, so one failure does not stop the remaining indexes from
        // being attempted.
        for (String ix : indexes(db)) {
            try {
                st.executeUpdate(ifMissing(ix, supportsIfNotExists));
            } catch (SQLException ignored) {
                // Most likely the index already exists.
            }
        }
    }

    private static boolean indexIfNotExists(Statement st) {
        try {
            String product = st.getConnection().getMetaData()
                    .getDatabaseProductName();
            // Only a product name beginning with H2 turns on the rewrite; a null name or any other
            // product leaves the statements unchanged.
            return product != null && product.startsWith("H2");
        } catch (SQLException unknown) {
            // If the metadata lookup fails, the plain statements are used, and any errors they
            // raise fall to the per-index catch.
            return false;
        }
    }

    /**
     * Rewrites by prefix. For example, "CREATE INDEX idx_tx_ts ON t (ts)" becomes "CREATE INDEX IF
     * NOT EXISTS idx_tx_ts ON t (ts)", and a unique index gets the clause after UNIQUE INDEX.
     */
    private static String ifMissing(String index, boolean ifNotExists) {
        if (!ifNotExists) {
            return index;
        }
        if (index.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS "
                    + index.substring("CREATE UNIQUE INDEX ".length());
        }
        if (index.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS "
                    + index.substring("CREATE INDEX ".length());
        }
        // Statements with neither prefix pass through untouched.
        return index;
    }
}
