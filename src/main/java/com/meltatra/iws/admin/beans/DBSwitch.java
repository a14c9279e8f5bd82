/*
 * Maps ids to values read from a config file of "directory <id> <value>" lines. readConfig appends
 * one single-entry Hashtable per matching line to id_storage and records that entry's list
 * position under the id in index. get_db looks the position up through searchIndex and reads the
 * value back. init clears both structures and the position counter before reading, so calling it
 * again replaces earlier data instead of adding to it.
 */
package com.meltatra.iws.admin.beans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DBSwitch implements AdminConstants {
  
  /**
   * Holds one single-key Hashtable per parsed line, in file order; reads and writes go through
   * synchronized blocks on this list.
   */
  private List id_storage = Collections.synchronizedList(new LinkedList());
  private List db_storage;
  /**
   * Next free slot in id_storage; it equals the number of entries added since the last reset.
   */
  private int position;
  /**
   * Maps each id to its Integer position in id_storage. A repeated id points at its latest line,
   * while the earlier entry stays in the list and is never reached.
   */
  private Hashtable index = new Hashtable();
  private String dbswitch_file;

  public DBSwitch () {
    position = 0;
  }

  /**
   * Returns an empty string when the id is unknown.
   */
  public String get_db(String id) {
  
    int storedPosition = searchIndex(id);
    String db = new String();
  
    if(storedPosition != -1) {
      synchronized(id_storage) {
        db = (String)(((Hashtable)id_storage.get(storedPosition)).get(id));
      }
    }


    return db;
  
  }

  /**
   * Each value is looked up per id, in Hashtable key order rather than file order.
   */
  public String[] get_dbs() {
  
    String [] ids = get_ids();
    String [] dbs = new String[ids.length];

    for(int i = 0; i < ids.length; i++) {
      dbs[i] = get_db(ids[i]);
    }

    return dbs;
  
  }

  public String[] get_ids() {
    // Sized from index, so an id repeated in the file appears once.
    String [] ids = new String[index.size()];
    Enumeration enm = index.keys();
    int i = 0;
    while(enm.hasMoreElements()) {
      ids[i++] = enm.nextElement().toString();
    }
    return ids;
  }

  /*
  *************************
  ***** FUNCTION: init ****
  *************************
  */
  
  public void init(
    String sRoot, 
    HttpServletRequest request) 
    throws IOException
  {
    String filename = sRoot + "//userdb//dbswitch.conf";  	// String constant

    this.dbswitch_file = filename;
    this.id_storage = Collections.synchronizedList(new LinkedList());
    this.index = new Hashtable();
    this.position = 0;

    // read in the file, and populate the array, allocating storage as necessary
    readConfig(filename);
  }
  
  /**
   * Reads dbswitch.conf from the working directory and prints each id with its value.
   */
  public static void main(String args[]) throws IOException {
    DBSwitch dbs = new DBSwitch();
    dbs.readConfig("dbswitch.conf");
    String [] ids = dbs.get_ids();
    for(int i =0; i < ids.length; i++) {
      System.out.println("The key is " + ids[i] + " The value is " + dbs.get_db(ids[i]));
    }
  }

  /*
  *******************************
  ***** FUNCTION: readConfig ****
  *******************************
  */

  public void readConfig(String filename) 
    throws IOException
  {
    File curFile = new File(filename);
    BufferedReader br = new BufferedReader(new FileReader(curFile));

    String inLine = null;
    String key = null;

    try {
      while((inLine = br.readLine()) != null) {
       
        // Lines of two characters or fewer, and lines without a space, are skipped.
        if (inLine.length() > 2) {
          int spaceAt = inLine.indexOf(" ");
          // A line reads "directory <id> <value>". Everything after the second space is the value,
          // so "directory a b c" gives key "a" and value "b c"; "directory a" gives value "".
          if (spaceAt != -1 && inLine.substring(0, spaceAt).equals("directory")) {
            Hashtable entry = new Hashtable();
            String data = inLine.substring(spaceAt + 1);
            if (data.indexOf(" ") == -1)
              data = data + " ";
            int dataSpaceAt = data.indexOf(" ");
            key = data.substring(0,dataSpaceAt);
            entry.put(key, data.substring(dataSpaceAt + 1));
            synchronized(id_storage) {
              id_storage.add(entry);
            }
            index.put(key,new Integer((this.position)));
            this.position++;
          }
        }
      }
    } finally {
      // The reader is closed even when readLine throws.
      br.close();
    }
  }


  private int searchIndex(String lv_key) {
    int value = -1;
    if(index.get(lv_key) != null)
      value = ((Integer)(index.get(lv_key))).intValue();
    return value;
  }

}
