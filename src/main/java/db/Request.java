/*
 * Gathers what one HTTP request needs: its parameters and uploaded files, an HTML writer on the
 * response and a new database connection from the Site. Query and form parameters share one map,
 * and multipart fields are added after the plain ones. The session carries the signed-in person
 * id, which getPerson reads. Site.service closes the connection when the request is done.
 */
package db;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import web.FilePathStringBuilder;
import web.HTMLWriter;

public class Request
{
	public DBConnection db;
	private HashMap<String,FileItem> m_files=new HashMap<String,FileItem>();
	private HashMap<String,String> m_parameters=new HashMap<String,String>();
	private HttpServletRequest m_request;
	public Site site;
	public HTMLWriter writer;

	public Request(Site site,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		this.site=site;
		m_request=request;
		// Only the first value of a repeated parameter is kept.
		request.getParameterMap().forEach((name,values)->m_parameters.put(name,values[0]));
		// Multipart bodies are parsed here; for a file field the parameter holds the uploaded file
		// name, and the item goes to the file map under the same name.
		if (ServletFileUpload.isMultipartContent(request))
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
				if (item.isFormField())
					m_parameters.put(item.getFieldName(),item.getString("UTF-8"));
				else
				{
					m_files.put(item.getFieldName(),item);
					m_parameters.put(item.getFieldName(),item.getName());
				}
		// Set before getWriter so the writer encodes in UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		writer=new HTMLWriter(response.getWriter(),getContext());
		db=site.newConnection();
	}

	public void abort(Exception e)
	{
		throw new RuntimeException(e);
	}

	public void deleteParameter(String name)
	{
		m_parameters.remove(name);
	}

	public FilePathStringBuilder getBaseFilePath()
	{
		return new FilePathStringBuilder(site.getBaseFilePath());
	}

	public String getContext()
	{
		return m_request.getContextPath();
	}

	public <E extends Enum<E>> E getEnum(String name,Class<E> enum_class)
	{
		String value=getParameter(name);
		// An absent parameter gives null; a value that names no constant throws
		// IllegalArgumentException.
		return value==null ? null : Enum.valueOf(enum_class,value);
	}

	public FileItem getFile(String name)
	{
		return m_files.get(name);
	}

	public String getParameter(String name)
	{
		return m_parameters.get(name);
	}

	public int getPerson()
	{
		Integer person=(Integer)getSessionAttribute("person");
		// 0 stands for no one signed in.
		return person==null ? 0 : person;
	}

	public Object getSessionAttribute(String name)
	{
		return m_request.getSession().getAttribute(name);
	}

	public void setParameter(String name,String value)
	{
		m_parameters.put(name,value);
	}

	public void setSessionAttribute(String name,Object value)
	{
		m_request.getSession().setAttribute(name,value);
	}
}
