/*
 * Contract for a column that writes its own form input, as PictureColumn does with a file input.
 */
package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

public interface ColumnInputRenderer
{
	boolean writeInput(View view,Form form,ColumnBase<?> column,View.Mode mode,String default_value,Request request) throws IOException;
}
