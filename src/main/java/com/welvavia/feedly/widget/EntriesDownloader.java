/*
 * Declares an empty class with no fields or methods.
 */
package com.welvavia.feedly.widget;

public class EntriesDownloader {

}
