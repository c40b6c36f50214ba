/*
 * Unchecked exception type for database errors, with only RuntimeException's default state.
 */
package com.bralavia.clock.db;

public class DatabaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
