/*
 * Callback pair around a row delete: beforeDelete may extend the WHERE text or cancel by returning
 * false, and afterDelete gets the final WHERE text.
 */
package db;

public interface DeleteHook
{
	void afterDelete(String where,Request request);

	default boolean beforeDelete(StringBuilder where,Request request)
	{
		return true;
	}
}
