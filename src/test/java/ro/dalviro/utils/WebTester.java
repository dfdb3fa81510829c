/*
 * Test harness that runs an embedded Jetty server on the loopback address and acts as one browser
 * against it. The /page servlet hands each request to the current Page and writes back its text as
 * UTF-8 HTML, and map adds other servlets. send performs each request, replays the one stored
 * cookie and then keeps any new one the server sets, so successive calls share a session until
 * newSession. start must run before any request.
 */
package ro.dalviro.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A Jetty server on this machine whose page at /page answers with what the test's Page renders,
 * and a browser session (cookies) that sends it requests.
 */
public class WebTester implements AutoCloseable {

	public interface Page {
		String render(HttpServletRequest request) throws Exception;
	}

	private final Server server = new Server();
	private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	private Page page;
	private String cookie;
	public int status;
	public String contentType;

	public WebTester() throws Exception {
		// No port is set, so send reads the bound port back from the connector.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				// Set before any parameter is read, so form values decode as UTF-8.
				req.setCharacterEncoding("UTF-8");
				resp.setContentType("text/html; charset=UTF-8");
				try {
					resp.getWriter().write(page.render(req));
				} catch (Exception e) {
					// A failing Page surfaces as a servlet error, which the client sees as an
					// error status.
					throw new java.io.IOException(e);
				}
			}
		}), "/page");
		server.setHandler(context);
	}

	/** Maps a servlet of the library, as a host application's web.xml does. */
	public WebTester map(Servlet servlet, String path) {
		context.addServlet(new ServletHolder(servlet), path);
		return this;
	}

	public WebTester start(Page page) throws Exception {
		// The page is set before the server starts, so no request meets a null page.
		this.page = page;
		server.start();
		return this;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	/** Drops the session cookie, as a second browser would start. */
	public void newSession() {
		cookie = null;
	}

	/** GET /page, or another path, with the query given. */
	public String get(String pathAndQuery) throws Exception {
		return new String(send(pathAndQuery, null), "UTF-8");
	}

	/** POSTs the form to /page, as the report's filter form does. */
	public String post(Map form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Object o : form.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// Keys and values must be Strings; each is URL-encoded, and the pairs are joined by
			// '&'.
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode((String) e.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
		}
		return new String(send("/page", body.toString()), "UTF-8");
	}

	public byte[] send(String pathAndQuery, String formBody) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (formBody != null) {
			// Writing a body makes the connection send a POST.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(formBody.getBytes("UTF-8"));
			}
		}
		// Reading the response code sends the request; status and contentType keep the values of
		// the last response.
		status = c.getResponseCode();
		contentType = c.getContentType();
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Error responses are read from the error stream, which may be null; the loop then reads
		// nothing.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	public void close() throws Exception {
		server.stop();
	}
}
