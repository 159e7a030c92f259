/*
 * Servlet that routes each request by its first path segment: the home page, Views, ViewStates and
 * db filter commands, admin tasks, login, or a named news provider. Views writes a view component,
 * or saves or deletes on POST. Other paths are served as files from the base directory or the
 * classpath. View definitions are built on first use by asking providers in order, then cached.
 * Each routed request gets its own Request and database connection, closed when done, and errors
 * are answered with the deepest cause's message.
 */
package db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import social.NewsProvider;
import web.AdminTask;
import web.HTMLWriter;

public abstract class Site extends HttpServlet
{
	private String m_base_file_path;
	private ArrayList<NewsProvider> m_providers=new ArrayList<NewsProvider>();
	private Settings m_settings;
	private HashMap<String,ViewDef> m_view_defs=new HashMap<String,ViewDef>();

	public Site(Settings settings)
	{
		m_settings=settings;
		m_base_file_path=settings.getString("files/base");
		DBConnection db=newConnection();
		// Creates the people table, which login and lookupName read.
		db.createTable("people","first VARCHAR,last VARCHAR");
		db.close();
	}

	public void addProvider(NewsProvider provider)
	{
		DBConnection db=newConnection();
		// Providers get a short-lived connection to set up their own tables or data.
		provider.init(this,db);
		db.close();
		m_providers.add(provider);
	}

	private void admin(Request request) throws Exception
	{
		// With no task, this lists a form for each public AdminTask method of each provider; with
		// a task, it runs the method whose provider.method name matches.
		String task=request.getParameter("task");
		for (NewsProvider provider : m_providers)
			for (Method method : provider.getClass().getMethods())
			{
				AdminTask admin_task=method.getAnnotation(AdminTask.class);
				String name=provider.m_name+"."+method.getName();
				Class<?>[] types=method.getParameterTypes();
				if (admin_task==null)
					continue;
				if (task==null)
				{
					request.writer.write("<form method=\"post\" enctype=\"multipart/form-data\"><h4>"+name+"</h4><input type=\"hidden\" name=\"task\" value=\""+name+"\">");
					// The last parameter gets no input field; when run, it is filled by type like
					// the others.
					for (int i=0;i<types.length-1;i++)
					{
						String input=types[i]==boolean.class ? "checkbox" : types[i]==FileItem.class ? "file" : "text";
						// Labels come from the annotation's values in parameter order; parameters
						// beyond them get an empty label.
						request.writer.write("<label>"+HTMLWriter.escapeHTML(i<admin_task.value().length ? admin_task.value()[i] : "")+" <input type=\""+input+"\" name=\"p"+i+"\"></label><br />");
					}
					request.writer.write("<button type=\"submit\">run</button></form>");
				}
				else if (task.equals(name))
				{
					Object[] values=new Object[types.length];
					for (int i=0;i<types.length;i++)
					{
						String value=request.getParameter("p"+i);
						// Converts each p<i> by parameter type: int is parsed, boolean is true
						// when the field is present, since an unchecked checkbox is not sent,
						// Request gets this request, FileItem gets the uploaded file, and any
						// other type gets the raw text.
						values[i]=types[i]==int.class ? Integer.valueOf(value) : types[i]==boolean.class ? Boolean.valueOf(value!=null) : types[i]==Request.class ? request : types[i]==FileItem.class ? request.getFile("p"+i) : value;
					}
					// Static methods are invoked without a target.
					method.invoke(Modifier.isStatic(method.getModifiers()) ? null : provider,values);
					request.writer.write(HTMLWriter.escapeHTML(name)+" done");
				}
			}
	}

	public String getBaseFilePath()
	{
		return m_base_file_path;
	}

	public NewsProvider getProvider(String name)
	{
		for (NewsProvider provider : m_providers)
			if (provider.m_name.equals(name))
				return provider;
		return null;
	}

	public Settings getSettings()
	{
		return m_settings;
	}

	public synchronized ViewDef getViewDef(String name)
	{
		ViewDef view_def=m_view_defs.get(name);
		// The first provider that returns a definition wins and the result is cached; synchronized
		// keeps concurrent requests from building the same one twice.
		for (int i=0;view_def==null && i<m_providers.size();i++)
			view_def=m_providers.get(i).newViewDef(name,this);
		if (view_def==null)
			throw new IllegalArgumentException("no view "+name);
		m_view_defs.put(name,view_def);
		return view_def;
	}

