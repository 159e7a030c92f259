/*
 * Callback pair around an insert: beforeInsert may change the pairs or cancel by returning false,
 * and afterInsert receives the new row id.
 */
package db;

public interface InsertHook
{
	void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request);

	default boolean beforeInsert(NameValuePairs name_value_pairs,Request request)
	{
		return true;
	}
}
