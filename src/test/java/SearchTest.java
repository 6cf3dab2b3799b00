/*
 * Drives the Search applet through its AWT components the way a user would, then checks the result
 * list and the page it opens. Each test builds a fresh applet with applet(), which hosts it in a
 * displayable Frame through Host. Host's getParameter supplies the parameters, and its
 * showDocument records the URL and target into shownUrl and shownTarget. type() and search() fill
 * the text field and fire an action, lines() polls the result List, and open() selects a line so
 * the recorded URL can be read back. feed() calls the applet's itemsFound and searchFinished with
 * hand-made SearchItem vectors, so merging, ordering and percentage bands can be checked with
 * exact confidences.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.help.search.SearchEvent;
import javax.help.search.SearchItem;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the Search applet as a host does: in a displayable Frame, with a host that hands over the
 * parameters and the codebase of the example site that the build assembles in target/example
 * (pages and JavaHelpSearch), and records showDocument.
 */
public class SearchTest {
  /**
   * Relative to the working directory, so tests must run from the project root after the build has
   * assembled the site; every codebase and expected page URL is resolved against it.
   */
  static final File SITE=new File("target/example");

  private Frame frame;
  private Search search;
  /**
   * Written only by Host.showDocument and never reset, so open returns null before any
   * showDocument call and otherwise the last URL shown.
   */
  private URL shownUrl;
  private String shownTarget;

  @After
  public void dispose() {
    // Null-checked because a test may fail before applet() creates a frame.
    if (frame!=null) frame.dispose();
  }

  // Creates, inits and starts the applet with parameters given as name, value pairs.
  private void applet(String... params) throws Exception {
    // Releases a frame left by an earlier call in the same test, since tests such as
    // searchListsRankedPages build the applet twice.
    dispose();
    Map<String,String> map=new HashMap<String,String>();
    // Reads pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last name; a
    // repeated name keeps its later value.
    for (int i=0;i<params.length;i+=2) map.put(params[i],params[i+1]);
    search=new Search();
    // The stub is set before init so that getParameter and getCodeBase answer from the map and
    // SITE.
    search.setStub(new Host(map,SITE.toURI().toURL()));
    frame=new Frame();
    frame.add(search);
    // addNotify makes the frame and its children displayable without showing them; creating the
    // Frame needs a non-headless AWT.
    frame.addNotify();
    search.init();
    search.start();
  }

  private class Host implements AppletStub, AppletContext {
    private final Map<String,String> params;
    private final URL codeBase;
    Host(Map<String,String> params, URL codeBase) { this.params=params; this.codeBase=codeBase; }
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    /**
     * Absent names return null, which is what makes the applet fall back to the defaults checked
     * in initDefaultsAndUnparseableColor.
     */
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    /**
     * The one-argument form records _self, so both forms go through the same recording.
     */
    public void showDocument(URL url) { showDocument(url,"_self"); }
    public void showDocument(URL url, String target) { shownUrl=url; shownTarget=target; }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
  }

  // The n-th component of that type in the applet, depth first.
  private <T> T find(Class<T> type, int n) {
    ArrayList<Component> found=new ArrayList<Component>();
    collect(search,type,found);
    // Throws IndexOutOfBoundsException when fewer than n+1 components of the type exist.
    return type.cast(found.get(n));
  }

  private static void collect(Container c, Class<?> type, ArrayList<Component> found) {
    for (Component child : c.getComponents()) {
      // A container is recorded before its children, so a matching container comes ahead of
      // anything inside it.
      if (type.isInstance(child)) found.add(child);
      if (child instanceof Container) collect((Container)child,type,found);
    }
  }

  // Types the words and fires the Search button, or Enter in the field.
  private void type(String words, boolean enter) {
    TextField field=find(TextField.class,0);
    field.setText(words);
    // Enter in a TextField fires an ActionEvent from the field itself, so the field is the source
    // for enter and the first Button otherwise.
    Component source=enter ? field : find(Button.class,0);
    source.dispatchEvent(new ActionEvent(source,ActionEvent.ACTION_PERFORMED,words));
  }

  private String[] search(String words, boolean enter) throws Exception {
    type(words,enter);
    return lines();
  }

  // Waits for the list to be filled, then reads it.
  private String[] lines() throws Exception {
    List list=find(List.class,0);
    // Up to 100 polls 50 ms apart, about five seconds, after which the possibly empty list is
    // returned and the assertions report the shortfall.
    for (int i=0;i<100;i++) {
      // Reads under the applet's monitor, the same lock feed holds, so the count isn't checked
      // while feed is still delivering events.
      synchronized (search) {
        if (list.getItemCount()>0) return list.getItems();
      }
      Thread.sleep(50);
    }
    return list.getItems();
  }

  // Starts a search and, before the real queries may report, hands the applet one itemsFound event
  // per report, then as many searchFinished events.
  private String[] feed(Vector<?>... reports) throws Exception {
    // Holding the applet's monitor across the button press and all events keeps lines() from
    // reading until every searchFinished has been delivered.
    synchronized (search) {
      type("zebra",false);
      for (Vector<?> items : reports) search.itemsFound(new SearchEvent(this,"zebra",false,items));
      // Two reports give two searchFinished calls, matching the two queries the applet runs when
      // searchdbdir names two databases.
      for (int i=0;i<reports.length;i++) search.searchFinished(new SearchEvent(this,"zebra",false));
    }
    return lines();
  }

