/*
 * Mutable record for one matched document: its base URL, file name, title, best confidence and hit
 * count. Search builds one per file name and updates hits and confidence as further hits for that
 * file arrive.
 */
import java.net.URL;

public class LineItem {
  private URL base;
  private String filename;
  private String title;
  private double confidence;
  private int hits;
  
  public LineItem(URL newBase, String newFilename, String newTitle, double newConf) {
    
    base=newBase;
    filename=newFilename;
    title=newTitle;
    confidence=newConf;
    // Starts at one because the record is made from the first hit for its file; each later hit for
    // the same file adds one.
    hits=1;
    
  }
  
  public URL getBase() {
    return base;
  }
  
  public double getConfidence() {
    return confidence;
  }
  
  public String getFilename() {
    return filename;
  }
  
  public int getHits() {
    return hits;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setBase(URL newBase) {
    base=newBase;
  }
  
  public void setConfidence(double newConf) {
    confidence=newConf;
  }
  
  public void setFilename(String newFilename) {
    filename=newFilename;
  }
  
  public void setHits(int newHits) {
    hits=newHits;
  }
  
  public void setTitle(String newTitle) {
    title=newTitle;
  }
  
}
