package web;

// Panels of which one is open at a time; clicking a panel's title opens it.
public class Tabs
{
	private String m_id;
	private boolean m_panel_open;
	private HTMLWriter m_writer;

	public Tabs(String id,HTMLWriter writer)
	{
		m_id=id;
		m_writer=writer;
	}

	public void close()
	{
		m_writer.write(m_panel_open ? "</details></div>" : "</div>");
	}

	public Tabs open()
	{
		m_writer.write("<div id=\""+m_id+"\">");
		return this;
	}

	public void panel(String title)
	{
		m_writer.write((m_panel_open ? "</details><details" : "<details open")+" name=\""+m_id+"\"><summary>"+HTMLWriter.escapeHTML(title)+"</summary>");
		m_panel_open=true;
	}
}