	public String lookupName(String person_id,DBConnection db)
	{
		// Returns first and last name joined by a space, or null for an unknown id.
		return db.lookupString("people","first||' '||last","id=?",person_id);
	}

	public DBConnection newConnection()
	{
		return new DBConnection(m_settings.getString("db/url"),m_settings.getString("db/user"),m_settings.getString("db/password"));
	}

	public View newView(String view_def_name,Request request)
	{
		return getViewDef(view_def_name).newView(request);
	}

	protected void service(HttpServletRequest http_request,HttpServletResponse response) throws IOException
	{
		String path=http_request.getPathInfo();
		// Limit 3 keeps the rest in parts[2]: "/Views/my view" gives ["", "Views", "my view"], and
		// "/Views/a/b" gives parts[2] = "a/b".
		String[] parts=path.split("/",3);
		String first=parts.length>1 ? parts[1] : "";
		NewsProvider provider=getProvider(first);
		// Goes to file serving when the path has more segments than its route takes, or when the
		// first segment is neither a provider nor a built-in route. Routes whose first segment
		// starts with View take two segments and the others take one, so "/css/site.css" is served
		// as a file.
		if (parts.length>(first.startsWith("View") ? 3 : 2) || !path.equals("/") && provider==null && !first.matches("Views|ViewStates|db|admin|login"))
		{
			File file=new File(m_base_file_path,path);
			// A file under the base path takes precedence over a classpath resource with the same
			// path.
			InputStream in=file.isFile() ? new FileInputStream(file) : getClass().getResourceAsStream("/META-INF/resources"+path);
			if (in==null)
			{
				response.sendError(404);
				return;
			}
			response.setContentType(getServletContext().getMimeType(path));
			in.transferTo(response.getOutputStream());
			in.close();
			return;
		}
		Request request=null;
		try
		{
			request=new Request(this,http_request,response);
			if (path.equals("/"))
				writeHomePage(request);
			else if (first.equals("Views") && http_request.getMethod().equals("POST"))
			{
				ViewDef view_def=getViewDef(parts[2]);
				// A POST with db_cmd=delete deletes the row and any other POST saves the form; the
				// returned script text is written back.
				String script="delete".equals(request.getParameter("db_cmd")) ? view_def.delete(request) : view_def.save(request);
				request.writer.write(script==null ? "" : script);
			}
			else if (first.equals("Views"))
				newView(parts[2],request).writeComponent();
			else if (first.equals("ViewStates"))
				ViewState.setFilter(parts[2],request.getParameter("filter"),request);
			else if (first.equals("db") && "clear_filter".equals(request.getParameter("db_cmd")))
				ViewState.setFilter(request.getParameter("db_view_def"),null,request);
			else if (first.equals("admin"))
				admin(request);
			else if (first.equals("login"))
			{
				// Stand-in for a sign-in service: signs in as row N of people, with no password.
				int person=Integer.parseInt(request.getParameter("person"));
				// Refuses ids that have no people row.
				if (request.db.lookupString("people","id","id=?",person)==null)
					throw new IllegalArgumentException("no person "+person);
				request.setSessionAttribute("person",person);
				response.sendRedirect(request.getContext()+"/");
			}
			else if (provider!=null && !provider.handleRequest(request))
				throw new IllegalArgumentException("unknown action");
		}
		catch (Exception e)
		{
			// Walks to the root cause so the reply shows the underlying message, e.g. the
			// SQLException wrapped by DBConnection.call.
			Throwable cause=e;
			while (cause.getCause()!=null)
				cause=cause.getCause();
			// Drops any partly written page so only the error text is sent.
			response.resetBuffer();
			// Database errors give 500; anything else, such as a bad parameter, gives 400.
			response.setStatus(cause instanceof java.sql.SQLException ? 500 : 400);
			response.getWriter().write(String.valueOf(cause.getMessage()));
		}
		finally
		{
			// Closes the per-request connection even after an error.
			if (request!=null)
				request.db.close();
		}
	}

	public Server start() throws Exception
	{
		Server server=new Server(Integer.parseInt(m_settings.getString("http/port")));
		// Sessions are enabled because Request keeps the signed-in person in the session.
		ServletContextHandler handler=new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addServlet(new ServletHolder(this),"/*");
		server.setHandler(handler);
		server.start();
		return server;
	}

	protected abstract void writeHomePage(Request request) throws IOException;
}
