package com.zalrebex.teamchatsdk.entity;

import java.io.Serializable;

/**
 * Marks the data objects that API responses are read into; they travel in Intent extras and
 * fragment arguments, so they are Serializable.
 */
public interface IDataModel extends Serializable {
}
