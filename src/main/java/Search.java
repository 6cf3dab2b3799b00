/*
 * Applet that searches help databases and lists the matching documents. init reads the applet
 * parameters, builds the search field and result list, and creates one query per database, all
 * reporting back to this applet. A search starts every query at once; itemsFound pools the items
 * until it has received as many events as there are queries, then processSearchItems merges them
 * per file, sorts them and fills the list. Selecting a row opens that document in the target
 * frame. The row order and finalVector share indexes, and the startSearch flag with the event
 * counter tie each batch of results to the latest search.
 */
import com.sun.java.help.search.DefaultSearchEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.help.search.SearchEvent;
import javax.help.search.SearchItem;
import javax.help.search.SearchListener;
import javax.help.search.SearchQuery;

public class Search extends Applet
                     implements ActionListener, SearchListener, ItemListener {
  private Button searchButton=null;
  private TextField criteria=new TextField();
  private Button resultsButton=null;
  private List list=null;
  /**
   * Sorted results of the last processed search, in the same order as the list rows, so a selected
   * row index is also an index here.
   */
  private Vector finalVector=null;
  private Vector searchDatabases=new Vector();
  private Vector searchItemVector=null;
  private Vector searchQueries=new Vector();
  /**
   * Set when a search is launched; the first itemsFound event afterwards clears it and resets the
   * item vector and the event counter.
   */
  private boolean startSearch=false;
  private String buttonText=null;
  private String searchStarted=null;
  private String searchEnded=null;
  private String nothingFound=null;
  private String name=null;
  private String bkColor=null;
  private String searchFor=null;
  private String results=null;
  /**
   * Number of trailing path segments stripped from the code base before a result's file name is
   * appended.
   */
  private int goBack=0;
  private int searchQueriesNum=0;
  /**
   * Counts itemsFound events since the current search started; results are processed when it
   * reaches searchQueriesNum.
   */
  private int queryEventCounter=0;
  
  public Search() {
    
  }
  
  /**
   * Reads parameters and builds the UI first, then creates the queries; listeners are added last,
   * so no search can start before the queries exist.
   */
  public void init() {
    
    buttonText=getParameter("buttontext");
    if (buttonText==null) buttonText=" Search ";
    searchButton=new Button(buttonText);
    
    if (searchStarted==null) searchStarted=" Search started ";
    if (searchEnded==null) searchEnded=" Search ended ";
    nothingFound=getParameter("nothingfound");
    if (nothingFound==null) nothingFound=" Nothing found ";
    
    searchFor=getParameter("searchfor");
    if (searchFor==null) searchFor="Search for: ";
    results=getParameter("results");
    if (results==null) results="Results: ";
    
    // Target frame in which the selected document is shown.
    name=getParameter("name");
    if (name==null) name="main";
    
    bkColor=getParameter("bkColor");

    // Either several search databases are searched, or a single
    // one, in which case the goback parameter may be used.
    String dbs=getParameter("searchdbdir");
    if (dbs!=null) {
      // Commas separate database names and each name is trimmed, so "a, b" yields "a" and "b".
      StringTokenizer st=new StringTokenizer(dbs,",",false);
      while (st.hasMoreTokens())
        searchDatabases.addElement(st.nextToken().trim());
    } else {
      searchDatabases.addElement("JavaHelpSearch");
    }
    searchDatabases.trimToSize();
    
    int gb=0;
    String gbStr=getParameter("goback");
    // goback is read only when there is exactly one database; a missing or non-numeric value makes
    // parseInt throw and gives 0, and a negative one is raised to 0 below.
    if (searchDatabases.size()==1) {
      try {
        gb=Integer.parseInt(gbStr);
      } catch (Exception e) { gb=0; }
    }
    goBack=Math.max(0,gb);
    
    if (bkColor!=null) {
      try {
        // The colour is a hexadecimal RGB value, e.g. "FFFFFF" gives white; a value that fails to
        // parse keeps the default background.
        setBackground(new Color(Integer.parseInt(bkColor,16)));
      } catch (Exception e) { /* let the background remain */ }
    }
    
    this.setLayout(new BorderLayout());
    
    Panel labels=new Panel(new BorderLayout());
    Label lab=new Label(searchFor,Label.LEFT);
    lab.setFont(new Font(getFont().getName(),Font.BOLD,12));
    labels.add(lab,"North");
    Panel searchPanel=new Panel(new BorderLayout());
    searchPanel.add(labels,"North");
    searchPanel.add(criteria,"Center");
    searchPanel.add(searchButton,"East");
    Panel resultsPanel=new Panel(new BorderLayout());
    lab=new Label(results,Label.LEFT);
    lab.setFont(new Font(getFont().getName(),Font.BOLD,12));
    resultsPanel.add(lab,"North");
    list=new List(15);
    resultsPanel.add(list,"South");
    Panel borderPanel=new Panel(new BorderLayout());
    borderPanel.add(searchPanel,"North");
    borderPanel.add(resultsPanel,"South");
    this.add(borderPanel,"North");
    
    Hashtable hashAttrs=new Hashtable();
    SearchQuery query=null;
    URL url=null;
    
    try {
      url=getCodeBase();
    
    } catch (Exception e) {
      System.out.println("Problem getting codebase: "+e);
    }
      
    // The same attribute table serves every engine; only "data" is overwritten for each database.
    hashAttrs.put("engine","com.sun.java.help.search.DefaultSearchEngine");
    for (int i=0;i<searchDatabases.size();i++) {
      hashAttrs.put("data",searchDatabases.elementAt(i));
      try {
        DefaultSearchEngine engine=new DefaultSearchEngine(url,hashAttrs);
        query=engine.createQuery();
        searchQueries.addElement(query);
        query.addSearchListener(this);
      } catch (Exception e) {
        System.out.println("Problem creating search engine/query, database: "+
                           searchDatabases.elementAt(i)+
                           ", Exception: "+e);
      }
    }
    searchQueries.trimToSize();
    searchQueriesNum=searchQueries.size();
    
    searchButton.addActionListener(this);
    list.addItemListener(this);
    criteria.addActionListener(this);
    
  }
  
  public void start() {
    criteria.requestFocus();
  }
  
  public synchronized void itemsFound(SearchEvent e) {
    if (startSearch) {
      searchItemVector=new Vector();
      startSearch=false;
      queryEventCounter=0;
    }
    Enumeration searchItems=e.getSearchItems();
    while (searchItems.hasMoreElements()) {
      searchItemVector.addElement(searchItems.nextElement());
    }
    // Results are processed once every query has reported
    if (++queryEventCounter==searchQueriesNum)
      processSearchItems(searchItemVector.elements());
  }
  
  public void searchStarted(SearchEvent e) {
  }
  
  public synchronized void searchFinished(SearchEvent e) {
    // Adds the nothing-found line only after every query has reported, and only once.
    if (queryEventCounter==searchQueriesNum)
      if (list.getItemCount()==0) {
        list.add(nothingFound);
      }
  }
  
  public void actionPerformed(ActionEvent e) {
    if ((e.getSource()==searchButton) || (e.getSource()==criteria)) {
      synchronized (this) {
        // The flag is set before any query starts so the first result event resets the shared
        // state; holding the lock keeps the synchronized callbacks on other threads waiting until
        // every query has been started.
        startSearch=true;
        for (int i=0;i<searchQueriesNum;i++) {
          ((SearchQuery)searchQueries.elementAt(i)).start(criteria.getText(),getLocale());
        }
      }
    }
  }
  
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange()==ItemEvent.SELECTED) {
      int selectedIndex=list.getSelectedIndex();
      
      try {
        // Example: with a code base ending in "/docs/applet/" and goback 1, the prefix ends in
        // "/docs/", and the file name is appended to it.
        URL url=new URL(backupUrl(getCodeBase(),goBack)+
                       ((LineItem)(finalVector.elementAt(selectedIndex))).getFilename());
        // Opens the document in the frame named by the name parameter, "main" by default.
        getAppletContext().showDocument(url,name);
      } catch (Exception e2) {
        System.out.println("Error attempting to display HTML: "+e2);
      }
    }
  }
  
  // Maps a confidence value (lower is better) to a relevance label.
  private String getHML(double newConf) {
    // Example: a confidence of 3.2 is not below 1 but is below 5.0, so it maps to "80%"; the
    // trailing spaces separate the label from the hit count in the row.
    if (newConf<1) {
      return "100%    ";
    } else if (newConf<5.0) {
      return "80%    ";
    } else if (newConf<12.5) {
      return "60%    ";
    } else if (newConf<25.0) {
      return "40%    ";
    } else {
      return "20%    ";
    }
  }
  
  // Strips the last n path segments from the URL.
  private URL backupUrl(URL url, int n) throws MalformedURLException {
    String bu=url.toString();
    for (int i=0;i<n;i++) {
      // Searching from length minus 2 skips a trailing slash, so "x/a/b/" finds the slash before
      // "b" and becomes "x/a/"; if no slash beyond position 0 is found, the string stays unchanged
      // for that step.
      int index=bu.lastIndexOf('/',Math.max(0,bu.length()-2));
      if (index>0) bu=bu.substring(0,index+1);
    }
    
    return new URL(bu);
  }
  
  // Merges hits per file, sorts them by confidence and hit count,
  // and fills the result list.
  private void processSearchItems(Enumeration searchItems) {
    int size;
    boolean done;
    
    if (list.getItemCount()>0) list.select(0);
    
    Hashtable accumulatedSearchItems=new Hashtable();
    
    while (searchItems.hasMoreElements()) {
      SearchItem searchItem=(SearchItem)searchItems.nextElement();
      // A repeated file name adds a hit and keeps the lower, better confidence; base and title
      // stay those of its first item.
      if (accumulatedSearchItems.get(searchItem.getFilename())!=null) {
        LineItem tLineItem=
          (LineItem)(accumulatedSearchItems.get(searchItem.getFilename()));
        tLineItem.setHits(tLineItem.getHits()+1);
        tLineItem.setConfidence(Math.min(tLineItem.getConfidence(),
                                         searchItem.getConfidence()));
      } else {
        LineItem tLineItem=new LineItem(searchItem.getBase(),
                                        searchItem.getFilename(),
                                        searchItem.getTitle(),
                                        searchItem.getConfidence());
        accumulatedSearchItems.put(searchItem.getFilename(),
                                   tLineItem);
      }
    }

    finalVector=new Vector();
    // Hashtable enumeration order is unspecified, so items equal in both confidence and hits come
    // out in that order.
    for (Enumeration lineItems=accumulatedSearchItems.elements();
         lineItems.hasMoreElements(); ) {
      LineItem tLineItem=(LineItem)(lineItems.nextElement());
      
      if (finalVector.isEmpty()) {
        finalVector.addElement(tLineItem);
        
      } else {
        done=false;
        size=finalVector.size();
        // Insertion sort: lower confidence goes first, and on equal confidence more hits go first;
        // otherwise the item moves on and is appended after the last. An item equal to one already
        // present in both goes after it, since only more hits win a tie.
        for (int i=0 ; (i<size && !done) ; i++) {
          if (tLineItem.getConfidence()
              < ((LineItem)(finalVector.elementAt(i))).getConfidence()) {
            finalVector.insertElementAt(tLineItem,i);
            done=true;
            
          } else if ((tLineItem.getConfidence()
          ==((LineItem)(finalVector.elementAt(i))).getConfidence())
                  && (tLineItem.getHits()
          >((LineItem)(finalVector.elementAt(i))).getHits())) {
            finalVector.insertElementAt(tLineItem,i);
            done=true;
            
          } else if (i==size-1) {
            finalVector.addElement(tLineItem);
            done=true;
          }
        }
      }
    }

    // Clears the previous rows, including any nothing-found line, before writing the new ones.
    list.removeAll();
    Enumeration finalVectorEnum=finalVector.elements();
    while (finalVectorEnum.hasMoreElements()) {
      LineItem tLineItem=(LineItem)(finalVectorEnum.nextElement());
      // Example: confidence 3.2, two hits and title "Intro" give the row "(80%    2) Intro".
      list.add("("+getHML(tLineItem.getConfidence())+tLineItem.getHits()+") "+tLineItem.getTitle());
    }
  }
}
