/*
 * Static holder for the current account number; it starts at 0.
 */
package com.lx.npsdk.ui;

public class AccountManager {
    public static long myAccount = 0;
}
