package welvavia.common.util;

/**
 * Maps tokens to values.
 *
 */
public interface ITokenResolver<T> {

	/**
	 * Maps key to value.
	 *
	 * @param aKey	key to get value from
	 * @return value for supplied key <code>aKey</code>
	 */
	T resolve(String aKey);
}
