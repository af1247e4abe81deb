/*
 * Contract for a GSSAPI exchange that authenticates over a given writer and reader using two
 * string arguments. It can fail with IOException or SQLException.
 */
package net.lorletix.economy.lib.mariadb.plugin.authentication.addon.gssapi;

import java.io.IOException;
import java.sql.SQLException;

import net.lorletix.economy.lib.mariadb.client.socket.Reader;
import net.lorletix.economy.lib.mariadb.client.socket.Writer;

public interface GssapiAuth {
  void authenticate(
      Writer paramWriter, Reader paramReader, String paramString1, String paramString2)
      throws IOException, SQLException;
}
