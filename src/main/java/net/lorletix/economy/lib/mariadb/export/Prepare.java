/*
 * Contract for a prepared statement held by a client. It exposes a statement id along with its
 * parameter and column decoders, and lets the column decoders be replaced. It is released through
 * close or through decrementUse, which is given the client and the statement.
 */
package net.lorletix.economy.lib.mariadb.export;

import java.sql.SQLException;

import net.lorletix.economy.lib.mariadb.BasePreparedStatement;
import net.lorletix.economy.lib.mariadb.client.Client;
import net.lorletix.economy.lib.mariadb.client.ColumnDecoder;

public interface Prepare {
  void close(Client paramClient) throws SQLException;

  void decrementUse(Client paramClient, BasePreparedStatement paramBasePreparedStatement)
      throws SQLException;

  int getStatementId();

  ColumnDecoder[] getParameters();

  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] paramArrayOfColumnDecoder);
}
