/*
 * Builds an HTML page as a tree of elements and writes it out as text. A root made with the title
 * constructor has no tag and emits the doctype, head and body. Each create call makes a child,
 * appends it to the caller's child list and returns it, so callers chain calls to nest elements.
 * write walks the tree depth first: for each element it emits the opening tag, then its text, then
 * its children in insertion order, then its closing tag.
 */
package com.zalsara.todo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * supports HTML code generation for web export
 */
public class Html {
  public static int HTML_LEFT = 0;
  public static int HTML_RIGHT = 1;
  public static int HTML_SHOW_EMPTY_CELLS = 1;
  public static int HTML_HIDE_EMPTY_CELLS = 0;
  public static String HTML_EMPTY = "&nbsp;"; // use HTML_EMPTY if a cell does not contain any data
  
  private String tag;
  private String attrib;
  private String text;
  /**
   * Children in insertion order; stays null until the first create call, so leaf elements carry no
   * empty vector.
   */
  private Vector<Html> list;

  /**
   * use this Html constructor for the page header only
   */
  public Html(String title) {
    this.text = title;
  }
  
  public Html(String tag, String attrib, String text){
    this.tag = tag;
    this.attrib = attrib;
    this.text = text;
  }
  
  public Html create(String tag, String attrib, String text){
    if (list == null)
      list = new Vector<Html>();
    Html elem = new Html(tag, attrib, text);
    list.add(elem);
    return elem;
  }

  public Html createH1(String text){
    return create("h1", null, text);
  }
  
  public Html createH2(String text){
    return create("h2", null, text);
  }
  
  public Html createH3(String text){
    return create("h3", null, text);
  }
  
  public Html createP(String text){
    return create("p", null, text);
  }
  
  public Html createTable(int showEmptyCells){
    // any value other than HTML_SHOW_EMPTY_CELLS hides empty cells
    String attrib = "border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:" + 
      (showEmptyCells == HTML_SHOW_EMPTY_CELLS ? "show" : "hide") + ";\"";
    // Returns the tbody, not the table, so rows the caller adds land inside the body and the table
    // tag closes around it on write.
    return create("table", attrib, null).create("tbody", null, null);
  }

  public Html createTR(int hideEmptyCells){
    return create("tr", null, null);
  }
  
  public Html createTH(String text){
    return createTH(HTML_LEFT, text);
  }

  public Html createTH(int align, String text){
    String attrib = null;
    if (align == HTML_RIGHT)
      attrib = "align=right";
    return create("th", attrib, text);
  }
  
  public Html createTH(String text, int colspan){
    String attrib = null;
    if (colspan > 1)
      attrib = "colspan=\"" + colspan + "\"";
    return create("th", attrib, text);
  }
  
  public Html createTD(String text){
    return createTD(HTML_LEFT, text);
  }

  public Html createTD(int align, String text){
    String attrib = "valign=top";
    // Every cell is top aligned; right alignment is appended to the same attribute string, giving
    // valign=top align=right.
    if (align == HTML_RIGHT)
      attrib += " align=right";
    return create("td", attrib, text);
  }
  
  public void write(BufferedWriter writer) throws IOException{
    // A null tag marks the root made by the title constructor, whose text is the page title rather
    // than element content.
    if (tag == null){
      writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
      writer.write("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">\n");
      writer.write("<title>"); writer.write(this.text); writer.write("</title>");
      writer.write("</head><body>\n");
    } else {
      writer.write("<"); writer.write(this.tag);
      if (this.attrib != null){
        writer.write(" "); writer.write(this.attrib);
      }
      writer.write(">");
      if (this.text != null)
        writer.write(this.text);
    }
    if (list != null){
      for(Html elem : list)
        elem.write(writer);
    }
    if (tag == null){
      writer.write("</body></html>\n");
    } else {
      writer.write("</"); writer.write(this.tag); writer.write(">\n");
    }
  }
}
