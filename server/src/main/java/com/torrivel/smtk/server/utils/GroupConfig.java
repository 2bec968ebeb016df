/*
 * Contract for one configured group: its name, two base paths and its users.
 */
package com.torrivel.smtk.server.utils;

public interface GroupConfig {
    public String getName();

    public String getInfoBase();

    public String getSrcBase();

    public void addUsers(Object[] users);

    public Object[] getUsers();
}
