package com.zalrebex.teamchatsdk.entity;

/**
 * What a Contact's data is: an e-mail address or a phone number. Contact parcels it by name.
 */
public enum MyContactMimeType {
    EMAIL,
    PHONE
}
