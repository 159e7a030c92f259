/*
 * Callback pair around the update of one keyed row: beforeUpdate may change the pairs or cancel by
 * returning false, and afterUpdate runs after the update.
 */
package db;

public interface UpdateHook
{
	void afterUpdate(String key_value,NameValuePairs name_value_pairs,Request request);

	default boolean beforeUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{
		return true;
	}
}
