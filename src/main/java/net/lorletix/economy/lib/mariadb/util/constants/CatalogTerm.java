/*
 * Two choices for which term, catalog or schema, is used.
 */
package net.lorletix.economy.lib.mariadb.util.constants;

public enum CatalogTerm {
    UseCatalog,
    UseSchema
}
