/*
 * Pairs a trade vault row's database id with its encoded item text.
 */
package net.lorletix.economy.trade;

record PendingRow(long id, String items) {}
