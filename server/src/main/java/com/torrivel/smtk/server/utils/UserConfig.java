/*
 * Contract for one configured user: name, password, expiry day and description.
 */
package com.torrivel.smtk.server.utils;

public interface UserConfig {
    public String getPasswd();

    public String getUserName();

    public String getExpireday();

    public String getDesc();
}
