/*
 * Writes HTML to a PrintWriter. Attributes and inline styles are buffered by setAttribute and
 * addStyle, then emitted and cleared by the next tag written. Tags opened with tagOpen go on a
 * stack, so tagClose closes the most recent one. Static helpers escape text for HTML and for
 * JavaScript string literals.
 */
package web;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class HTMLWriter
{
	/**
	 * Pending attributes for the next tag, each stored with a leading space and an escaped value.
	 */
	private StringBuilder m_attributes=new StringBuilder();
	private String m_context;
	private StringBuilder m_style=new StringBuilder();
	/**
	 * Stack of open tag names; tagClose pops from the end, so calls must nest, and a tagClose with
	 * nothing open throws IndexOutOfBoundsException.
	 */
	private ArrayList<String> m_tags=new ArrayList<String>();
	private PrintWriter m_writer;

	public HTMLWriter(PrintWriter writer,String context)
	{
		m_writer=writer;
		m_context=context;
	}

	public void aButtonOnClick(String text,String onclick)
	{
		setAttribute("class","btn btn-default btn-sm");
		setAttribute("onclick",onclick);
		tagOpen("button");
		write(escapeHTML(text));
		tagClose();
	}

	public void addStyle(String style)
	{
		m_style.append(style).append(';');
	}

	public void aOnClickOpen(String onclick)
	{
		setAttribute("href","#");
		// Returning false stops the browser from following the "#" link after the handler runs.
		setAttribute("onclick",onclick+";return false");
		tagOpen("a");
	}

	public void br()
	{
		write("<br />");
	}

	public String componentOpen(String name,String url,String title)
	{
		setAttribute("id","c_"+name);
		setAttribute("data-url",url);
		tagOpen("div");
		if (title!=null)
			write("<h4>"+escapeHTML(title)+"</h4>");
		return name;
	}

	public static String escapeHTML(String text)
	{
		// & is replaced first so the entities added by later replacements are not escaped again;
		// null becomes the empty string.
		return text==null ? "" : text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
	}

	public static String escapeJavascriptString(String text)
	{
		// Backslashes go first for the same reason; "</" is broken up so the string cannot end an
		// enclosing script element.
		return text.replace("\\","\\\\").replace("'","\\'").replace("\"","\\\"").replace("\n","\\n").replace("</","<\\/");
	}

	public void img(String src)
	{
		img(src,m_context+"/images");
	}

	public void img(String src,String base)
	{
		setAttribute("src",base+"/"+src);
		tag("img");
	}

	public void javascript(String script)
	{
		scriptOpen();
		write(script);
		scriptClose();
	}

	public HTMLWriter javascriptArray(List<String> strings)
	{
		write('[');
		for (int i=0;i<strings.size();i++)
			write(i==0 ? "'" : ",'").write(escapeJavascriptString(strings.get(i))).write('\'');
		return write(']');
	}

	public void scriptClose()
	{
		write("</script>");
	}

	public void scriptOpen()
	{
		write("<script>");
	}

	public void setAttribute(String name,String value)
	{
		m_attributes.append(' ').append(name).append("=\"").append(escapeHTML(value)).append('"');
	}

	public void space()
	{
		write("&nbsp;");
	}

	private void tag(String tag)
	{
		if (m_style.length()>0)
			setAttribute("style",m_style.toString());
		write("<"+tag+m_attributes+">");
		// Clearing both buffers keeps this tag's attributes and style off the next tag.
		m_attributes.setLength(0);
		m_style.setLength(0);
	}

	public void tagClose()
	{
		write("</"+m_tags.remove(m_tags.size()-1)+">");
	}

	public void tagOpen(String tag)
	{
		tag(tag);
		m_tags.add(tag);
	}

	public void textInput(String name,String size,String value)
	{
		setAttribute("type","text");
		setAttribute("name",name);
		setAttribute("class","form-control");
		if (size!=null)
			setAttribute("size",size);
		if (value!=null)
			setAttribute("value",value);
		// Written with tag rather than tagOpen because input is a void element with no closing
		// tag.
		tag("input");
	}

	public HTMLWriter write(char c)
	{
		m_writer.print(c);
		return this;
	}

	public HTMLWriter write(int i)
	{
		m_writer.print(i);
		return this;
	}

	public HTMLWriter write(String text)
	{
		m_writer.print(text);
		return this;
	}
}
