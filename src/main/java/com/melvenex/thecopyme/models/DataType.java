/*
 * Kinds of clipboard entry; each one selects a row's icon and click action.
 */
package com.melvenex.thecopyme.models;

public enum DataType {
    text,
    file,
    url
}
