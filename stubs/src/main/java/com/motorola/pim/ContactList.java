package com.motorola.pim;

import javax.microedition.pim.PIMException;

/**
 * Stand-in for the vendor's contact list; kind 0 is the phone's memory, 1 the SIM, 2 both.
 */
public interface ContactList extends javax.microedition.pim.ContactList {
    int getNumberRecords(int kind) throws PIMException;

    int getMaxRecords(int kind);

    int getCategoryIDByName(String category);
}
