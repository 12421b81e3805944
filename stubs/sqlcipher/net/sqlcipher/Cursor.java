/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the real native library cannot load on this JVM):
 * a plain android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
