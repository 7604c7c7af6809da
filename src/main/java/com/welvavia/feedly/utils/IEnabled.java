package com.welvavia.feedly.utils;

/**
 * Tells whether something is enabled for the given object.
 */
public interface IEnabled {

	<T> boolean isEnabled(T object);
}
