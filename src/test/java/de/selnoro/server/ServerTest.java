/*
 * Tests the HTTP client classes against a JDK HttpServer on a free loopback port. Requests
 * complete asynchronously: each callback puts its value, wrapped in a one-element array, into
 * results, and result() takes values out in the order the requests were issued. For most paths the
 * server echoes method, path, raw query, Content-Type, X-Token and body as JSON, so assertions
 * check what the client actually sent. Further tests cover the priority executor's ordering and
 * cancellation, the connection manager after shutdown, and query encoding.
 */
package de.selnoro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import de.selnoro.server.producers.DirectFileStreamProducer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Fetching and sending against an HTTP server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Mixes \n and \r\n, so the /lines check shows that getString returns the body with its line
   * ends unchanged.
   */
  private static final String LINES = "erste Zeile\nzweite Zeile\r\ndritte Zeile";
  private HttpServer server;
  private Address address;
  /**
   * The one-element arrays let a null result be queued, since ArrayBlockingQueue refuses null
   * elements. With capacity 10, add throws once ten results are unread, so each result is taken
   * before the next request.
   */
  private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(10);

  /** Answers /image with a 2x3 PNG, /array with [1,2,3], /lines with three lines, else with what it got as JSON; 404 under /missing. */
  @Before
  public void setUp() throws Exception {
    // Encodes a black 2x3 image once per test. The bitmap check later compares only its size.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
    // Port 0 lets the system pick a free port. A backlog of 0 means the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A single context at "/" receives every path.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // The request body is read completely before the answer, so the echo can include it.
      try (InputStream in = exchange.getRequestBody()) {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
          body.write(buffer, 0, n);
        }
      }
      byte[] answer;
      try {
        // Fixed answers for /image, /array and /lines; every other path, /missing included, gets
        // the JSON echo.
        answer = path.equals("/image") ? png.toByteArray() : path.equals("/array") ? "[1,2,3]".getBytes()
            : path.equals("/lines") ? LINES.getBytes()
            : new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
            .put("query", exchange.getRequestURI().getRawQuery())
            .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
            .put("token", exchange.getRequestHeaders().getFirst("X-Token"))
            .put("body", body.toString("UTF-8")).toString().getBytes(StandardCharsets.UTF_8);
      } catch (Exception e) {
        // JSONObject.put declares the checked JSONException, which the handler cannot throw, so it
        // is wrapped.
        throw new IllegalStateException(e);
      }
      // The answer length is set as a fixed Content-Length. Paths under /missing get status 404
      // but still receive the echo body.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
    // Built from the port the server actually bound, read after start.
    address = new Address("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort());
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Fails with "no result" if no callback arrives within ten seconds. The returned first element
   * may be null.
   */
  private Object result() throws InterruptedException {
    Object[] result = results.poll(10, TimeUnit.SECONDS);
    assertTrue("no result", result != null);
    return result[0];
  }

  /**
   * Assumes the pending callback delivered a String; any other type fails the cast.
   */
  private JSONObject json() throws Exception {
    return new JSONObject((String) result());
  }

  @Test
  public void fetchesStringJsonArrayFileAndBitmap() throws Exception {
    // The two path calls append, giving /api/echo as asserted below.
    Address echo = address.path("/api").path("/echo");
    // The space is form-encoded as '+', giving the query "q=a+b".
    echo.put("q", "a b");
    echo.setProperty("X-Token", "secret");
    echo.getString((s, code) -> results.add(new Object[]{s}));
    JSONObject got = json();
    assertEquals("GET /api/echo q=a+b secret", got.getString("method") + " " + got.getString("path")
        + " " + got.getString("query") + " " + got.getString("token"));

    address.path("/lines").getString((s, code) -> results.add(new Object[]{s}));
    assertEquals(LINES, result());
    // an address without a path reaches the root
    address.put("a", "b");
    address.getString((s, code) -> results.add(new Object[]{s}));
    got = json();
    assertEquals("/ a=b", got.get("path") + " " + got.get("query"));

    // Without a request code set, the callback gets -1, so "GET" + -1 makes "GET-1".
    address.path("/json").getJSON((json, code) -> results.add(new Object[]{json.optString("method") + code}));
    assertEquals("GET-1", result());
    // setRequestCode returns the address, and the code comes back in the callback: 3 elements + 4
    // = 7.
    address.path("/array").setRequestCode(4).getJSONArray((array, code) -> results.add(new Object[]{array.length() + code}));
    assertEquals(7, result());

    File cache = folder.newFile();
    // The response body is written into the given file, and that same file is handed to the
    // callback.
    address.path("/file").getFile(cache, (file, code) -> results.add(new Object[]{file}));
    assertEquals(cache, result());
    assertEquals("/file", new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)).get("path"));

    address.path("/image").getBitmap((bitmap, code) -> results.add(new Object[]{bitmap}));
    Bitmap bitmap = (Bitmap) result();
    assertEquals("2x3", bitmap.getWidth() + "x" + bitmap.getHeight());
  }

  @Test
  public void errorStatusGivesNullAndDeleteIsSent() throws Exception {
    // A 404 status gives null to both callbacks, even though the server sends a body.
    address.path("/missing").getString((s, code) -> results.add(new Object[]{s}));
    assertNull(result());
    address.path("/missing").getBitmap((bitmap, code) -> results.add(new Object[]{bitmap}));
    assertNull(result());
    // setDelete switches the method to DELETE.
    address.path("/item").setDelete(true).getString((s, code) -> results.add(new Object[]{s}));
    assertEquals("DELETE", json().get("method"));
  }

  @Test
  public void sendsFormMultipartJsonRawFilePutAndDelete() throws Exception {
    // The non-ASCII file name checks that the multipart filename is written as UTF-8 text,
    // unescaped.
    File file = folder.newFile("gr\u00fc\u00dfe-\u6771\u4eac.txt");
    try (OutputStream out = new FileOutputStream(file)) {
      out.write("file content".getBytes(StandardCharsets.UTF_8));
    }

    Address form = address.path("/form");
    // Form-encodes to "1+2", and "x&y" to "x%26y", so the & cannot split the pair.
    form.put("a", "1 2");
    form.put("b", "x&y");
    form.setProperty("X-Token", "t");
    // postForm sends POST with a URL-encoded body; the X-Token property still goes out as a
    // header.
    form.postForm().getString((s, code) -> results.add(new Object[]{s}));
    JSONObject got = json();
    assertEquals("POST application/x-www-form-urlencoded t a=1+2&b=x%26y", got.get("method") + " " + got.get("type")
        + " " + got.get("token") + " " + got.get("body"));

    Address data = address.path("/data");
    data.put("gruss", "Gr\u00fc\u00dfe \u2615");
    data.put("f", file);
    data.postData().getString((s, code) -> results.add(new Object[]{s}));
    got = json();
    assertEquals("multipart/form-data; boundary=AaB03x", got.get("type"));
    // Each part opens with --AaB03x and CRLF. The text value is sent as UTF-8. The file part adds
    // its filename and binary transfer encoding, and the body closes with --AaB03x--.
    assertEquals("--AaB03x\r\nContent-Disposition: form-data; name=\"gruss\"\r\n\r\nGr\u00fc\u00dfe \u2615\r\n"
        + "--AaB03x\r\nContent-Disposition: form-data; name=\"f\"; filename=\"gr\u00fc\u00dfe-\u6771\u4eac.txt\"\r\n"
        + "Content-Transfer-Encoding: binary\r\n\r\nfile content\r\n--AaB03x--\r\n", got.get("body"));

    // setPut turns the JSON post into a PUT, with the compact JSON as body.
    address.path("/json").setPut(true).postJSON(new JSONObject().put("x", 1))
        .getString((s, code) -> results.add(new Object[]{s}));
    got = json();
    assertEquals("PUT application/json {\"x\":1}", got.get("method") + " " + got.get("type") + " " + got.get("body"));

    // The producer supplies body and content type; together with setDelete, a DELETE carries the
    // file's content.
    address.path("/raw").setDelete(true).setProducer(new DirectFileStreamProducer(file, "text/plain"))
        .getString((s, code) -> results.add(new Object[]{s}));
    got = json();
    assertEquals("DELETE text/plain file content", got.get("method") + " " + got.get("type") + " " + got.get("body"));

    // Unlike the GET above, a form POST to a 404 path delivers the server's body to the callback.
    address.path("/missing").postForm().getString((s, code) -> results.add(new Object[]{s}));
    assertEquals("/missing", json().get("path"));
  }

  @Test
  public void queuedRequestsRunByPriorityAndClearCancelsThem() throws Exception {
    PriorityExecutor executor = new PriorityExecutor();
    // The first task holds the executor until countDown, so the seven later tasks queue up and
    // then run by priority, not by submission order.
    CountDownLatch blocker = new CountDownLatch(1);
    executor.submit(() -> {
      blocker.await();
      return null;
    }, 0);
    List<Integer> order = new ArrayList<>();
    // Extreme and duplicate priorities: the expected order is highest first, both 5s run, and
    // MIN_VALUE comes last.
    for (int priority : new int[]{1, 5, Integer.MIN_VALUE, 3, Integer.MAX_VALUE, 5, -1}) {
      executor.submit(() -> order.add(priority), priority);
    }
    blocker.countDown();
    // shutdown still runs the queued tasks; awaitTermination waits until all have finished.
    executor.shutdown();
    assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    assertEquals(Arrays.asList(Integer.MAX_VALUE, 5, 5, 3, 1, -1, Integer.MIN_VALUE), order);

    executor = new PriorityExecutor();
    CountDownLatch held = new CountDownLatch(1);
    executor.submit(() -> {
      held.await();
      return null;
    }, 0);
    Future<?> queued = executor.submit(() -> order.add(0), 9);
    // clear(false) cancels the queued task without interrupting the running one and leaves the
    // queue empty.
    executor.clear(false);
    held.countDown();
    assertTrue(queued.isCancelled());
    assertTrue(executor.getQueue().isEmpty());

    // After shutdown, doInput returns null for a request, and getInstance creates a new manager
    // instead of returning the old one.
    ConnectionManager manager = ConnectionManager.getInstance();
    manager.shutdown();
    assertNull(manager.doInput(address.path("/x").toURL(), "GET", new LinkedHashMap<>(), 0, null, -1));
    assertNotSame(manager, ConnectionManager.getInstance());
  }

  @Test
  public void buildsEncodedQueries() throws Exception {
    Map<String, String> queries = new LinkedHashMap<>();
    // An empty map gives an empty query string.
    assertEquals("", BaseAddress.buildQuery(queries));
    queries.put("q", "a b");
    queries.put("n", "\u00e4&=");
    // Putting q again replaces its value but keeps its first position in the LinkedHashMap. ä
    // encodes as its UTF-8 bytes C3 A4, and & and = are percent-encoded.
    queries.put("q", "c");
    assertEquals("q=c&n=%C3%A4%26%3D", BaseAddress.buildQuery(queries));
    Address search = address.path("/s");
    // Without queries the URL has no '?'. After put it gains "?q=a+b", which toBaseURL leaves out.
    assertEquals("/s", search.toURL().getFile());
    search.put("q", "a b");
    assertEquals("/s?q=a+b", search.toURL().getFile());
    assertEquals("/s", search.toBaseURL().getFile());
  }
}
