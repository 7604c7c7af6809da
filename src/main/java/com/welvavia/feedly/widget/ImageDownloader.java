/*
 * Declares a public class with no fields or methods of its own.
 */
package com.welvavia.feedly.widget;

public class ImageDownloader {

}