  private static Vector<SearchItem> items(Object... fileAndConfidence) throws Exception {
    URL base=SITE.toURI().toURL();
    Vector<SearchItem> items=new Vector<SearchItem>();
    for (int i=0;i<fileAndConfidence.length;i+=2) {
      String file=(String)fileAndConfidence[i];
      // The file name serves as both title and file name, so the list shows it as the title; a
      // value that isn't a Double throws ClassCastException.
      items.add(new SearchItem(base,file,"en",file,(Double)fileAndConfidence[i+1],0,0,new Vector()));
    }
    return items;
  }

  private URL open(int line) {
    List list=find(List.class,0);
    list.select(line);
    // List.select fires no event by itself, so the ItemEvent is dispatched by hand to make the
    // applet open the page.
    list.dispatchEvent(new ItemEvent(list,ItemEvent.ITEM_STATE_CHANGED,line,ItemEvent.SELECTED));
    return shownUrl;
  }

  private static String page(String path) throws Exception {
    // Resolves against the site URL, so ../dns.html points one level above target/example.
    return new URL(SITE.toURI().toURL(),path).toString();
  }

  @Test
  public void initShowsParameters() throws Exception {
    applet("buttontext","Find","searchfor","Look for","results","Pages","bkColor","FF0000");
    assertEquals("Find",find(Button.class,0).getLabel());
    assertEquals("Look for",find(Label.class,0).getText());
    assertEquals("Pages",find(Label.class,1).getText());
    // FF0000 is read as hex RGB, giving Color.RED.
    assertEquals(Color.RED,search.getBackground());
  }

  @Test
  public void initDefaultsAndUnparseableColor() throws Exception {
    applet("bkColor","red");
    // red isn't hex, so no background is set at all.
    assertFalse(search.isBackgroundSet());
    assertEquals(" Search ",find(Button.class,0).getLabel());
    assertEquals("Search for: ",find(Label.class,0).getText());
    assertEquals("Results: ",find(Label.class,1).getText());
  }

  @Test
  public void searchListsRankedPages() throws Exception {
    applet();
    String[] lines=search("udp packet",false);
    assertEquals(4,lines.length);
    // Each line shows the percentage band, the hit count and the page title.
    assertEquals("(100%    1) UDP",lines[0]);
    assertEquals("(60%    2) Routing",lines[1]);
    applet();
    assertArrayEquals(new String[]{"(100%    2) DNS"},search("host name",true));
  }

  @Test
  public void severalDatabasesMergeHitsAndIgnoreGoback() throws Exception {
    // The space after the comma still opens the second database, as the doubled counts below show.
    applet("searchdbdir","JavaHelpSearch, JavaHelpSearch","goback","1");
    String[] lines=search("udp packet",true);
    assertEquals(4,lines.length);
    assertEquals("(100%    2) UDP",lines[0]);
    assertEquals("(60%    4) Routing",lines[1]);
    // With two databases goback has no effect, so the page resolves inside the site.
    assertEquals(page("udp.html"),open(0).toString());
  }

  @Test
  public void databaseThatCannotBeOpenedIsSkipped() throws Exception {
    applet("searchdbdir","nosuchdb,JavaHelpSearch");
    // This is the same single line that one database alone gives in searchListsRankedPages.
    assertArrayEquals(new String[]{"(100%    2) DNS"},search("host name",false));
  }

  @Test
  public void nothingFoundShowsOnce() throws Exception {
    applet("nothingfound","No page");
    // nothingfound replaces the default text, which the second case shows as " Nothing found ".
    assertArrayEquals(new String[]{"No page"},search("zebra",false));
    // With two queries, both searchFinished events come after both have reported.
    applet("searchdbdir","JavaHelpSearch,JavaHelpSearch");
    assertArrayEquals(new String[]{" Nothing found "},feed(items(),items()));
  }

  @Test
  public void openingResultShowsPageUnderGoback() throws Exception {
    applet("goback","1","name","help");
    search("host name",false);
    // goback 1 climbs one directory above the codebase, and name becomes the target.
    assertEquals(page("../dns.html"),open(0).toString());
    assertEquals("help",shownTarget);
    for (String goback : new String[]{"-2","one"}) {
      applet("goback",goback);
      search("host name",false);
      // Both -2 and one give no climbing and the default target main.
      assertEquals(page("dns.html"),open(0).toString());
      assertEquals("main",shownTarget);
    }
  }

  @Test
  public void mergesAndOrdersHits() throws Exception {
    // Expected order: c at 2.0 first; a and b share 3.0 as their lowest confidence, with a listed
    // first; d with three 4.0 hits comes last; all fall in the 80% band.
    applet();
    // a: two hits at the lower confidence; c: lowest confidence; d: more hits, higher confidence.
    assertArrayEquals(new String[]{"(80%    1) c","(80%    2) a","(80%    1) b","(80%    3) d"},
                      feed(items("a",3.0,"b",3.0,"d",4.0,"a",4.5,"c",2.0,"d",4.0,"d",4.0)));
  }

  @Test
  public void percentageBandEdges() throws Exception {
    // Each pair straddles a band edge: under 1 gives 100%, 1 to under 5 gives 80%, 5 to under 12.5
    // gives 60%, 12.5 to under 25 gives 40%, and 25 gives 20%, so a lower confidence ranks higher.
    applet();
    assertEquals(Arrays.asList("(100%    1) a","(80%    1) b","(80%    1) c","(60%    1) d",
                               "(60%    1) e","(40%    1) f","(40%    1) g","(20%    1) h"),
                 Arrays.asList(feed(items("a",0.99,"b",1.0,"c",4.99,"d",5.0,"e",12.49,"f",12.5,
                                          "g",24.99,"h",25.0))));
  }
}
