package com.motorola.pim;

/**
 * Stand-in for the vendor's contact: field 16777216 holds where it is stored (0 phone, 1 SIM),
 * 16777223 its UID.
 */
public interface Contact extends javax.microedition.pim.Contact {
}
