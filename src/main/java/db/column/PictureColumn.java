/*
 * Handles an uploaded image for a view definition. It writes a file input in forms and registers
 * itself as insert and update hook. After the row is saved it reads the upload and scales it down.
 * It then writes the image and a thumbnail under a directory and stores the file name back into
 * the row. During form handling it only runs the required check on add; the value is written by
 * the hook once the row id is known.
 */
package db.column;

import db.Form;
import db.InsertHook;
import db.NameValuePairs;
import db.Request;
import db.UpdateHook;
import db.View;
import db.ViewDef;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItem;

import web.FilePathStringBuilder;
import web.Images;

public class PictureColumn extends ColumnBase<PictureColumn> implements ColumnInputRenderer,InsertHook,UpdateHook
{
	private String m_base_file_path;
	private String m_dir;
	private boolean m_generate_file_names;
	private int m_max_size;
	/**
	 * By default the size limits apply to the longer side, not just the width.
	 */
	private boolean m_size_is_max_side=true;
	private int m_thumb_size;
	private ViewDef m_view_def;

	public PictureColumn(String name,ViewDef view_def,String dir,int thumb_size,int max_size)
	{
		super(name);
		m_view_def=view_def;
		m_dir=dir;
		m_thumb_size=thumb_size;
		m_max_size=max_size;
		// The column acts as its own input renderer and as the view definition's hooks, so
		// constructing it is enough to wire it in.
		m_input_renderer=this;
		view_def.addInsertHook(this);
		view_def.addUpdateHook(this);
	}

	public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request)
	{
		// New rows use the generated id, which also names the file when file names are generated.
		store(Integer.toString(row_id),request);
	}

	public void afterUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{
		store(key_value,request);
	}

	public PictureColumn setBaseFilePath(String base_file_path)
	{
		m_base_file_path=base_file_path;
		return this;
	}

	public PictureColumn setGenerateFileNames(boolean generate_file_names)
	{
		m_generate_file_names=generate_file_names;
		return this;
	}

	public PictureColumn setSizeIsMaxSide(boolean size_is_max_side)
	{
		m_size_is_max_side=size_is_max_side;
		return this;
	}

	public void setValue(String value,NameValuePairs name_value_pairs,View.Mode mode,Request request) throws Exception
	{
		// Only the add form checks for a value, and into a throwaway pairs object, so the file
		// name never comes from the form field. An edit without a new upload leaves the stored
		// name alone.
		if (mode==View.Mode.ADD_FORM)
			super.setValue(value,new NameValuePairs(),mode,request);
	}

	private void store(String id,Request request)
	{
		FileItem file_item=request.getFile(m_name);
		// No upload, or an empty one, leaves the row and files unchanged.
		if (file_item==null || file_item.getSize()==0)
			return;
		// Taking getName of a File strips any directory part the client sent with the file name.
		String file_name=new File(file_item.getName()).getName();
		if (m_generate_file_names)
			file_name=id+file_name.substring(Math.max(0,file_name.lastIndexOf('.'))).toLowerCase();
		// The directory is m_dir under the configured base path if one was set, else under the
		// request's base path.
		String dir=(m_base_file_path==null ? request.getBaseFilePath() : new FilePathStringBuilder(m_base_file_path)).append(m_dir).toString();
		try
		{
			BufferedImage image=ImageIO.read(file_item.getInputStream());
			// scale returns the image unchanged when it already fits within m_max_size.
			image=Images.scale(image,m_max_size,m_size_is_max_side);
			new File(dir).mkdirs();
			Images.save(image,new File(dir,file_name));
			Images.makeThumb(image,dir,file_name,m_thumb_size,m_size_is_max_side);
		}
		catch (IOException e)
		{
			request.abort(e);
		}
		NameValuePairs name_value_pairs=new NameValuePairs();
		name_value_pairs.set(m_name,file_name);
		// The id goes straight into the where clause; it is the new row id on insert and key_value
		// on update.
		request.db.update(m_view_def.getFrom(),name_value_pairs,"id="+id);
	}

	public boolean writeInput(View view,Form form,ColumnBase<?> column,View.Mode mode,String default_value,Request request)
	{
		// Always writes an image-only file input and reports it as written.
		request.writer.write("<input type=\"file\" name=\""+m_name+"\" accept=\"image/*\">");
		return true;
	}
}
